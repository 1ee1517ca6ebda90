/*
 * Pairs a label and an image resource id with a fragment class, and collects that fragment's
 * arguments in one bundle created with the item. switchContent(BasicItem) in AbstractActivity
 * opens the class under the item's name with this bundle.
 */
package belrevik.influxaudiobook.model.base;

import android.os.Bundle;

/**
 * A named entry with an icon that opens a fragment. The group id, bundle or text it may carry
 * reach that fragment as its arguments.
 */
public class BasicItem {

    private String name = null;
    private int imageId = 0;
    private Class<? extends AbstractFragment> fragmentClass = null;
    /**
     * Never null, so an item without extras still hands an empty bundle to its fragment.
     * getArguments returns this same bundle, so changes made through it affect later openings.
     */
    private final Bundle arguments = new Bundle();

    public BasicItem() {
    }

    public BasicItem(String name, int imageId) {
        this.name = name;
        this.imageId = imageId;
    }

    public BasicItem(String name, int imageId, Class<? extends AbstractFragment> fragmentClass) {
        this(name, imageId);
        this.fragmentClass = fragmentClass;
    }

    public BasicItem(String name, int imageId, Class<? extends AbstractFragment> fragmentClass, Long idGroup) {
        this(name, imageId, fragmentClass);
        // Stored under VALUE_LONG, the key switchContent also uses for its Long argument.
        arguments.putLong(AbstractFragment.VALUE_LONG, idGroup);
    }

    public BasicItem(String name, int imageId, Class<? extends AbstractFragment> fragmentClass, Bundle extraBundle) {
        this(name, imageId, fragmentClass);
        // putAll copies the entries into this item's bundle, so later changes to extraBundle do
        // not reach it.
        arguments.putAll(extraBundle);
    }

    public BasicItem(String name, int imageId, Class<? extends AbstractFragment> fragmentClass, String data) {
        this(name, imageId, fragmentClass);
        // Stored under VALUE_STR, matching the string variant of switchContent.
        arguments.putString(AbstractFragment.VALUE_STR, data);
    }

    public String getName() {
        return name;
    }

    public int getImageId() {
        return imageId;
    }

    public Class<? extends AbstractFragment> getFragmentClass() {
        return fragmentClass;
    }

    public Bundle getArguments() {
        return arguments;
    }
}
