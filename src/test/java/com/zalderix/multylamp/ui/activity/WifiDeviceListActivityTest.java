/*
 * Checks the Wi-Fi device search. The Wi-Fi connection info points at the loopback address, and
 * the list screen starts WifiService, whose search finds the WifiLamp started on that address. A
 * second search does not add a duplicate row. Tapping the row opens SplashActivity2 with the
 * lamp's ip and mac. Counting the search reply broadcasts lets the test wait for each search
 * instead of sleeping a fixed time. setUp starts the lamp, and tearDown stops it and destroys the
 * service.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.ui.adapter.DeviceListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import lamp.WifiLamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceListActivityTest {

    private static final String IP = "127.0.0.1";
    private WifiLamp lamp;
    private ServiceController<WifiService> service;
    /**
     * A one-element array, so the anonymous receiver can increment a value the test also reads.
     */
    private final int[] replies = {0};

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The connection info reports the loopback address, so the search goes to the lamp on this
        // machine.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(IP));
        shadowOf((WifiManager) AppTestSupport.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        lamp = new WifiLamp(IP);
        // Started before the test so it is ready to answer the search.
        lamp.start();
    }

    @After
    public void tearDown() {
        // service stays null if the test failed before building it.
        if (service != null) {
            service.destroy();
        }
        lamp.stop();
    }

    /** Lets the search threads run (up to 5 s) until the service has passed on count search replies. */
    private void awaitReplies(int count) throws InterruptedException {
        // Up to 250 rounds of 20 ms; sleeping lets the search threads progress, and idling
        // delivers their broadcasts.
        for (int i = 0; i < 250 && replies[0] < count; i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        // Fails if the count of replies differs from count.
        assertEquals(count, replies[0]);
    }

    @Test
    public void searchListsTheLampOnceAndATapOpensTheSplash() throws Exception {
        AppTestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies[0]++;
            }
        }, new IntentFilter("wifiServiceGetLampUDPInfo"));
        WifiDeviceListActivity activity = Robolectric.buildActivity(WifiDeviceListActivity.class).setup().get();
        // The startService call is only recorded, so the test builds and creates the service from
        // that intent itself.
        Intent started = shadowOf(AppTestSupport.app()).getNextStartedService();
        assertEquals(WifiService.class.getName(), started.getComponent().getClassName());
        // Kept in a field so tearDown can destroy it even if a later assertion fails.
        service = Robolectric.buildService(WifiService.class, started).create();
        awaitReplies(1);

        // the search button searches again: the same lamp is not listed twice
        activity.findViewById(R.id.btn_searchDev).performClick();
        // Runs the click's queued work before waiting for the second reply.
        AppTestSupport.idle();
        awaitReplies(2);
        // Gives the list time to apply the second reply before it is counted.
        AppTestSupport.idleFor(100);
        RecyclerView list = activity.findViewById(R.id.myList);
        // Still one row after two replies, so a lamp found again is not added twice.
        assertEquals(1, list.getAdapter().getItemCount());
        DeviceListAdapter.DeviceViewHolder row = (DeviceListAdapter.DeviceViewHolder) list.findViewHolderForAdapterPosition(0);
        // The row's name shows the lamp's mac.
        assertEquals(lamp.mac, row.nameView.getText().toString());
        assertEquals(IP, row.addressView.getText().toString());

        row.itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity2.class.getName(), next.getComponent().getClassName());
        // The splash receives the lamp's ip and its mac, under the address extra.
        assertEquals(IP, next.getStringExtra("ip"));
        assertEquals(lamp.mac, next.getStringExtra("address"));
        assertTrue(activity.isFinishing());
    }
}
