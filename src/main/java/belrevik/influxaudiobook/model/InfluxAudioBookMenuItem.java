/*
 * Menu entry model that maps the inherited name and image id onto the DefaultInfoList accessors,
 * and adds an update count, favorite and selected flags and an optional raw map. Each constructor
 * passes the name, the icon and optionally the target fragment class and one payload up to
 * BasicItem, then sets either the update count or the map. After construction, all other state
 * changes only through the setters.
 */
package belrevik.influxaudiobook.model;

import android.os.Bundle;

import java.util.Map;

import belrevik.influxaudiobook.model.base.AbstractFragment;
import belrevik.influxaudiobook.model.base.BasicItem;
import belrevik.influxaudiobook.model.interfaces.DefaultInfoList;

public class InfluxAudioBookMenuItem extends BasicItem implements DefaultInfoList {

    private int totalUpdates;

    /**
     * Only selected gets the initializer, so a new item starts selected but not favorite.
     */
    private boolean favorite, selected = true;

    /**
     * Raw, untyped map that only the Map constructor or setDicInfo fill; it stays null otherwise.
     */
    private Map dicInfo = null;

    public InfluxAudioBookMenuItem() {
        super();
    }

    public InfluxAudioBookMenuItem(String name, int iconId) {
        super(name, iconId);
    }

    public InfluxAudioBookMenuItem(String name, int iconId, Class<? extends AbstractFragment> cls) {
        super(name, iconId, cls);
    }

    public InfluxAudioBookMenuItem(String name, int iconId, Class<? extends AbstractFragment> cls, int totalUpdates) {
        super(name, iconId, cls);
        this.totalUpdates = totalUpdates;
    }

    /**
     * idGroup is boxed with Long.valueOf before it goes up, which picks the BasicItem constructor
     * that takes that object form.
     */
    public InfluxAudioBookMenuItem(String name, int iconId, Class<? extends AbstractFragment> cls, long idGroup, int totalUpdates) {
        super(name, iconId, cls, Long.valueOf(idGroup));
        this.totalUpdates = totalUpdates;
    }

    public InfluxAudioBookMenuItem(String name, int iconId, Class<? extends AbstractFragment> cls, Bundle extraBundle, int totalUpdates) {
        super(name, iconId, cls, extraBundle);
        this.totalUpdates = totalUpdates;
    }

    public InfluxAudioBookMenuItem(String name, int iconId, Class<? extends AbstractFragment> cls, String data, int totalUpdates) {
        super(name, iconId, cls, data);
        this.totalUpdates = totalUpdates;
    }

    /**
     * This constructor stores the map but no update count, so getTotalUpdates returns 0 for such
     * items until setTotalUpdates is called.
     */
    public InfluxAudioBookMenuItem(String name, int iconId, Class<? extends AbstractFragment> cls, Map dicInfo) {
        super(name, iconId, cls);
        this.dicInfo = dicInfo;
    }

    @Override
    public int getIconId() {
        // Answers the interface's icon query with the image id held by BasicItem.
        return getImageId();
    }

    @Override
    public String getIconUrl() {
        // Returns null for every instance, so these items offer no icon URL; getIconId is their
        // only icon source.
        return null;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public int getTotalUpdates() {
        return totalUpdates;
    }

    public void setTotalUpdates(int totalUpdates) {
        this.totalUpdates = totalUpdates;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Map getDicInfo() {
        return dicInfo;
    }

    public void setDicInfo(Map dicInfo) {
        this.dicInfo = dicInfo;
    }
}
