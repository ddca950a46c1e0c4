/*
 * Feeds a list of lamp groups to an expandable list: each OuterGroup is a header and its lamps are
 * the rows. The constructor sorts every group's lamps by getIntName in place, then the view
 * methods read the same lists by group and child position. Each row shows a type icon and a status
 * icon, and row and header views carry their positions as tags.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LampListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Kept by reference, so the sort in the constructor reorders the caller's own lamp lists.
     */
    private List<OuterGroup> groups;

    public LampListAdapter(Context context, List<OuterGroup> groups) {
        this.context = context;
        this.groups = groups;

        for (int i = 0; i < groups.size(); i++) {
            // Ascending by getIntName: for values 3 and 10 the comparator gives -7, so 3 comes
            // first.
            Collections.sort(groups.get(i).getLamps(), new Comparator() {
                public int compareByIntName(Lamp l1, Lamp l2) {
                    return l1.getIntName() - l2.getIntName();
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByIntName((Lamp) o1, (Lamp) o2);
                }
            });
        }
    }

    /**
     * Types 144 to 148 each map to an on and an off image; any other type leaves the image
     * unchanged. Being static, it can be used without an adapter.
     */
    public static void setLampIcon(ImageView iconView, Lamp lamp) {
        if (lamp.getType() == 144) {
            if (lamp.isOn()) {
                iconView.setImageResource(R.drawable.lamp_s_on);
            } else {
                iconView.setImageResource(R.drawable.lamp_s_off);
            }
        } else if (lamp.getType() == 145) {
            if (lamp.isOn()) {
                iconView.setImageResource(R.drawable.lamp_d_on);
            } else {
                iconView.setImageResource(R.drawable.lamp_d_off);
            }
        } else if (lamp.getType() == 146) {
            if (lamp.isOn()) {
                iconView.setImageResource(R.drawable.lamp_m_on);
            } else {
                iconView.setImageResource(R.drawable.lamp_m_off);
            }
        } else if (lamp.getType() == 147) {
            if (lamp.isOn()) {
                iconView.setImageResource(R.drawable.lamp_mw_on);
            } else {
                iconView.setImageResource(R.drawable.lamp_mw_off);
            }
        } else if (lamp.getType() == 148) {
            if (lamp.isOn()) {
                iconView.setImageResource(R.drawable.lamp_md_on);
            } else {
                iconView.setImageResource(R.drawable.lamp_md_off);
            }
        }
    }

    /**
     * Priority is disconnected (alert) first, then any alarm or timer (alarm icon), else the icon
     * is hidden.
     */
    private void updateStatusIcon(ImageView statusIcon, Lamp lamp) {
        // The icon is made visible first because an earlier call may have hidden it.
        if (statusIcon.getVisibility() == View.INVISIBLE) {
            statusIcon.setVisibility(View.VISIBLE);
        }
        if (!lamp.isConnected()) {
            statusIcon.setImageResource(R.drawable.ic_alert);
        } else if (lamp.isAlarmOn() || lamp.isTimerOnONOn() || lamp.isTimerOnOFFOn()) {
            statusIcon.setImageResource(R.drawable.ic_alarm);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the lists.
     */
    public Lamp getLamp(int groupPosition, int childPosititon) {
        return groups.get(groupPosition).getLamps().get(childPosititon);
    }

    public OuterGroup getOuterGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.getLamp(groupPosition, childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosititon) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View root = LayoutInflater.from(context).inflate(R.layout.expand_item_child, parent, false);

        TextView name = (TextView) root.findViewById(R.id.name);
        name.setText(groups.get(groupPosition).getLamps().get(childPosition).getName());

        ImageView iconView = (ImageView) root.findViewById(R.id.imageView2);
        ImageView statusIcon = (ImageView) root.findViewById(R.id.imageView3);
        Lamp l = groups.get(groupPosition).getLamps().get(childPosition);
        setLampIcon(iconView, l);
        updateStatusIcon(statusIcon, l);
        // Each row stores its group and child positions under the tag1 and tag2 keys; group
        // headers store -1 as the child so the two kinds can be told apart.
        root.setTag(R.string.tag1, groupPosition);
        root.setTag(R.string.tag2, childPosition);
        return root;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Logs the count on every call.
        Log.i("", "getChildrenCount:" + groups.get(groupPosition).getLamps().size());
        return groups.get(groupPosition).getLamps().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.getOuterGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.expand_item_group, parent, false);
        TextView name = (TextView) root.findViewById(R.id.name);
        name.setText(groups.get(groupPosition).getName());

        root.setTag(R.string.tag1, groupPosition);
        root.setTag(R.string.tag2, -1);

        //id为0的组：将组头缩为1像素高并清空其内容，即不显示组头
        if (groups.get(groupPosition).getId() == 0) {
            // These params replace the inflated ones; the cast below requires expand_item_group's
            // root to be a RelativeLayout, or it throws ClassCastException.
            root.setLayoutParams(new AbsListView.LayoutParams(100, 1));
            ((RelativeLayout) root).removeAllViews();
        }
        return root;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
