/*
 * Lets the user sort a room's lamps into five numbered groups by drag and drop. A grid lists the
 * room's group-0 lamps, and long-pressing one starts a drag that carries its view. Each of the
 * five expandable rows listens for drops, moves the dropped lamp to group row+1 and rebuilds both
 * adapters. All group contents come from LampManager.buildOuterGroup with the roomId taken from
 * the fragment arguments, so the adapters hold no state beyond the grid's list.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.ClipData;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.ui.adapter.LampDragShadowBuilder;
import com.zalderix.multylamp.ui.adapter.LampListAdapter;
import com.zalderix.multylamp.ui.widget.ItemGridView;

import java.util.List;

public class GroupFragment extends Fragment {

    private ExpandableListView groupList;
    private GridView lampGrid;
    private int roomId; // 是从第几个房间传过来的
    private LampGridAdapter lampAdapter;
    private ExpandableGroupAdapter groupAdapter;

    private void refreshAdapters() {
        // Both adapters are replaced rather than notified, so every row and grid cell is inflated
        // again from LampManager after each move.
        List<Lamp> ungroupedLamps = LampManager.buildOuterGroup(roomId, 0).getLamps();
        lampAdapter = new LampGridAdapter(ungroupedLamps);
        lampGrid.setAdapter(lampAdapter);
        groupAdapter = new ExpandableGroupAdapter();
        groupList.setAdapter(groupAdapter);
    }

    private void initView(View rootView) {
        lampGrid = (GridView) rootView.findViewById(R.id.gridView_lamps);
        groupList = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
    }

    private void setMyViewOnDragListener(View v) {
        final View targetView = v;
        targetView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
                // receiving the later events of the drag, the drop among them.
                switch (event.getAction()) {

                    case DragEvent.ACTION_DRAG_STARTED:
                        Log.d("", "Action is DragEvent.ACTION_DRAG_STARTED");
                        // Do nothing
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        Log.d("", "Action is DragEvent.ACTION_DRAG_ENTERED");
                        // Highlights the row while a lamp hovers over it; EXITED and DROP restore
                        // the normal background.
                        targetView.setBackgroundResource(R.drawable.bg_item_group_focused);
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        Log.d("", "Action is DragEvent.ACTION_DRAG_EXITED");
                        targetView.setBackgroundResource(R.drawable.bg_item_group);
                        break;

                    case DragEvent.ACTION_DRAG_LOCATION:
                        Log.d("", "Action is DragEvent.ACTION_DRAG_LOCATION");
                        break;

                    case DragEvent.ACTION_DRAG_ENDED:
                        Log.d("", "Action is DragEvent.ACTION_DRAG_ENDED");
                        break;

                    case DragEvent.ACTION_DROP:
                        Log.d("", "ACTION_DROP event");
                        targetView.setBackgroundResource(R.drawable.bg_item_group);
                        // The local state is the grid cell that was passed to startDrag, and its
                        // tag holds its position in the group-0 list.
                        View view = (View) event.getLocalState();

                        // Row tags run 0..4, giving groups 1..5; a drop on the third row, for
                        // example, gives groupId 3. Group 0 is left for lamps not yet grouped.
                        int groupId = (int) targetView.getTag() + 1;
                        Log.i("", "第" + view.getTag() + "个灯  被移到了第" + groupId + "组");
                        OuterGroup ungrouped = LampManager.buildOuterGroup(roomId, 0);
                        OuterGroup operateGroup = LampManager.buildOuterGroup(roomId, groupId);
                        // The position is looked up in a freshly built group-0 list, so it matches
                        // the grid only while that list keeps the order it had when the drag
                        // began.
                        Lamp lamp = ungrouped.getLamps().get((Integer) view.getTag());

                        // A group may hold only one lamp type, and its first lamp decides which. A
                        // mismatch shows a toast and leaves the lamp where it was; an empty group
                        // accepts any type.
                        if (operateGroup.getLamps().size() > 0) {
                            Lamp existedLamp = operateGroup.getLamps().get(0);
                            if (existedLamp.getType() != lamp.getType()) {
                                Toast.makeText(getActivity(), "Different type can't be moved to the same group",
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        // Only the in-memory lamp is changed here; refreshAdapters then redraws
                        // the grid and the rows from LampManager.
                        lamp.setOuterGroupId(groupId);
                        lamp.setOuterGroupName(operateGroup.getName());
                        refreshAdapters();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_group, container, false);
        initView(layout);

        roomId = getArguments().getInt("roomId");

        refreshAdapters();

        lampGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Tags the cell with its position so the drop handler can find the lamp again
                // through the local state.
                v.setTag(position);
                ClipData.Item item = new ClipData.Item(position + "");
                final String MIME_TYPE = "text/plain";
                final String[] clipDescription = {MIME_TYPE};
                // The clip carries the position as text, but the drop handler reads the tag of the
                // local-state view instead.
                ClipData dragData = new ClipData(position + "", clipDescription, item);
                // 新建DragShadow
                View.DragShadowBuilder myShadow = new LampDragShadowBuilder(getActivity(), v);
                // Passing v as local state works only for drop targets in this same activity,
                // which is where the group rows live.
                v.startDrag(dragData, myShadow, v, 0);
                return true;
            }
        });


        return layout;
    }

    /**
     * Grid adapter over a fixed list of lamps, used both for the group-0 grid and for the grid
     * inside each expanded group. It inflates a new cell on every call.
     */
    class LampGridAdapter extends BaseAdapter {
        private List<Lamp> lamps;

        public LampGridAdapter(List<Lamp> lamps) {
            this.lamps = lamps;
        }

        @Override
        public int getCount() {
            return lamps.size();
        }

        @Override
        public Object getItem(int position) {
            // No item or id is provided; callers work from positions only.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_grid_lamps_group, parent,
                    false);
            ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
            TextView nameTextView = (TextView) view.findViewById(R.id.name);
            Lamp lamp = lamps.get(position);
            // The icon choice is left to LampListAdapter.setLampIcon, so grid cells and group rows
            // show the same icons.
            LampListAdapter.setLampIcon(iconImageView, lamp);
            nameTextView.setText(lamp.getName());
            return view;
        }
    }

    /**
     * There are always five group rows, each with one child that holds a grid of that group's
     * lamps. Both rows and children are rebuilt from LampManager on every bind.
     */
    class ExpandableGroupAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return 5;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each row has one child whatever the group's size, so an empty group still expands to
            // an empty grid.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_expand_group_group, parent, false);
            ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
            TextView nameTextView = (TextView) view.findViewById(R.id.name);
            TextView numTextView = (TextView) view.findViewById(R.id.num);

            // Row positions 0..4 map to groups 1..5, the same offset the drop handler adds to the
            // tag.
            OuterGroup outerGroup = LampManager.buildOuterGroup(roomId, groupPosition + 1);
            List<Lamp> lamps = outerGroup.getLamps();

            // An empty group gets a transparent icon and a hidden count; INVISIBLE keeps the
            // count's space so the rows line up.
            if (lamps.size() == 0) {
                iconImageView.setImageResource(android.R.color.transparent);
                numTextView.setVisibility(View.INVISIBLE);
            } else {
                LampListAdapter.setLampIcon(iconImageView, lamps.get(0));
                numTextView.setVisibility(View.VISIBLE);
                numTextView.setText(lamps.size() + "");
            }

            nameTextView.setText(outerGroup.getName());
            // The tag and the drag listener are set on every newly inflated row, and the drop
            // handler depends on both.
            view.setTag(groupPosition);
            setMyViewOnDragListener(view);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_expand_group_child, parent, false);
            ItemGridView gridView = (ItemGridView) view.findViewById(R.id.gridView);

            List<Lamp> lamps = LampManager.buildOuterGroup(roomId, groupPosition + 1).getLamps();

            // An empty group leaves the child grid without an adapter, so it shows nothing.
            if (lamps.size() > 0) {
                gridView.setAdapter(new LampGridAdapter(lamps));
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Taps on child rows are not treated as selections.
            return false;
        }

    }
}
