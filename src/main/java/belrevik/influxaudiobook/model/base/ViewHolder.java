/*
 * Caches child view lookups per parent view. The parent's tag holds a SparseArray from view id to
 * child, so findViewById runs once per id.
 */
package belrevik.influxaudiobook.model.base;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View v, int id) {
        // Claims the parent's tag for the cache; any other object already stored there makes this
        // cast throw ClassCastException.
        SparseArray<View> viewHolder = (SparseArray<View>) v.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<>();
            v.setTag(viewHolder);
        }

        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = v.findViewById(id);
            // A null lookup result is also stored, but SparseArray.get returns it as null, so the
            // next call searches again.
            viewHolder.put(id, childView);
        }

        // The unchecked cast to T fails only at the caller, if the view is not of the expected
        // type.
        return (T) childView;
    }
}
