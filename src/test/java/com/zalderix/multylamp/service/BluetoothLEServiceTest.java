/*
 * Runs BluetoothLEService under Robolectric against BleLamp, a simulated lamp behind a shadow GATT
 * link, and checks both directions. Outgoing frames start as DataService broadcasts, pass through
 * the service's sendExecutor and reach the lamp as characteristic writes. The Radio callback is
 * swapped in between the GATT link and the service's own callback; it records the size of each
 * write and can hold one completion back. Incoming notifications are fed straight to the service's
 * callback and checked as the broadcasts they turn into. Each test connects through the
 * ACTION_GATT_CONNECT broadcast first, because that is what creates the GATT client the tests
 * reach through the shadow device.
 */
package com.zalderix.multylamp.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.util.BleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lamp.BleLamp;
import lamp.LampBank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest {

    private static final String ADDRESS = "C8:FD:19:00:00:01";
    private ServiceController<BluetoothLEService> controller;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // Switched on before the service is created, so the service starts with Bluetooth already
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildService(BluetoothLEService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The connect request SplashActivity2 broadcasts. */
    private static void connect(String address) {
        AppTestSupport.app().sendBroadcast(new Intent(BluetoothLEService.ACTION_GATT_CONNECT).putExtra("address", address));
        // Runs the main looper so the registered receiver handles the broadcast before connect
        // returns.
        AppTestSupport.idle();
    }

    /** Waits until what was handed to the app's worker so far has run. */
    private static void drain(ExecutorService executor) throws Exception {
        // The result of an empty task is awaited; the five-second limit turns a stuck worker into
        // a TimeoutException rather than a hung test.
        executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    /**
     * Between the GATT link and the lamp: counts the bytes of each write, and can hold one write's completion back
     * (Robolectric's GATT completes a write at once; on a phone the completion comes later).
     */
    private static class Radio extends BluetoothGattCallback {
        /**
         * The service's own callback; connection changes and write completions are passed on to
         * it.
         */
        final BluetoothGattCallback lamp;
        /**
         * Value length of each write, in the order the writes were made.
         */
        final List<Integer> writes = new ArrayList<>();
        boolean hold;
        /**
         * Completion of the one write held back, which the test runs when it chooses.
         */
        Runnable held;

        Radio(BluetoothGattCallback lamp) {
            this.lamp = lamp;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            lamp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
            // Recorded when the write is made, before its completion is passed on or held.
            writes.add(c.getValue().length);
            Runnable done = () -> lamp.onCharacteristicWrite(gatt, c, status);
            if (hold) {
                // Reset so that only this write is held; later writes complete at once.
                hold = false;
                held = done;
            } else {
                done.run();
            }
        }
    }

    @Test
    public void framesReachTheLampInTurnAndLongOnesAreSplit() throws Exception {
        BleLamp lamp = new BleLamp("ELK_BLE-LAMP", ADDRESS);
        connect(ADDRESS);
        // Up to 250 rounds of 20 ms, about 5 s.
        for (int i = 0; i < 250 && lamp.bank.frames.isEmpty(); i++) { // the link is up once the status request is through
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        BluetoothLEService service = controller.get();

        BluetoothGatt gatt = shadowOf(lamp.device).getBluetoothGatts().get(0);
        // notifications are switched on at the lamp
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getServices().get(0)
                .getCharacteristic(BleUtils.notifyCharacteristicUuid).getDescriptor(UUID.fromString(BleUtils.descriptorUuid)).getValue());
        // Swapped in after the link is up, so the connection and the status request went through
        // the service's callback directly.
        Radio radio = new Radio(shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(radio);

        // a frame of 21 bytes on an idle link goes out at once, in two writes; the lamp answers the first late
        radio.hold = true;
        // Cmd 165, lamp 1 and 15 values give 2 header bytes, a length byte, cmd, id, 15 values and
        // a checksum, 21 bytes in all; the first write carries 18 of them.
        DataService.getInstance().send(AppTestSupport.app(), "no use", 165, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        AppTestSupport.idle();
        drain(service.sendExecutor);
        assertEquals(Arrays.asList(18), radio.writes);
        // frames sent meanwhile wait behind the rest of it
        DataService.getInstance().send(AppTestSupport.app(), "no use", 166, 1, 18);
        DataService.getInstance().send(AppTestSupport.app(), "no use", 163, 1, 17);
        AppTestSupport.idle();
        drain(service.sendExecutor);
        // Both 7-byte frames wait behind the held write, so the count is still one.
        assertEquals(1, radio.writes.size());

        // Releasing the held completion lets the rest go out together: the first frame's remaining
        // 3 bytes and the two 7-byte frames make a second write of 17.
        radio.held.run();
        assertEquals(Arrays.asList(18, 17), radio.writes);
        List<byte[]> sent = AppTestSupport.frames();
        // Four frames reached the lamp: the one it received on connecting, then the three sent
        // here. Index 0 of each list is therefore skipped in the comparison.
        assertEquals(4, lamp.bank.frames.size());
        for (int i = 1; i < 4; i++) {
            assertArrayEquals(sent.get(i), lamp.bank.frames.get(i));
        }

        // another app's command does not reach the lamp
        AppTestSupport.otherApp().sendBroadcast(new Intent(BluetoothLEService.ACTION_DATA_SEND).putExtra("cmd", sent.get(3)));
        AppTestSupport.idle();
        drain(service.sendExecutor);
        assertEquals(4, lamp.bank.frames.size());
    }

    /**
     * Delivers each frame to the given callback as a changed notify characteristic, in order and
     * on the calling thread, bypassing Radio.
     */
    private static void notify(BluetoothGattCallback app, BluetoothGatt gatt, byte[]... frames) {
        for (byte[] frame : frames) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BleUtils.notifyCharacteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(frame);
            app.onCharacteristicChanged(gatt, c);
        }
    }

    private static List<Integer> received(String action) {
        List<Integer> values = new ArrayList<>();
        for (Intent intent : shadowOf(AppTestSupport.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Only the first byte of each broadcast's data is kept, read unsigned so 200 and
                // 0x12 come back as written.
                values.add(intent.getByteArrayExtra("data")[0] & 0xff);
            }
        }
        return values;
    }

    @Test
    public void notificationsAreParsedAndBadFramesDropped() throws Exception {
        String address = "C8:FD:19:00:00:09";
        Lamp lamp = AppTestSupport.selectLamp(1, 146, address);
        connect(address);
        // the lamp's notifications, as the Bluetooth stack hands them to the service's GATT callback
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // the reconnect loop asks again while the lamp has not answered: the same GATT client tries again
        controller.get().connect(address);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        byte[] badChecksum = LampBank.frame(0xC1, 1, 20);
        // The frame is FE EF, length, cmd, id, value, checksum, so byte 6 is the checksum;
        // flipping its low bit makes it wrong.
        badChecksum[6] ^= 1;
        // Three of these frames must be dropped: a wrong second header byte (0xEE), a frame whose
        // length byte promises more than it holds, and the bad checksum. Their values 10 and 20
        // never show up below.
        notify(app, gatt,
                LampBank.frame(0xC1, 1, 200),
                new byte[]{(byte) 0xFE, (byte) 0xEE, 4, (byte) 0xC1, 1, 10, 0x33},
                new byte[]{(byte) 0xFE, (byte) 0xEF, 2, (byte) 0xC1, 1},
                badChecksum,
                LampBank.frame(0xA6, 1, 0x12),
                // reports of a lamp the app does not know yet
                LampBank.frame(0xC7, 2, 30),
                LampBank.frame(0xC1, 2, 40),
                LampBank.frame(0xA6, 2, 0x11),
                LampBank.frame(0x90, 1, 145),
                LampBank.frame(0xC1, 1, 50));
        // The frames may be handled after notify returns, so up to 5 s is allowed for the last
        // one, lightness 50, to land.
        for (int i = 0; i < 250 && lamp.getLightness() != 50; i++) {
            Thread.sleep(20);
        }
        AppTestSupport.idle();

        assertEquals(50, lamp.getLightness());
        // Both 0xC1 and 0xC7 reports become ACTION_GET_LIGHTNESS broadcasts, and lamp 2's reports
        // are broadcast even though the app has no Lamp for it; only lamp 1's values change the
        // selected lamp.
        assertEquals(Arrays.asList(200, 30, 40, 50), received(BluetoothLEService.ACTION_GET_LIGHTNESS));
        // 0x12 in lamp 1's 0xA6 report leaves it off, and the 0x90 report sets its type.
        assertFalse(lamp.isOn());
        assertEquals(Arrays.asList(0x12, 0x11), received(BluetoothLEService.ACTION_GET_SWITCH_STATE));
        assertEquals(145, lamp.getType());
        assertEquals(Arrays.asList(145), received(BluetoothLEService.ACTION_LAMP_TYPE));
    }
}
