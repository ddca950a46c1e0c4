/*
 * Robolectric tests of the BLE scan list screen. Before each test, setUp makes the shadowed phone
 * report BLE support, an enabled adapter, an enabled GPS provider and coarse location permission.
 * Tests make BleLamp objects advertise, then idle the app and read the list rows back through the
 * adapter. The not-found test works on the screen's real countdown threads rather than the main
 * looper. It finds each thread by a stack frame of one of the activity's inner classes, and steps
 * it one second at a time by interrupting its sleep. It then checks the dialog shown after ten
 * seconds and the new scan that its retry button starts.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lamp.BleLamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLEDeviceListActivityTest {

    /**
     * The default adapter's shadow is shared by setUp and by the retry test, which reads its
     * registered LE scan callbacks to tell whether a scan is running.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        AppTestSupport.reset();
        Context app = AppTestSupport.app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(AppTestSupport.app()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Builds every row view from the adapter with no recycled view and reads its name field, so
     * the result follows adapter order and includes rows that are not on screen.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_devName)).getText().toString());
        }
        return names;
    }

    @Test
    public void scanListsLampsUnderTheirSavedNameAndATapOpensTheSplash() {
        // The saved name is keyed by the lamp's address, so the lamp advertising as SPOT-7 at this
        // address is expected to be listed as Desk.
        PrefsUtils.putString(AppTestSupport.app(), "C8:FD:19:00:00:02", "Desk");
        BLEDeviceListActivity activity = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
        new BleLamp("ELK_BLE-LAMP", "C8:FD:19:00:00:01").startAdvertising();
        new BleLamp("SPOT-7", "C8:FD:19:00:00:02").startAdvertising();
        // The third advertiser, Headset, is expected to be missing from the list; the other two
        // are listed in the order they advertised.
        new BleLamp("Headset", "C8:FD:19:00:00:03").startAdvertising();
        AppTestSupport.idle();

        ListView list = activity.findViewById(R.id.lv_bleList);
        assertEquals(Arrays.asList("ELK_BLE-LAMP", "Desk"), names(list));

        // Position 1 is the Desk lamp; the tap must start the second splash with that lamp's
        // address and finish the list screen.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("C8:FD:19:00:00:02", next.getStringExtra("address"));
        assertTrue(activity.isFinishing());
    }

    /** A countdown thread of the screen not in known: it sleeps one second a tick. */
    private static Thread countdown(Set<Thread> known) throws InterruptedException {
        // Polls up to 200 times, 5 ms apart (about one second), for a thread that is not in known
        // and whose stack holds a frame of an inner class of the activity. known must hold every
        // thread that existed earlier, or an older countdown could be returned. If none appears,
        // it throws an AssertionError.
        for (int i = 0; i < 200; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (known.contains(thread)) {
                    continue;
                }
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().startsWith(BLEDeviceListActivity.class.getName() + "$")) {
                        return thread;
                    }
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no countdown thread");
    }

    /** Ends one tick early: the screen counts an interrupted sleep as a second gone. */
    private static void tick(Thread countdown) throws InterruptedException {
        countdown.interrupt();
        // After the interrupt, waits up to 400 × 5 ms = 2 s until the thread has died or is back
        // in a timed sleep with its interrupt flag cleared. This way the next tick wakes the next
        // sleep, not the same one twice.
        for (int i = 0; i < 400 && countdown.isAlive()
                && (countdown.isInterrupted() || countdown.getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(5);
        }
    }

    private static AlertDialog notFoundDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is skipped along with a missing or hidden
        // dialog; what remains is only a shown not-found dialog, or null.
        return dialog instanceof ProgressDialog || dialog == null || !dialog.isShowing() ? null : dialog;
    }

    @Test
    public void notFoundDialogAfterTenSecondsAndItsRetryScansAgain() throws Exception {
        // Snapshot taken before the screen starts, so countdown() can only return threads the
        // screen creates.
        Set<Thread> known = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<BLEDeviceListActivity> screen = Robolectric.buildActivity(BLEDeviceListActivity.class).setup();
        BLEDeviceListActivity activity = screen.get();
        // back from a dialog over the screen: the new countdown ends the first one
        Thread first = countdown(known);
        known.add(first);
        screen.pause().resume();
        Thread countdown = countdown(known);
        // One tick on the old countdown must be enough for it to end, since the newer one has
        // replaced it; join waits at most 2 s.
        tick(first);
        first.join(2000);
        assertFalse(first.isAlive());
        // Nine ticks bring the countdown to nine seconds, and no dialog may show yet.
        for (int second = 1; second < 10; second++) {
            tick(countdown);
        }
        AppTestSupport.idle();
        assertEquals(null, notFoundDialog());

        // The tenth tick ends the countdown. The dialog must now show and the scan must be
        // stopped, with no LE callbacks registered.
        tick(countdown);
        countdown.join(2000);
        AppTestSupport.idle();
        AlertDialog dialog = notFoundDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // The ended countdown is dead and no longer in the live thread set, so after the retry,
        // countdown(known) can only find the new one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        Thread retry = countdown(known);
        new BleLamp("ELK_BLE-LAMP", "C8:FD:19:00:00:01").startAdvertising();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("ELK_BLE-LAMP"), names((ListView) activity.findViewById(R.id.lv_bleList)));
        assertFalse(dialog.isShowing());
        // the lamp found ends the new countdown: no dialog comes back
        tick(retry);
        retry.join(2000);
        assertFalse(retry.isAlive());
    }

    @Test
    public void withoutBluetoothTheScreenCloses() {
        // Turns support off after setUp enabled the adapter. create() alone is enough to see the
        // screen finishing, and destroy() tears it down.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<BLEDeviceListActivity> screen = Robolectric.buildActivity(BLEDeviceListActivity.class).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }
}
