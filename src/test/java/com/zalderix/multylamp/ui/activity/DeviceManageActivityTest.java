/*
 * Tests drag and drop of lamps into groups on the device management screen, using the database
 * returned by AppTestSupport.multiProduct(). lamp() selects lamps in room 1 with a given outer
 * group id. drag() long-presses a grid cell, then sends drag start, drop and drag end events to
 * the window root, with the drop over a group row. The test checks that grouping works, that a
 * type mismatch is refused with a toast, and that the group is stored once the screen is
 * destroyed.
 */
package com.zalderix.multylamp.ui.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.fragment.GroupFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceManageActivityTest {

    /**
     * Handle from multiProduct, read at the end to see what the screen stored.
     */
    private DbUtils db;

    @Before
    public void setUp() throws Exception {
        db = AppTestSupport.multiProduct();
    }

    private static Lamp lamp(int id, int type, int groupId) {
        // The address is "AA:0" plus the id, which gives AA:01 to AA:03 for the ids used here.
        Lamp lamp = AppTestSupport.selectLamp(id, type, "AA:0" + id);
        // All lamps are in room 1, so they all belong to the same page; lamps with outer group 0
        // are the ones the grid is expected to list.
        lamp.setRoomId(1);
        lamp.setOuterGroupId(groupId);
        return lamp;
    }

    /** Long-presses the ungrouped lamp at position in the grid and drops it on the group row. */
    private static void drag(View page, int position, int row) {
        GridView grid = (GridView) page.findViewById(R.id.gridView_lamps);
        // The cell is taken from the grid's laid-out children, so position counts visible cells.
        View cell = grid.getChildAt(position);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, 0);
        View target = ((ExpandableListView) page.findViewById(R.id.expandableListView)).getChildAt(row);
        int[] at = new int[2];
        // The drop point is 10 px inside the row's top-left corner in window coordinates, so the
        // row must already be laid out.
        target.getLocationInWindow(at);
        View window = page.getRootView();
        // Events go to the root view; the dragged cell is passed as the local state of the start
        // and drop events.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(cell).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(cell)
                .setX(at[0] + 10).setY(at[1] + 10).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        // Gives 100 ms of idle time so work posted after the drop runs before the checks.
        AppTestSupport.idleFor(100);
    }

    @Test
    public void droppingALampOnAGroupSetsItsGroupUnlessTheTypesDiffer() throws Exception {
        Lamp lamp1 = lamp(1, 145, 0);
        Lamp lamp2 = lamp(2, 146, 0);
        lamp(3, 145, 2);
        ActivityController<DeviceManageActivity> controller = Robolectric.buildActivity(DeviceManageActivity.class).setup();
        AppTestSupport.idle();
        DeviceManageActivity activity = controller.get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // Six tabs are expected, with the sitting room first.
        assertEquals(6, tabs.getTabCount());
        assertEquals(activity.getString(R.string.SittingRoom), tabs.getTabAt(0).getText());
        View page = null;
        Fragment manage = activity.getSupportFragmentManager().findFragmentById(R.id.manage_content);
        // Picks, among the child fragments of the manage content, the group page whose roomId
        // argument is 1.
        for (Fragment fragment : manage.getChildFragmentManager().getFragments()) {
            if (fragment instanceof GroupFragment && fragment.getArguments().getInt("roomId") == 1) {
                page = fragment.getView();
            }
        }
        // Lamps 1 and 2 are ungrouped in room 1, while lamp 3 sits in group 2, so the grid holds
        // two cells.
        assertEquals(2, ((GridView) page.findViewById(R.id.gridView_lamps)).getCount());

        // Row 0 is Group1: lamp 1 takes group 1 and its name, and the grid drops to one cell.
        drag(page, 0, 0);
        assertEquals(1, lamp1.getOuterGroupId());
        assertEquals("Group1", lamp1.getOuterGroupName());
        assertEquals(1, ((GridView) page.findViewById(R.id.gridView_lamps)).getCount());

        // group 2 holds a lamp of type 145
        drag(page, 0, 1);
        assertEquals("Different type can't be moved to the same group", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lamp2.getOuterGroupId());

        // the groups are stored when the screen closes
        activity.finish();
        // The full teardown runs first; a fresh database read then shows that group 1 was stored
        // for lamp 1.
        controller.pause().stop().destroy();
        assertEquals(1, ((Lamp) db.findFirst(Selector.from(Lamp.class).where("lampId", "=", 1))).getOuterGroupId());
    }
}
