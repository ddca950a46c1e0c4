/*
 * Checks the single-colour page of the control screen with two selected lamps. A touch on the ring
 * sends a lightness frame under command 162 to each lamp and updates the lamps. A click on the
 * imageView6 view sends one 163 frame to the first lamp only and switches only that lamp off.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleColorFragment2Test {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void ringSendsLightnessToEveryLampAndLogoSwitchesTheFirstLamp() {
        Lamp first = AppTestSupport.selectLamp(1, 144, "AA:01");
        Lamp second = AppTestSupport.selectLamp(2, 144, "AA:02");
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class,
                new Intent(AppTestSupport.app(), ControlActivity.class)).setup().get();
        AppTestSupport.idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The single-colour page is expected to be the page the pager opens on.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(page instanceof SingleColorFragment2);
        View ring = page.getView().findViewById(R.id.doubleColorView);

        // the top of the ring: 143 of the 288 degrees from the start, 99 of 200
        float centre = ring.getWidth() / 2f;
        // The point sits on the vertical centre line at a fifth of the half width from the top;
        // for a 500 px ring that is x 250, y 50.
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, centre, centre * 0.2f, 0);
        // A single down is dispatched with no up, and the frames below are already expected after
        // it.
        ring.dispatchTouchEvent(down);

        assertEquals(Arrays.asList(list(1, 99), list(2, 99)), sent(162));
        assertEquals(99, second.getLightness());

        // The click affects only the first lamp: its frame goes to lamp 1, and the second lamp
        // stays on.
        page.getView().findViewById(R.id.imageView6).performClick();
        assertEquals(Arrays.asList(list(1, 0x12)), sent(163));
        assertFalse(first.isOn());
        assertTrue(second.isOn());
    }
}
