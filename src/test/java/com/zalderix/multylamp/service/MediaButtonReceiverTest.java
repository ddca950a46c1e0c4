/*
 * Follows a headset key from the system to the lamps. EarsetLisenService registers a media-button
 * PendingIntent aimed at MediaButtonReceiver, and the test replays key events through that intent
 * and reads the commands the receiver sends. The hook and play/pause keys send the 163 switch
 * command; a second such press 500 ms later also takes a wake lock and brings MainActivity
 * forward. Previous and next send the 162 lightness command.
 */
package com.zalderix.multylamp.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

import static com.zalderix.multylamp.AppTestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /** The media button intent EarsetLisenService registered, if any. */
    private static PendingIntent registered() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(AppTestSupport.app(), MediaButtonReceiver.class));
        // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists, so
        // this finds only one the service made.
        return PendingIntent.getBroadcast(AppTestSupport.app(), 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Delivers a key press through the registered intent as the system does: down, then up. */
    static void press(Intent registered, int keyCode, long downTime) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Each event is ACTION_DOWN or ACTION_UP, with event time 80 ms after the down time
            // and repeat count 0. A fresh receiver object handles each event.
            Intent intent = new Intent(registered)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(downTime, downTime + 80, action, keyCode, 0));
            new MediaButtonReceiver().onReceive(AppTestSupport.app(), intent);
        }
    }

    @Test
    public void headsetKeysSwitchDimAndBrightenAndADoublePressBringsTheAppForward() {
        AppTestSupport.selectLamp(1, 146, "AA:01");
        // Nothing is registered until the service is created.
        assertNull(registered());
        Robolectric.buildService(EarsetLisenService.class).create();
        Intent registered = shadowOf(registered()).getSavedIntent();
        assertEquals(MediaButtonReceiver.class.getName(), registered.getComponent().getClassName());

        // a time far from any earlier press
        long t = System.currentTimeMillis();
        press(registered, KeyEvent.KEYCODE_HEADSETHOOK, t);
        // A single hook press sends 18 to lamp 1, with no wake lock and no activity start.
        assertEquals(Arrays.asList(list(1, 18)), AppTestSupport.sent(163));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertNull(shadowOf(AppTestSupport.app()).getNextStartedActivity());

        // Play/pause 500 ms after the hook press sends 17 and counts as the second press of a
        // double press.
        press(registered, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, t + 500);
        assertEquals(Arrays.asList(list(1, 18), list(1, 17)), AppTestSupport.sent(163));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        Intent front = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context, which
        // is not an activity.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        press(registered, KeyEvent.KEYCODE_MEDIA_PREVIOUS, t + 5000);
        press(registered, KeyEvent.KEYCODE_MEDIA_NEXT, t + 6000);
        // Previous and next move lamp 1 by 20: down to 80, then back to 100.
        assertEquals(Arrays.asList(list(1, 80), list(1, 100)), AppTestSupport.sent(162));
    }
}
