/*
 * Checks the screen opened from the service notification. With no usable running task, it starts
 * SplashActivity in a new task and finishes. When a task topped by MainActivity exists and a lamp
 * is selected, it only finishes and starts nothing. reset runs before each test.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.service.EarsetLisenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity3Test {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    private static void assertStartsSplashAnew(SplashActivity3 activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The restart must carry the new-task flag.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOnTheNotificationWithNoRunningTaskStartsTheSplashAnew() {
        // Creating EarsetLisenService posts the notification whose content intent is tapped below.
        Robolectric.buildService(EarsetLisenService.class).create();
        NotificationManager notifications = (NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // getSavedIntent returns the intent wrapped inside the notification's PendingIntent.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        SplashActivity3 activity = Robolectric.buildActivity(SplashActivity3.class, tap).setup().get();

        assertStartsSplashAnew(activity);
    }

    @Test
    public void aRunningTaskIsReusedOnlyWhileItsLampsAreLoaded() {
        // A running task whose top activity is MainActivity, registered with the shadow
        // ActivityManager.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(AppTestSupport.app(), MainActivity.class);
        ActivityManager manager = (ActivityManager) AppTestSupport.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));

        // With no lamp selected the running task is not reused, and the splash starts again.
        assertStartsSplashAnew(Robolectric.buildActivity(SplashActivity3.class).setup().get());

        AppTestSupport.selectLamp(1, 146, "AA:01");
        SplashActivity3 activity = Robolectric.buildActivity(SplashActivity3.class).setup().get();
        // Once a lamp is selected the task is reused, so nothing is started and the screen just
        // finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
