/*
 * Runs WifiService over real loopback TCP sockets, with setUp making the device's Wi-Fi address
 * 127.0.0.1. The lamp side is either WifiLamp, a simulated lamp listening there, or a ServerSocket
 * the test drives by hand to write chosen frames. A connect broadcast, or in the Multi product the
 * service on its own, opens the socket. Status frames read from the socket land in
 * LampManager.scannedLamps, and commands from DataService go out through the service's
 * sendExecutor. The socket threads run on their own, so the tests poll with short sleeps rather
 * than relying on the main looper alone.
 */
package com.zalderix.multylamp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lamp.LampBank;
import lamp.WifiLamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    private static final String IP = "127.0.0.1";
    private WifiLamp lamp;
    private ServiceController<WifiService> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(IP));
        // Gives the shadow WifiManager a connection whose address is the loopback address the lamp
        // side listens on.
        shadowOf((WifiManager) AppTestSupport.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void tearDown() {
        // Either one may be null, because the hand-driven test builds no WifiLamp.
        if (controller != null) {
            controller.destroy();
        }
        if (lamp != null) {
            lamp.stop();
        }
    }

    private void startLampAndService() throws Exception {
        lamp = new WifiLamp(IP);
        // The lamp is listening before the service starts.
        lamp.start();
        controller = Robolectric.buildService(WifiService.class).create();
    }

    /** The connect request SplashActivity2 broadcasts for the lamp chosen in the Wi-Fi list. */
    private static void connect(String mac) {
        AppTestSupport.app().sendBroadcast(new Intent(BluetoothLEService.ACTION_GATT_CONNECT).putExtra("ip", IP).putExtra("address", mac));
        AppTestSupport.idle();
    }

    /** Lets the app's socket threads run (up to 5 s) until count lamps have reported. */
    private static void awaitScanned(int count) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s. The exact count is asserted afterwards, so an
        // extra lamp fails the test as well.
        for (int i = 0; i < 250 && LampManager.scannedLamps.size() < count; i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        assertEquals(count, LampManager.scannedLamps.size());
    }

    /** The lamps reported so far, as id:type:mac (all at IP). */
    private static List<String> scanned() {
        List<String> lamps = new ArrayList<>();
        for (Lamp lamp : LampManager.scannedLamps) {
            // Every lamp reported must carry IP, the one address both lamps share.
            assertEquals(IP, lamp.getIp());
            lamps.add(lamp.getLampId() + ":" + lamp.getType() + ":" + lamp.getMac());
        }
        return lamps;
    }

    @Test
    public void statusFramesOfBothLampsLandInLampManagerAndACommandReachesTheLamp() throws Exception {
        startLampAndService();
        // asked again while the first connection is still being made: the lamp gets one connection
        synchronized (Class.forName(WifiService.class.getName() + "$ApuReceiver")) {
            connect(lamp.mac);
            connect(lamp.mac);
        }
        awaitScanned(2);

        // The first thing the lamp records is command 228.
        assertTrue(lamp.bank.record.get(0).startsWith("cmd 228"));
        // One connection yields reports for two lamp ids, 1 with type 146 and 2 with type 145,
        // both under the lamp's MAC.
        assertEquals(Arrays.asList("1:146:" + lamp.mac, "2:145:" + lamp.mac), scanned());

        DataService.getInstance().send(AppTestSupport.app(), IP, 161, 2, 10, 20, 30);
        AppTestSupport.idle();
        for (int i = 0; i < 250 && lamp.bank.frames.size() < 2; i++) {
            Thread.sleep(20);
        }
        List<byte[]> sent = AppTestSupport.frames();
        // Frame 0 at the lamp came on connecting; frame 1 is the command just sent, byte for byte.
        assertArrayEquals(sent.get(sent.size() - 1), lamp.bank.frames.get(1));

        // another app's command does not reach the lamp
        AppTestSupport.otherApp().sendBroadcast(new Intent(BluetoothLEService.ACTION_DATA_SEND)
                .putExtra("cmd", sent.get(sent.size() - 1)).putExtra("ips", new String[]{IP}));
        AppTestSupport.idle();
        // Waiting for an empty task on sendExecutor, then 300 ms for any socket write to arrive,
        // gives a frame that got through time to reach the lamp before the count is checked.
        controller.get().sendExecutor.submit(() -> { }).get();
        Thread.sleep(300);
        assertEquals(2, lamp.bank.frames.size());
    }

    @Test
    public void framesWithABadHeaderOrChecksumAreDroppedAndLightnessRepliesApply() throws Exception {
        ServerSocket server = new ServerSocket();
        // Set before bind, so the port can be bound again while an earlier test's connection on it
        // is still closing.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(IP, WifiLamp.TCP_PORT));
        // accept gives up after 5 s with a SocketTimeoutException instead of hanging.
        server.setSoTimeout(5000);
        try {
            Lamp known = new Lamp();
            known.setLampId(6);
            known.setMac("AC:CF:23:00:00:09");
            // A known lamp with id 6 on this MAC, so the lightness frame below has a lamp to
            // update.
            LampManager.allLamps.add(known);
            controller = Robolectric.buildService(WifiService.class).create();
            connect("AC:CF:23:00:00:09");
            Socket socket = server.accept();
            byte[] badHeader = LampBank.frame(LampBank.STATUS, 3, 0x11, 200, 255, 255, 255, 0, 146, 1, 128, 0);
            // Byte 1 is the second header byte; zeroing it makes the header wrong.
            badHeader[1] = 0;
            byte[] badChecksum = LampBank.frame(LampBank.STATUS, 4, 0x11, 200, 255, 255, 255, 0, 146, 1, 128, 0);
            // Flips the low bit of the last byte, the checksum.
            badChecksum[badChecksum.length - 1] ^= 1;
            OutputStream out = socket.getOutputStream();
            out.write(badHeader);
            out.write(badChecksum);
            // A lightness report for the known lamp 6, which updates it and adds nothing to
            // scannedLamps.
            out.write(LampBank.frame(0xC1, 6, 60));
            out.write(LampBank.frame(LampBank.STATUS, 5, 0x11, 200, 255, 255, 255, 0, 145, 0, 128, 0));
            out.flush();
            awaitScanned(1);

            // Lamps 3 and 4 are dropped; lamp 5 is added with type 145 and the MAC given to
            // connect.
            assertEquals(Arrays.asList("5:145:AC:CF:23:00:00:09"), scanned());
            assertEquals(60, known.getLightness());
            socket.close();
        } finally {
            server.close();
        }
    }

    @Test
    public void multiProductConnectsToEachLampTheSearchFinds() throws Exception {
        // Multi makes the service find and connect to lamps itself, with no connect broadcast.
        AppConfig.defaultProduct = ConfigEntity.Product_Entity.Multi;
        final int[] listed = {0};
        // Counts every wifiServiceGetLampUDPInfo broadcast, since the search must connect without
        // sending one.
        AppTestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listed[0]++;
            }
        }, new IntentFilter("wifiServiceGetLampUDPInfo"));

        startLampAndService();
        awaitScanned(2);

        assertEquals(Arrays.asList("1:146:" + lamp.mac, "2:145:" + lamp.mac), scanned());
        assertEquals(0, listed[0]);
    }
}
