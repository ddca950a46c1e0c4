// Stand-in for a Bluetooth LE lamp in Robolectric runs, built on Robolectric's public Bluetooth shadows. It advertises
// under a lamp name (LampManager.isLampName) to every LE scan the app starts (BluetoothAdapter.startLeScan); a GATT
// connection to it (device.connectGatt) comes up, offers one service with the write and notify characteristics of
// BleUtils, passes every write to a LampBank (which prints and keeps the frames and the lamp state) and sends the
// bank's replies back as notifications (onCharacteristicChanged), so BluetoothLEService connects, sends and parses
// for real. In a test: new BleLamp(...).startAdvertising(), bank.record / bank.frames.
package lamp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.zalderix.multylamp.util.BleUtils;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public class BleLamp {

    static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /** Bytes per notification (the default ATT payload). */
    static final int NOTIFY_SIZE = 20;

    public final String name, address;
    public final LampBank bank;
    public final BluetoothDevice device;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The lamp's side of the radio: connection events and notifications arrive from here, as from the Bluetooth stack. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor();

    private final Runnable advertise = new Runnable() {
        public void run() {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -50, scanRecord());
            }
            mainHandler.postDelayed(this, 1000);
        }
    };

    /** lamps: "id:type" as for LampBank; default one RGB lamp "1:146". */
    public BleLamp(String name, String address, String... lamps) {
        this.name = name;
        this.address = address;
        this.bank = new LampBank("BleLamp", lamps.length > 0 ? lamps : new String[]{"1:146"});
        // getRemoteDevice keeps one device per address, so the app's getRemoteDevice(address) finds this one
        this.device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            public void onNewGattConnection(BluetoothGatt gatt) {
                connect(gatt);
            }
        });
    }

    /** Reports the lamp to the app's LE scans once a second (on the main looper, where Android delivers them). */
    public void startAdvertising() {
        bank.log("advertising as " + name + " " + address);
        mainHandler.post(advertise);
    }

    /** Advertising data: flags, then the complete local name. */
    private byte[] scanRecord() {
        byte[] n = name.getBytes();
        byte[] record = new byte[5 + n.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        return record;
    }

    /** A new connectGatt: give it the lamp's service and report the connection once connectGatt has returned. */
    private void connect(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUtils.writeCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUtils.notifyCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUtils.descriptorUuid),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback(), notify));
        bank.log("GATT connection requested");
        radio.execute(new Runnable() {
            public void run() {
                pause(100);
                shadowGatt.notifyConnection(address);
            }
        });
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sits between the GATT shadow and the app's callback: takes the app's writes and answers with notifications. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            bank.log("connection state " + newState);
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            bank.log("services discovered");
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            final List<byte[]> replies = bank.feed(value, value.length);
            app.onCharacteristicWrite(gatt, characteristic, status);
            for (final byte[] reply : replies) {
                radio.execute(new Runnable() {
                    public void run() {
                        pause(20);
                        notifyApp(gatt, reply);
                    }
                });
            }
        }

        @SuppressWarnings("deprecation")
        private void notifyApp(BluetoothGatt gatt, byte[] frame) {
            for (int i = 0; i < frame.length; i += NOTIFY_SIZE) {
                notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + NOTIFY_SIZE)));
                app.onCharacteristicChanged(gatt, notify);
            }
        }
    }
}
