/*
 * Covers the connecting splash screen. A lamp status report reaches it in one of two ways: a real
 * Bluetooth service plus a lamp object on the wanted address, or a direct
 * LampManager.handleLampStatus call followed by the system-state broadcast. The screen then
 * selects the lamp and opens the product's next screen once. With no report, a failure dialog
 * appears after thirty seconds, and a screen destroyed before that opens nothing afterwards.
 * AppTestSupport.reset runs first, so every test starts from the same static lamp and product
 * state.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.flyco.dialog.d.b_2;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.BluetoothLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import lamp.BleLamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {

    /**
     * The address the screen is asked for and that every status report is tagged with.
     */
    private static final String ADDRESS = "C8:FD:19:00:00:01";

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    private static SplashActivity2 open(String address) {
        // The screen reads the wanted lamp from the address extra; the tests that do not need a
        // particular lamp pass null.
        Intent intent = new Intent(AppTestSupport.app(), SplashActivity2.class).putExtra("address", address);
        return Robolectric.buildActivity(SplashActivity2.class, intent).setup().get();
    }

    /** The status report of a lamp, as the lamp services hand it on: LampManager updated, then the state broadcast. */
    private static void statusReport(int lampId, int type) {
        // Only lampId and the final byte vary between calls; the other bytes are fixed.
        LampManager.handleLampStatus("ip no use", ADDRESS, lampId, new byte[]{0x11, (byte) 200, 0, 0, 0, 0, (byte) type});
        // Sent after LampManager has been updated, so the screen reacts to lamp state that is
        // already in place.
        AppTestSupport.app().sendBroadcast(new Intent(BluetoothLEService.ACTION_GET_SYSTEM_STATE));
    }

    @Test
    public void statusReplyOfTheChosenLampOpensTheControlScreen() throws Exception {
        // The default adapter is enabled so the Bluetooth path can run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleLamp lamp = new BleLamp("ELK_BLE-LAMP", ADDRESS);
        // Created before the screen opens and destroyed in finally, so a failing assertion does
        // not leave it running into later tests.
        ServiceController<BluetoothLEService> service = Robolectric.buildService(BluetoothLEService.class).create();
        try {
            SplashActivity2 activity = open(ADDRESS);
            Intent next = null;
            // Up to 250 rounds of 20 ms, about five seconds, for the status exchange to finish.
            for (int i = 0; i < 250 && next == null; i++) {
                Thread.sleep(20);
                AppTestSupport.idleFor(20);
                next = shadowOf(activity).getNextStartedActivity();
            }

            // The target comes from AppConfig.controlActivityClass, not a fixed class.
            assertEquals(AppConfig.controlActivityClass.getName(), next.getComponent().getClassName());
            // The first command recorded by the lamp must start with "cmd 228".
            assertTrue(lamp.bank.record.get(0).startsWith("cmd 228"));
            assertEquals(1, LampManager.selectedLamps.size());
            Lamp selected = LampManager.selectedLamps.get(0);
            assertEquals(ADDRESS, selected.getMac());
            assertEquals(146, selected.getType());
            // The selected lamp is the same object held in allLamps.
            assertTrue(LampManager.allLamps.contains(selected));
            assertTrue(activity.isFinishing());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void testProductOpensTheControlScreenOnceForBothLampsAndExitStoresBoth() throws Exception {
        AppConfig.defaultProduct = ConfigEntity.Product_Entity.Test;
        SplashActivity2 activity = open(null);
        statusReport(1, 146);
        statusReport(2, 145);
        AppTestSupport.idleFor(200);

        // One start, although two reports arrived.
        assertEquals(ControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second start would show up here; null means the screen opened only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, LampManager.allLamps.size());
        // Both lamps end up selected, in the same order as in allLamps.
        assertEquals(LampManager.allLamps, LampManager.selectedLamps);
        LampManager.resetLamps(activity);
        // After resetLamps the database holds both lamps.
        assertEquals(2, DbInstance.getInstance().getDbUtils(activity).findAll(Lamp.class).size());
    }

    @Test
    public void multiProductOpensTheMainScreen() {
        AppConfig.defaultProduct = ConfigEntity.Product_Entity.Multi;
        SplashActivity2 activity = open(null);
        statusReport(1, 146);
        AppTestSupport.idleFor(200);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noLampWithinThirtySecondsShowsTheFailureDialog() {
        SplashActivity2 activity = open(null);
        // Nothing at 29 seconds; the next second crosses the 30 second mark.
        AppTestSupport.idleFor(29000);
        assertNull(ShadowDialog.getLatestDialog());

        AppTestSupport.idleFor(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks both the dialog's class and that it is actually showing.
        assertTrue(dialog instanceof b_2 && dialog.isShowing());
        // The timeout opens no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aReportJustBeforeLeavingOpensNothingAfterwards() {
        ActivityController<SplashActivity2> splash = Robolectric.buildActivity(SplashActivity2.class).setup();
        statusReport(1, 146);
        AppTestSupport.idle();
        // Destroyed before idling, so the 30 seconds that follow cover both the report's follow-up
        // work and the timeout, and neither may act on a destroyed screen.
        splash.pause().stop().destroy();
        AppTestSupport.idleFor(30000);

        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
