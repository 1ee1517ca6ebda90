/*
 * Supplies a two-level expandable menu. Groups come from the list, and each group's children come
 * from the map keyed by the group item. Group and child rows are bound the same way: an icon, a
 * name, an update counter that is always hidden, and a config area shown only while the
 * personalize flag is on. update swaps the groups and personalize flips the flag, and both redraw
 * the menu right away. Rows reuse the view passed in when there is one.
 */
package belrevik.influxaudiobook.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.model.InfluxAudioBookMenuItem;
import belrevik.influxaudiobook.model.base.ViewHolder;

public class MenuAdapter extends BaseExpandableListAdapter {

    private Context context = null;

    private List<InfluxAudioBookMenuItem> list = null;

    /**
     * Maps each group item to its children. A group with no entry, or with a null value, has zero
     * children.
     */
    private HashMap<InfluxAudioBookMenuItem, List<InfluxAudioBookMenuItem>> listChild = null;

    /**
     * While true, every group and child row shows its config layout.
     */
    private boolean personalize = false;

    public MenuAdapter(final Context context, final List<InfluxAudioBookMenuItem> list,
                       final HashMap<InfluxAudioBookMenuItem, List<InfluxAudioBookMenuItem>> listChild) {

        this.context = context;

        this.list = list;

        this.listChild = listChild;

    }

    /**
     * Only the groups are replaced. The child map is kept, so new group items need matching keys
     * in it to show children.
     */
    public void update(final List<InfluxAudioBookMenuItem> list) {

        this.list = list;

        notifyDataSetChanged();

    }

    public void personalize(boolean value) {

        this.personalize = value;

        notifyDataSetChanged();

    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {

        // An out-of-range group, or a group without a child list, yields null.
        if (groupPosition >= 0 && groupPosition < list.size()) {

            if (listChild.get(this.list.get(groupPosition)) != null) {

                if (listChild.containsKey(this.list.get(groupPosition))) {

                    return this.listChild.get(list.get(groupPosition)).get(childPosititon);

                }

            }

        }

        return null;

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is just its position within the group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, final boolean isLastChild, View view, final ViewGroup viewGroup) {

        final InfluxAudioBookMenuItem item = (InfluxAudioBookMenuItem) getChild(groupPosition, childPosition);

        View myView = view;

        // A new row is inflated only when no view is offered for reuse. Otherwise the old row is
        // rebound in place.
        if (view == null) {

            myView = LayoutInflater.from(context).inflate(R.layout.row_submenu, viewGroup, false);

        }

        ImageView rowMenuIcon = ViewHolder.get(myView, R.id.row_menu_icon);

        rowMenuIcon.setImageResource(item.getImageId());

        TextView rowMenuText = ViewHolder.get(myView, R.id.row_menu_text);

        rowMenuText.setText(item.getName());

        TextView rowMenuTotalUpdate = ViewHolder.get(myView, R.id.row_menu_total_update);

        // The update counter is always hidden on child rows.
        rowMenuTotalUpdate.setVisibility(View.GONE);

        RelativeLayout rowMenuLayoutConfig = ViewHolder.get(myView, R.id.row_menu_layout_config);

        // Both branches set visibility explicitly, so a reused row never keeps the state from its
        // previous bind.
        if (this.personalize) {

            rowMenuLayoutConfig.setVisibility(View.VISIBLE);

        } else {

            rowMenuLayoutConfig.setVisibility(View.GONE);

        }

        return myView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Counts zero for an out-of-range group or one without children, which keeps it from
        // expanding.
        if (groupPosition >= 0 && groupPosition < list.size()) {

            if (listChild.get(this.list.get(groupPosition)) != null) {

                if (listChild.containsKey(this.list.get(groupPosition))) {

                    return this.listChild.get(list.get(groupPosition)).size();

                }

            }

        }

        return 0;

    }

    @Override
    public Object getGroup(int groupPosition) {

        return list.get(groupPosition);

    }

    @Override
    public int getGroupCount() {

        return this.list.size();

    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is its position, so it changes when update reorders the groups.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

        final InfluxAudioBookMenuItem item = (InfluxAudioBookMenuItem) getGroup(groupPosition);

        View myView = view;

        // Group rows use row_menu, while child rows use row_submenu.
        if (view == null) {

            myView = LayoutInflater.from(context).inflate(R.layout.row_menu, viewGroup, false);

        }

        ImageView rowMenuIcon = ViewHolder.get(myView, R.id.row_menu_icon);

        rowMenuIcon.setImageResource(item.getImageId());

        TextView rowMenuText = ViewHolder.get(myView, R.id.row_menu_text);

        rowMenuText.setText(item.getName());

        TextView rowMenuTotalUpdate = ViewHolder.get(myView, R.id.row_menu_total_update);

        // The group's update counter is hidden here as well, whatever the row showed before.
        rowMenuTotalUpdate.setVisibility(View.GONE);

        RelativeLayout rowMenuLayoutConfig = ViewHolder.get(myView, R.id.row_menu_layout_config);

        if (this.personalize) {

            rowMenuLayoutConfig.setVisibility(View.VISIBLE);

        } else {

            rowMenuLayoutConfig.setVisibility(View.GONE);

        }

        return myView;

    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, not identities, so they are declared unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is clickable.
        return true;
    }

}
