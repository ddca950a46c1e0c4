/*
 * Tests the timer page of the control screen: picking times on three switches and clearing them,
 * the music switch, the delay-off countdown, and the two forms in which a time reaches a lamp.
 * timerPage opens the page, toggle and tap send down and up events to the left or right end of a
 * switch, and pickTime taps the time, sets it in the picker and confirms it. One test changes the
 * default time zone, so the zone captured when the test instance is made is restored after every
 * test.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.ControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerFragmentTest {

    /**
     * Captured when the test instance is made, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The control screen for the selected lamps, showing the timer page. */
    private static View timerPage() {
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class,
                new Intent(AppTestSupport.app(), ControlActivity.class)).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // Searches back from the last page until it finds the timer page; the loop relies on one
        // being present.
        int index = adapter.getCount() - 1;
        while (!(adapter.getItem(index) instanceof TimerFragment)) {
            index--;
        }
        pager.setCurrentItem(index, false);
        AppTestSupport.idle();
        return adapter.getItem(index).getView();
    }

    /** A tap on the switch itself, left of its text. */
    private static void toggle(View switchButton) {
        // 4 px from the left edge lands on the switch itself, while pickTime and the tests tap 4
        // px from the right edge to reach the time text.
        tap(switchButton, 4);
    }

    private static void tap(View switchButton, float x) {
        float y = switchButton.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
            switchButton.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A tap on the switch's time opens the time picker; the time is set and confirmed. */
    private static void pickTime(View switchButton, int hour, int minute) {
        tap(switchButton, switchButton.getWidth() - 4);
        // The latest dialog is taken to be the time picker opened by the tap.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the confirm click run before the frames are read.
        AppTestSupport.idle();
    }

    private static <T> T last(List<T> items) {
        return items.get(items.size() - 1);
    }

    @Test
    public void pickedTimesAreSentAndSwitchingOffClearsThem() {
        Lamp lamp = AppTestSupport.selectLamp(1, 146, "AA:01");
        // This lamp has product type 1, and its frames carry the clock time, as the 7, 30, 0 frame
        // below shows.
        lamp.setProductType(1);
        lamp.setHasMusic(true);
        View page = timerPage();
        // Each row holds a switch id, the command expected when a time is picked, and the command
        // expected when the switch is turned off.
        int[][] switches = {{R.id.switch_main_1, 0xB1, 0xB2}, {R.id.switch_main_2, 0xB3, 0xB4}, {R.id.switch_main_3, 0xD3, 0xD4}};
        for (int[] s : switches) {
            pickTime(page.findViewById(s[0]), 7, 30);
            assertEquals(list(1, 7, 30, 0), last(sent(s[1])));
            toggle(page.findViewById(s[0]));
            // Toggling a switch that picking has just turned on turns it off and sends one frame
            // holding only the lamp id.
            assertEquals(Arrays.asList(list(1)), sent(s[2]));
        }
        // The stored on-time has no leading zero on the hour.
        assertEquals("7:30", lamp.getTimerONTime());

        toggle(page.findViewById(R.id.switch_main_5));
        assertEquals(Arrays.asList(list(1, 0x11)), sent(0xA6));
        assertTrue(lamp.isMusicMode());
    }

    @Test
    public void delayOffGivesEveryLampTheSameDeadlineAndOffCancelsItOnEveryLamp() {
        Lamp first = AppTestSupport.selectLamp(1, 146, "AA:01");
        Lamp second = AppTestSupport.selectLamp(2, 146, "AA:02");
        first.setProductType(1);
        second.setProductType(1);
        View page = timerPage();
        View delayOff = page.findViewById(R.id.switch_main_4);

        // before and after bracket the toggle, so the deadline must fall within 180000 ms, three
        // minutes, of that window.
        long before = System.currentTimeMillis();
        toggle(delayOff);
        long after = System.currentTimeMillis();

        long deadline = first.getDelayOFFTime();
        assertTrue(deadline >= before + 180000L && deadline <= after + 180000L);
        assertEquals(deadline, second.getDelayOFFTime());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(deadline);
        List<Integer> time = list(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
        // Both lamps get the hour, minute and second of the same deadline, read in the default
        // zone.
        assertEquals(Arrays.asList(list(1, time.get(0), time.get(1), time.get(2)), list(2, time.get(0), time.get(1), time.get(2))), sent(0xB7));

        // a tap on the running countdown's text, once laid out, adds three minutes without
        // switching it off
        AppTestSupport.idle();
        tap(delayOff, delayOff.getWidth() - 4);
        assertTrue(sent(0xB8).isEmpty());
        assertEquals(deadline + 180000L, second.getDelayOFFTime());
        // Four frames in all: two from switching on and two from the extension.
        assertEquals(4, sent(0xB7).size());

        toggle(delayOff);
        assertEquals(Arrays.asList(list(1), list(2)), sent(0xB8));
        // Switching off sends a bare frame to each lamp and resets the deadline to 0.
        assertEquals(0L, second.getDelayOFFTime());
    }

    @Test
    public void aFreshSwitchShowsATimeToTapAndCancelPutsItBackOnEveryLamp() {
        Lamp first = AppTestSupport.selectLamp(1, 146, "AA:01");
        Lamp second = AppTestSupport.selectLamp(2, 146, "AA:02");
        View timerOff = timerPage().findViewById(R.id.switch_main_2);

        // the tap on the time turns the timer on for both lamps and opens the picker
        tap(timerOff, timerOff.getWidth() - 4);
        assertEquals(2, sent(0xB3).size());
        // Cancelling the picker, rather than confirming it, is what should undo the timer.
        ShadowDialog.getLatestDialog().cancel();
        AppTestSupport.idle();

        assertFalse(((CompoundButton) timerOff).isChecked() || first.isTimerOnOFFOn() || second.isTimerOnOFFOn());
        assertEquals(Arrays.asList(list(1), list(2)), sent(0xB4));
    }

    /**
     * Reads three bytes, high byte first, as seconds; for example 0, 1, 104 gives 1 * 256 + 104 =
     * 360.
     */
    private static int seconds(List<Integer> frame) {
        return frame.get(1) * 65536 + frame.get(2) * 256 + frame.get(3);
    }

    /** actual is expected seconds counted from since, less the whole seconds gone by since then. */
    private static void assertSecondsFrom(int expected, long since, int actual) {
        // One extra second covers a partly elapsed second; with 1.4 s gone, gone is 2 and any
        // actual from expected - 2 up to expected passes.
        long gone = (System.currentTimeMillis() - since) / 1000 + 1;
        assertTrue(actual + " s", actual <= expected && actual >= expected - gone);
    }

    @Test
    public void otherLampsGetTheSecondsUntilTheNextTimeInThreeBytes() {
        AppTestSupport.selectLamp(1, 146, "AA:01");
        View page = timerPage();
        // a zone in which it is 12:00:00.000 now
        long noon = System.currentTimeMillis();
        // The offset is 12 hours less the time of day in UTC. At 09:00 UTC it is +3 h and at 15:00
        // UTC it is -3 h, so local time is 12:00:00.000 in both cases.
        TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - noon % 86400000L), "noon"));

        // 11:00 has passed: tomorrow's, 23 hours on; 13:30 comes in 90 minutes
        pickTime(page.findViewById(R.id.switch_main_1), 11, 0);
        // 82800 is 23 hours in seconds, from noon until 11:00 the next day.
        assertSecondsFrom(82800, noon, seconds(last(sent(0xB1))));
        pickTime(page.findViewById(R.id.switch_main_3), 13, 30);
        // 5400 is the 90 minutes from noon to 13:30, in seconds.
        assertSecondsFrom(5400, noon, seconds(last(sent(0xD3))));

        // The start is taken just before the toggle, so the 180-second check measures from it.
        long start = System.currentTimeMillis();
        toggle(page.findViewById(R.id.switch_main_4));
        assertSecondsFrom(180, start, seconds(last(sent(0xB7))));
    }

    @Test
    public void aTapOnTheCountdownSendsEachLampTheDeadlineInItsOwnForm() {
        Lamp first = AppTestSupport.selectLamp(1, 146, "AA:01");
        // The second lamp keeps its default product type and receives the seconds form.
        AppTestSupport.selectLamp(2, 146, "AA:02");
        first.setProductType(1);
        View delayOff = timerPage().findViewById(R.id.switch_main_4);
        long start = System.currentTimeMillis();
        toggle(delayOff);
        // Idling lays out the countdown text before the tap on the switch's right end.
        AppTestSupport.idle();
        tap(delayOff, delayOff.getWidth() - 4);

        // the first lamp gets the clock time, the other the seconds until it
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(first.getDelayOFFTime());
        // Index 2 is lamp 1's frame from the extension, after the two frames from switching on;
        // the last frame is lamp 2's, and it should carry 180 + 180 = 360 seconds counted from
        // start.
        assertEquals(list(1, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)), sent(0xB7).get(2));
        assertSecondsFrom(360, start, seconds(last(sent(0xB7))));
    }
}
