/*
 * Checks the two-colour page of the control screen: its lightness bar, its round dial and its logo
 * image each send frames for the one selected lamp, type 145, and update that lamp. Touches are
 * synthetic MotionEvents placed from the views' measured width and height. The second test builds
 * a bare ViewPager with LampPagerAdapter. It checks that the page still fills its text from the
 * selected lamp when it is added before its view exists.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.adapter.LampPagerAdapter;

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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoubleColorFragmentTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /**
     * Sends one single-pointer event with down time 0 through normal dispatch, so the view's own
     * touch handling runs; the event goes back to the pool after use.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void temperatureBarDialAndLogoSendTheirCommands() {
        Lamp lamp = AppTestSupport.selectLamp(1, 145, "AA:01");
        // Mode id 3 is set first so the test can see a bar drag put it back to 0.
        lamp.setModeId(3);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class,
                new Intent(AppTestSupport.app(), ControlActivity.class)).setup().get();
        AppTestSupport.idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(page instanceof DoubleColorFragment);

        SeekBar bar = page.getView().findViewById(R.id.seekBar_lightness_d);
        // Down at the middle, a move to 80% of the width, then up. The read progress p fixes the
        // expected frame list(1, 255 - p, p): p = 200 gives list(1, 55, 200). The check that p is
        // not 127 makes sure the bar actually moved.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
        int p = bar.getProgress();
        assertNotEquals(127, p);
        assertEquals(Arrays.asList(list(1, 255 - p, p)), sent(161));
        assertEquals(0, lamp.getModeId());

        // the top of the dial is its middle value
        View dial = page.getView().findViewById(R.id.doubleColorView);
        float centre = dial.getWidth() / 2f;
        // Down and up at x = centre, y = 0.2 × centre. For a 400 px dial that is (200, 40), near
        // the top on the vertical centre line. It sends one 167 frame of 100 and sets the lamp's
        // lightness_d to 100.
        touch(dial, MotionEvent.ACTION_DOWN, centre, centre * 0.2f);
        touch(dial, MotionEvent.ACTION_UP, centre, centre * 0.2f);
        assertEquals(Arrays.asList(list(1, 100)), sent(167));
        assertEquals(100, lamp.getLightness_d());

        // the logo sends the lightness along, switching off as well
        page.getView().findViewById(R.id.imageView6).performClick();
        assertEquals(Arrays.asList(list(1, 0x12)), sent(163));
        // sent(167) keeps every frame since reset, so the logo's lightness frame appears as a
        // second list(1, 100) after the dial's.
        assertEquals(Arrays.asList(list(1, 100), list(1, 100)), sent(167));
        assertFalse(lamp.isOn());
    }

    @Test
    public void aPagerShowingThePageBeforeItsViewIsBuiltLeavesTheLampToTheView() {
        // A stored lightness_d of 150 must show as "75" in progressText, so the text is half the
        // stored value.
        AppTestSupport.selectLamp(1, 145, "AA:01").setLightness_d(150);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(R.id.view_pager);
        activity.setContentView(pager);
        // The adapter holds a fresh DoubleColorFragment with an empty title. idle lets the
        // fragment transaction finish, so getView is not null when read.
        pager.setAdapter(new LampPagerAdapter(activity.getSupportFragmentManager(),
                Arrays.<Fragment>asList(new DoubleColorFragment()), Arrays.asList("")));
        AppTestSupport.idle();
        View page = ((LampPagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertEquals("75", ((TextView) page.findViewById(R.id.progressText)).getText().toString());
    }
}
