/*
 * Tests the colour page of the control screen by touching its colour wheel, dragging its lightness
 * bar and clicking a mode dot, then checking the lamps' state and the frames returned by
 * AppTestSupport.sent for each command. colourPage builds a new control activity each time it is
 * called, so every test selects its lamps and sets their state first and opens the page
 * afterwards. touch dispatches one synthetic event, and last picks the most recent recorded frame.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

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
import java.util.List;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RGBColorFragmentTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /** The control screen for the selected lamps, showing the colour page. */
    private static View colourPage() {
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class,
                new Intent(AppTestSupport.app(), ControlActivity.class)).setup().get();
        AppTestSupport.idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The colour page is expected to be the page the pager opens on, so the current item is
        // taken rather than searched for.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(page instanceof RGBColorFragment);
        return page.getView();
    }

    /**
     * Dispatches one event per call, so a test builds its gestures from separate down, move and up
     * calls.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static <T> T last(List<T> items) {
        return items.get(items.size() - 1);
    }

    @Test
    public void touchOnTheWheelSendsTheColourUnderTheFinger() {
        Lamp lamp = AppTestSupport.selectLamp(1, 146, "AA:01");
        // The lamp starts off and in mode 12, so the assertions after the touch show both values
        // changing.
        lamp.setOn(false);
        lamp.setModeId(12);
        View wheel = colourPage().findViewById(R.id.selfView);
        // Drawing the wheel into a bitmap gives the colour actually painted under the touch point,
        // so the expected frame comes from the same pixels the view shows.
        Bitmap shown = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(shown));
        int x = wheel.getWidth() * 4 / 5;
        int y = wheel.getHeight() / 2;
        int pixel = shown.getPixel(x, y);
        // Masking with 0xffffff drops the alpha byte, so this checks that the chosen point is not
        // black and fails at once if it misses the coloured area.
        assertNotEquals(0, pixel & 0xffffff);

        touch(wheel, MotionEvent.ACTION_DOWN, x, y);

        // Exactly one frame is expected for command 161: the lamp id 1, then the pixel's red,
        // green and blue.
        assertEquals(Arrays.asList(list(1, Color.red(pixel), Color.green(pixel), Color.blue(pixel))), sent(161));
        // picking a colour leaves the mode and switches the lamp on
        assertEquals(0, lamp.getModeId());
        assertTrue(lamp.isOn());
    }

    @Test
    public void lightnessBarSendsSpeedOnlyToLampsOnInModes11To18() {
        // Lamp 1 is on in mode 18, lamp 2 is on in mode 19, and lamp 3 is in mode 11 but off. Only
        // lamp 1 ends up in the 0xA4 frames, and lamps 2 and 3 end up in the 162 frames.
        AppTestSupport.selectLamp(1, 146, "AA:01").setModeId(18);
        AppTestSupport.selectLamp(2, 146, "AA:02").setModeId(19);
        Lamp off = AppTestSupport.selectLamp(3, 146, "AA:03");
        off.setModeId(11);
        off.setOn(false);
        SeekBar bar = colourPage().findViewById(R.id.bar_lightness);

        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 4f, bar.getHeight() / 2f);

        int value = bar.getProgress();
        // Moving from the middle of the bar to a quarter of its width has to change the progress
        // from 100; otherwise a bar that never moved could pass the frame checks.
        assertNotEquals(100, value);
        assertEquals(list(1, value), last(sent(0xA4)));
        List<List<Integer>> lightness = sent(162);
        // Only the last two 162 frames are compared, so the result does not depend on how many
        // frames the drag produced before it ended.
        assertEquals(Arrays.asList(list(2, value), list(3, value)), lightness.subList(lightness.size() - 2, lightness.size()));
    }

    @Test
    public void modeDotStartsTheModeOnEveryLampAndATapOnTheRunningModeEndsItOnEveryLamp() {
        Lamp first = AppTestSupport.selectLamp(1, 146, "AA:01");
        Lamp second = AppTestSupport.selectLamp(2, 146, "AA:02");
        View page = colourPage();

        // the first dot is mode 12
        page.findViewById(R.id.dot_white).performClick();
        // One frame with mode 12 goes to each selected lamp, in the order the lamps were selected.
        assertEquals(Arrays.asList(list(1, 12), list(2, 12)), sent(165));
        assertEquals(12, first.getModeId());
        assertEquals(12, second.getModeId());

        // A second click on the dot of the running mode sets both lamps' mode back to 0.
        page.findViewById(R.id.dot_white).performClick();
        assertEquals(0, first.getModeId());
        assertEquals(0, second.getModeId());
    }
}
