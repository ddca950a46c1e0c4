/*
 * Opens ControlActivity for two type-146 lamps, with lamp 1 off, moves the pager to page 1 and
 * taps the first and last cells of the ModeFragment's eight-cell grid. Each tap sends one 165
 * frame per selected lamp, in selection order, and the off lamp ends up on.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.ControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeFragmentTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void eightModesSendModes11To18ToEveryLamp() {
        Lamp first = AppTestSupport.selectLamp(1, 146, "AA:01");
        // Lamp 1 starts off so the test can check that a mode tap switches it on.
        first.setOn(false);
        AppTestSupport.selectLamp(2, 146, "AA:02");
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class,
                new Intent(AppTestSupport.app(), ControlActivity.class)).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        assertTrue(adapter.getItem(1) instanceof ModeFragment);
        pager.setCurrentItem(1, false);
        AppTestSupport.idle();
        GridView grid = adapter.getItem(1).getView().findViewById(R.id.gridView_mode);
        assertEquals(8, grid.getAdapter().getCount());

        // Cell 0 is taken from the laid-out grid and cell 7 from getView, since it may not be laid
        // out. Cells 0 and 7 send 11 and 18, the two ends of the 11 to 18 range.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 0);

        assertEquals(Arrays.asList(list(1, 11), list(2, 11), list(1, 18), list(2, 18)), sent(165));
        assertTrue(first.isOn());
    }
}
