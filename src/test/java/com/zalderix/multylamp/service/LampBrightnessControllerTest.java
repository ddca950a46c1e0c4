/*
 * Drives the brightness rules through MediaButtonReceiverTest.press and reads the 162 commands
 * they produce from AppTestSupport.sent, as pairs of lamp id and lightness.
 */
package com.zalderix.multylamp.service;

import android.content.Intent;
import android.view.KeyEvent;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.core.LampManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.zalderix.multylamp.AppTestSupport.list;
import static org.junit.Assert.assertEquals;

/** The rules behind the headset's previous/next keys. */
@RunWith(RobolectricTestRunner.class)
public class LampBrightnessControllerTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    private static void press(int keyCode) {
        MediaButtonReceiverTest.press(new Intent(Intent.ACTION_MEDIA_BUTTON), keyCode, 1);
    }

    @Test
    public void stepsOf20StayWithin0And200() {
        AppTestSupport.selectLamp(1, 146, "AA:01").setLightness(10);
        AppTestSupport.selectLamp(2, 146, "AA:02").setLightness(190);

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);

        // Next adds 20 to each lamp and previous takes 20 off, clamped to the range. Lamp 2 goes
        // 190, 200 (not 210), 180, 160, and lamp 1 goes 10, 30, 10, 0 (not -10).
        assertEquals(Arrays.asList(list(1, 30), list(2, 200), list(1, 10), list(2, 180), list(1, 0), list(2, 160)),
                AppTestSupport.sent(162));
    }

    @Test
    public void withNoLampSelectedEveryLampIsTaken() {
        AppTestSupport.selectLamp(1, 146, "AA:01");
        AppTestSupport.selectLamp(2, 146, "AA:02");
        // With the selection emptied, both lamps still get the step, each going to 120, one step
        // of 20 above the lightness it started at.
        LampManager.selectedLamps.clear();

        press(KeyEvent.KEYCODE_MEDIA_NEXT);

        assertEquals(Arrays.asList(list(1, 120), list(2, 120)), AppTestSupport.sent(162));
    }
}
