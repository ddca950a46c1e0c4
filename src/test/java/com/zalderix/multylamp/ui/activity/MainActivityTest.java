/*
 * Checks tab navigation on the main screen: each tab leaves exactly one page fragment in the
 * container. The single RoomFragment instance is hosted as a child of Home and then of Scenes, and
 * the action bar title follows the tab. Back opens the exit dialog. The pages helper flushes
 * queued work and fragment transactions before each read, so every assertion sees the state after
 * the last tab change. Setup uses the multi-product configuration from AppTestSupport.
 */
package com.zalderix.multylamp.ui.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.dialog.ExitDialog;
import com.zalderix.multylamp.ui.fragment.HomeFragment;
import com.zalderix.multylamp.ui.fragment.RoomFragment;
import com.zalderix.multylamp.ui.fragment.SceneFragment;
import com.zalderix.multylamp.ui.fragment.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.multiProduct();
    }

    /** The fragments now placed in the page container. */
    private static List<Fragment> pages(MainActivity activity) {
        // Idling first lets posted tab-change work run; executePendingTransactions then commits
        // its fragment transactions, otherwise getFragments could still list the previous page.
        AppTestSupport.idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().getFragments();
    }

    @Test
    public void tabsShowOnePageAtATimeAndBackAsksToExit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);

        assertEquals(1, pages(activity).size());
        assertTrue(pages(activity).get(0) instanceof HomeFragment);
        // the one room gallery moves from Home to Scenes
        assertSame(RoomFragment.getInstance(), pages(activity).get(0).getChildFragmentManager().getFragments().get(0));

        tabs.getTabAt(1).select();
        // Still one fragment after the switch, so pages replace each other rather than stacking.
        assertEquals(1, pages(activity).size());
        assertTrue(pages(activity).get(0) instanceof SceneFragment);
        assertSame(RoomFragment.getInstance(), pages(activity).get(0).getChildFragmentManager().getFragments().get(0));
        // Read right after switching to Scenes, so the title must change on tab selection.
        assertEquals(activity.getString(R.string.TabScenes), activity.getSupportActionBar().getTitle());

        tabs.getTabAt(2).select();
        assertEquals(1, pages(activity).size());
        assertTrue(pages(activity).get(0) instanceof SettingFragment);

        tabs.getTabAt(0).select();
        assertTrue(pages(activity).get(0) instanceof HomeFragment);
        // After returning to Home, the same RoomFragment must be attached again rather than left
        // behind with Scenes.
        assertTrue(RoomFragment.getInstance().isAdded());

        activity.onBackPressed();
        // ShadowDialog records the latest dialog created; the isShowing check also confirms that
        // it was shown, not only built.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExitDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
