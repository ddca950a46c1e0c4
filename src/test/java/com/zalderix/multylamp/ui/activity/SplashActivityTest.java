/*
 * Checks the first splash screen. A first launch writes six rooms, 42 default scenes, 24 default
 * scene pictures and the dbVersion and auto night mode preferences, then opens the Bluetooth
 * device list. A second launch keeps edited rooms and marks stored lamps not connected. With auto
 * night mode on, the local hour decides LampManager.nightMode. Pictures are written on a worker
 * thread, so launch polls until the screen finishes.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.lidroid.xutils.DbUtils;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.util.DebugLog;
import com.zalderix.multylamp.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    private SplashActivity launch() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // the pictures are written on a worker thread, which reports back through the main looper
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
            // Up to 100 rounds of 50 ms, about five seconds.
            Thread.sleep(50);
            AppTestSupport.idleFor(50);
        }
        return controller.get();
    }

    @Test
    public void firstLaunchStoresDefaultsAndOpensTheDeviceList() throws Exception {
        SplashActivity activity = launch();

        DbUtils db = DbInstance.getInstance().getDbUtils(activity);
        List<Room> rooms = db.findAll(Room.class);
        assertEquals(6, rooms.size());
        // six default scenes for each room and for room 0
        assertEquals(42, db.findAll(Scene.class).size());
        // 107 is the dbVersion stored after setup, also used as the preset in other tests.
        assertEquals(107, PrefsUtils.getInt(activity, "dbVersion", 0));
        assertTrue(PrefsUtils.getBoolean(activity, "nightMode_AutoSet"));
        for (int i = 0; i < 24; i++) {
            // Files named defaultScene0 to defaultScene23 under the storage path must each decode
            // as a picture.
            assertNotNull(BitmapFactory.decodeFile(DebugLog.getStoragePath(activity) + "/defaultScene" + i));
        }
        // The first room's picture path must exist on disk.
        assertTrue(new File(rooms.get(0).getPicPath()).exists());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BLEDeviceListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void secondLaunchKeepsTheStoredData() throws Exception {
        launch();
        DbUtils db = DbInstance.getInstance().getDbUtils(AppTestSupport.app());
        Room room = db.findAll(Room.class).get(0);
        // The renamed room is passed back to the database before the second launch, so the name
        // that survives shows stored rooms are kept.
        room.setName("Studio");
        db.a(room);
        // a lamp left "in the background" when the process ended
        Lamp lamp = new Lamp();
        lamp.setMac("AA:01");
        // Stored as connected; the next launch must load it as not connected.
        lamp.setConnected(true);
        db.a(lamp);

        SplashActivity activity = launch();

        assertEquals("Studio", db.findAll(Room.class).get(0).getName());
        // Still six rooms, so the defaults are not added a second time.
        assertEquals(6, db.findAll(Room.class).size());
        assertFalse(LampManager.allLamps.get(0).isConnected());
        assertTrue(activity.isFinishing());
    }

    /** Makes the local hour be hour now, through the default time zone. */
    private static void atHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset in the range -11 to +12 that turns the current UTC hour into hour. For
        // example, hour 2 at UTC hour 20 gives (-18 + 24 + 11) % 24 - 11 = 6, and 20 + 6 = 26 is
        // hour 2.
        int offset = ((hour - utcHour) % 24 + 24 + 11) % 24 - 11;
        // %+03d writes a sign and two digits, giving names such as GMT+06:00 or GMT-03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @Test
    public void autoNightModeFollowsTheHour() {
        // Preferences of an install that has already been set up, with auto night mode on, so the
        // launch goes to the hour check.
        PrefsUtils.putInt(AppTestSupport.app(), "dbVersion", 107);
        PrefsUtils.putBoolean(AppTestSupport.app(), "nightMode_AutoSet", true);
        // The default time zone is shared by the whole process, so it is saved here and restored
        // in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            // mid-day and mid-night hours, so a change of hour during the test keeps the answer
            atHour(2);
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertTrue(LampManager.nightMode);
            assertTrue(PrefsUtils.getBoolean(AppTestSupport.app(), "nightMode"));

            atHour(12);
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertFalse(LampManager.nightMode);
            assertFalse(PrefsUtils.getBoolean(AppTestSupport.app(), "nightMode"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
