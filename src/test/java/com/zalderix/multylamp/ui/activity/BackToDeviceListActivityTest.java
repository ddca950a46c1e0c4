/*
 * Tests the screen for switching lamps. It works from the static previousDevice field, which holds
 * the lamp in use. setUp prepares the same ready phone as the scan list tests. openWhileUsing
 * opens the screen over a current lamp while a second lamp advertises, and checks the row order.
 * Tests cover tapping the other lamp, tapping the lamp in use, having no lamp in use, having no
 * Bluetooth, and reaching the screen from the control screen's up arrow. Switch timing is driven
 * with AppTestSupport.idleFor.
 */
package com.zalderix.multylamp.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.service.BluetoothLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lamp.BleLamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackToDeviceListActivityTest {

    /**
     * Set by openWhileUsing or by the no-lamp test, then read by the clicks and checks that
     * follow.
     */
    private BackToDeviceListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        Context app = AppTestSupport.app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(AppTestSupport.app()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
    }

    /** The screen over the lamp in use, with another lamp advertising. */
    private void openWhileUsing(BleLamp current) {
        // previousDevice is static, so it outlives a test; it must be set before the screen is
        // built, and the no-lamp test clears it itself.
        BackToDeviceListActivity.previousDevice = current.device;
        activity = Robolectric.buildActivity(BackToDeviceListActivity.class).setup().get();
        current.startAdvertising();
        new BleLamp("ELK_BLE-2", "C8:FD:19:00:00:02").startAdvertising();
        AppTestSupport.idle();
        list = activity.findViewById(R.id.lv_bleList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_devName)).getText().toString());
        }
        // The lamp in use is row 0 and the other lamp is row 1; the click tests rely on these
        // positions.
        assertEquals(Arrays.asList("ELK_BLE-LAMP", "ELK_BLE-2"), names);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anotherLampRestartsTheServiceAndOpensTheSplashWithItsAddress() {
        openWhileUsing(new BleLamp("ELK_BLE-LAMP", "C8:FD:19:00:00:01"));
        ShadowApplication app = shadowOf(AppTestSupport.app());
        // Drops the services started during setup, so the next started service must come from the
        // tap.
        app.clearStartedServices();

        shadowOf(list).performItemClick(1);
        // The service stop is seen right after the tap. After 2000 ms the service is started again
        // with no screen opened yet, and after a further 1000 ms the splash opens. So a switch
        // finishes within 3000 ms.
        assertEquals(BluetoothLEService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        AppTestSupport.idleFor(2000);
        assertEquals(BluetoothLEService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppTestSupport.idleFor(1000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("C8:FD:19:00:00:02", next.getStringExtra("address"));
        assertTrue(activity.isFinishing());
        // the lamp switched to is now the one in use, so the first lamp can be switched back to
        assertEquals("C8:FD:19:00:00:02", BackToDeviceListActivity.previousDevice.getAddress());
    }

    @Test
    public void theLampInUseJustClosesTheScreen() {
        openWhileUsing(new BleLamp("ELK_BLE-LAMP", "C8:FD:19:00:00:01"));

        shadowOf(list).performItemClick(0);
        // 3000 ms covers the whole switch timing of the test above, so a missing stop and a
        // missing started screen show that none was started.
        AppTestSupport.idleFor(3000);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(AppTestSupport.app()).getNextStoppedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withNoLampInUseTheScannedLampsAreListed() {
        BackToDeviceListActivity.previousDevice = null;
        activity = Robolectric.buildActivity(BackToDeviceListActivity.class).setup().get();
        new BleLamp("ELK_BLE-2", "C8:FD:19:00:00:02").startAdvertising();
        AppTestSupport.idle();
        list = activity.findViewById(R.id.lv_bleList);

        // With no lamp in use, only the one advertiser is listed; its row's address field is
        // checked rather than its name.
        assertEquals(1, list.getAdapter().getCount());
        TextView address = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_devAddress);
        assertEquals("C8:FD:19:00:00:02", address.getText().toString());
    }

    @Test
    public void withoutBluetoothTheScreenCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<BackToDeviceListActivity> screen = Robolectric.buildActivity(BackToDeviceListActivity.class).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void upArrowOfTheControlScreenOpensIt() {
        // The control screen opens over one selected lamp. Its up arrow, android.R.id.home, must
        // start this screen while the control screen itself stays open.
        AppTestSupport.selectLamp(1, 146, "C8:FD:19:00:00:01");
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();

        shadowOf(control).clickMenuItem(android.R.id.home);
        assertEquals(BackToDeviceListActivity.class.getName(),
                shadowOf(control).getNextStartedActivity().getComponent().getClassName());
        assertFalse(control.isFinishing());
    }
}
