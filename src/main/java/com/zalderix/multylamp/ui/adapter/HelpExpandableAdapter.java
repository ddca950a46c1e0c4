/*
 * Supplies a help list of six fixed questions, each expanding to one answer, to an expandable list
 * view. Both texts are loaded from string resources once in the constructor into two parallel
 * lists, and the view methods index those lists by group position.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助列表的适配器
 */
public class HelpExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Index i in groupTitles and in childTexts must be the same question and its answer, so the
     * adds in the constructor must stay in matching order.
     */
    private List<String> groupTitles = new ArrayList<>();
    private List<String> childTexts = new ArrayList<>();
    private Context context;

    /**
     * The strings are resolved once here, so later resource or locale changes need a new adapter.
     */
    public HelpExpandableAdapter(Context context) {
        this.context = context;
        groupTitles.add(context.getString(R.string.HowToConnect));
        groupTitles.add(context.getString(R.string.ConnectDeviceFailed));
        groupTitles.add(context.getString(R.string.HowToResetDevice));
        groupTitles.add(context.getString(R.string.HowToRenameDevice));
        groupTitles.add(context.getString(R.string.HowToMoveDeviceToAnotherRoom));
        groupTitles.add(context.getString(R.string.WhichPhoneCanUseThisAPP));

        childTexts.add(context.getString(R.string.HowToConnectResponse));
        childTexts.add(context.getString(R.string.ConnectDeviceFailedResponse));
        childTexts.add(context.getString(R.string.HowToResetDeviceResponse));
        childTexts.add(context.getString(R.string.HowToRenameDeviceResponse));
        childTexts.add(context.getString(R.string.HowToMoveDeviceToAnotherRoomResponse));
        childTexts.add(context.getString(R.string.WhichPhoneCanUseThisAPPResponse));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * A new view is inflated on every call, ignoring convertView; the answer is picked by
     * groupPosition alone because each group has exactly one child.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.expand_item_child_help, parent, false);
        TextView name = (TextView) root.findViewById(R.id.name);
        name.setText(childTexts.get(groupPosition));
        return root;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, which is why getChildView never reads childPosition.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // The group count comes from groupTitles, so childTexts must be at least as long for
        // getChildView not to throw.
        return groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, which is consistent with hasStableIds returning false below.
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.expand_item_group_help, parent, false);
        TextView name = (TextView) root.findViewById(R.id.name);
        name.setText(groupTitles.get(groupPosition));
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
