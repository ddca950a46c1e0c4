/*
 * Keeps one BLE link to a lamp controller and runs a framed command channel over it. Callers reach
 * it through broadcasts sent with PERMISSION_LAMP_COMMAND: one sets the address and connects, and
 * others carry frames to sendData, which writes at most 18 bytes per write callback. The link
 * counts as connected once discovery finds both the write and the notify characteristic. Notified
 * bytes then fill receiveBuffer, where a reader thread woken through bufferLock cuts out frames,
 * checks them and updates LampManager. After a disconnect, a background task retries every six
 * seconds until the link is connected or closed.
 */
package com.zalderix.multylamp.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.BLEDeviceListActivity;
import com.zalderix.multylamp.util.BleUtils;
import com.zalderix.multylamp.util.ByteQueue;
import com.zalderix.multylamp.util.DebugLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLEService extends Service {

	private final static String TAG = BluetoothLEService.class.getSimpleName();

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Address the current bluetoothGatt was created for; connect reuses that client only while the
	 * requested address matches this one.
	 */
	private String deviceAddress;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Set by service discovery when the write UUID is found; sendData drops frames while it is
	 * still null.
	 */
	public BluetoothGattCharacteristic writeCharacteristic;

	/**
	 * Written by the GATT callback and by connect; the reconnect loop polls it to know when to
	 * stop. Only onServicesDiscovered sets STATE_CONNECTED, and the raw link coming up does not.
	 */
	public int connectionState = STATE_DISCONNECTED;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	public final static String ACTION_GATT_CONNECTED =
			"com.zalderix.multylamp.service.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED =
			"com.zalderix.multylamp.service.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED =
			"com.zalderix.multylamp.service.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE =
			"com.zalderix.multylamp.service.ACTION_DATA_AVAILABLE";
	/**
	 * Same UUID as the write characteristic, so broadcastCharacteristic sends that
	 * characteristic's value as a string rather than as a hex dump.
	 */
	public static final UUID SERVICE_UUID = BleUtils.writeCharacteristicUuid;

	//自定义action
	public final static String ACTION_LAMP_TYPE =
			"com.zalderix.multylamp.service.ACTION_LAMP_TYPE";
	public final static String ACTION_GET_SWITCH_STATE =
			"com.zalderix.multylamp.service.ACTION_GET_SWITCH_STATE";
	public final static String ACTION_GET_LIGHTNESS =
			"com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS";
	public final static String ACTION_GET_COLOR_TEM =
			"com.zalderix.multylamp.service.ACTION_GET_COLOR_TEM";
	public final static String ACTION_GET_MODE =
			"com.zalderix.multylamp.service.ACTION_GET_MODE";
	public final static String ACTION_GET_MODE_SPEED =
			"com.zalderix.multylamp.service.ACTION_GET_MODE_SPEED";
	public final static String ACTION_DATA_SEND =
			"com.zalderix.multylamp.service.ACTION_DATA_SEND";
	public final static String ACTION_CHANGE_BLE =
			"com.zalderix.lamp.services.ACTION_CHANGE_BLE";
	public final static String ACTION_GATT_CONNECT =
			"com.zalderix.lamp.services.ACTION_GATT_CONNECT";
	public final static String ACTION_GET_SYSTEM_STATE =
			"com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE";
	// Signature level, so only the app itself holds it: the services take commands only from broadcasts sent with it
	public final static String PERMISSION_LAMP_COMMAND =
			"com.zalderix.multylamp.permission.LAMP_COMMAND";

	//读取uuid的描述
	public final static String EXTRA_DATA =
			"com.zalderix.multylamp.service.EXTRA_DATA";

	/**
	 * Runs on readerThread for the life of the service. Holding the shared lock, it parses one
	 * frame whenever at least three bytes (two header bytes and the length) are queued, and
	 * otherwise waits for onCharacteristicChanged or onDestroy to notify it. Because readMessage
	 * runs inside this lock, its own wait calls are legal and let the callback thread add bytes in
	 * the meantime. An exception while parsing also leads to a wait rather than ending the thread.
	 */
	private class BufferReader implements Runnable {
		private Object lock; //同步锁

		public BufferReader(Object lock) {
			this.lock = lock;
		}

		@Override
		public void run() {
			// running is cleared only in onDestroy, which then notifies the lock so this loop can
			// see the change.
			while (running) {
				synchronized (lock) {
					try {
						System.out.println("buffer.size:" + receiveBuffer.size());
						if (receiveBuffer.size() >= 3) {
							readMessage();
						} else {
							lock.wait();
						}
					} catch (Exception e1) {

						try {
							Log.e("BlueToothTool", "no more data,waiting");
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}
	}

	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			// Only the link is up at this point; connectionState keeps its value until discovery
			// finds the lamp's characteristics.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				Log.i(TAG, "Attempting to start service");
				// Attempts to discover services after successful connection.
				bluetoothGatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = STATE_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastAction(ACTION_GATT_DISCONNECTED);
				bluetoothGatt.close();
				deviceAddress = null; // the closed client is not reused: the next connect makes a new one
				// Each disconnect queues one retry loop on the single-thread executor. The loop
				// calls connect with lampAddress, so after ACTION_CHANGE_BLE it reaches the new
				// lamp. It stops once discovery sets STATE_CONNECTED or close sets released.
				reconnectExecutor.execute(new Runnable() {
					@Override
					public void run() {
						while (connectionState != STATE_CONNECTED && !released) {
							connect(lampAddress);
							try {
								Thread.sleep(6000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
				List<BluetoothGattService> gattServices = getSupportedGattServices();
				BleUtils.logError("gattServices.length:" + gattServices.size());
				for (BluetoothGattService gattService : gattServices) {
					BleUtils.logError("gattServices.uuid:" + gattService.getUuid().toString());
					// Matches are counted per service, so the link is declared ready only when a
					// single service yields two hits, normally the write and the notify
					// characteristic.
					int gattCharacteristicConut = 0;
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					BleUtils.logError("gattCharacteristics.size:" + gattCharacteristics.size());
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						String uuid = gattCharacteristic.getUuid().toString();
						BleUtils.logError("gattCharacteristic.getUuid():" + uuid);
						if (uuid.equalsIgnoreCase(BleUtils.writeCharacteristicUuid.toString())) {
							BleUtils.logError("找到固定UUID的发送服务");
							writeCharacteristic = gattCharacteristic;
							gattCharacteristicConut++;
						} else if (uuid.equalsIgnoreCase(BleUtils.notifyCharacteristicUuid.toString())) {
							BleUtils.logError("找到固定UUID的接收服务");
							// Turns on notifications, including the descriptor write, so that
							// replies arrive in onCharacteristicChanged.
							enableNotification(gattCharacteristic, true);
							gattCharacteristicConut++;
						}
					}
					// Marks the link usable, lets sendData write at once, and asks for the system
					// state with command 228 (0xe4) and no payload. readMessage passes the 0xe4
					// reply to LampManager.handleLampStatus.
					if (gattCharacteristicConut >= 2) {
						connectionState = STATE_CONNECTED;
						broadcastAction(ACTION_GATT_CONNECTED);
						writeReady = true;
						DataService.getInstance().send(BluetoothLEService.this, "no use", 228, 0);
					}
				}
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
			if (characteristic.getValue() != null) {
				byte[] data = characteristic.getValue();
				System.out.println("收到数据：" + BleUtils.bytesToHex(data));
				DebugLog.log("收到数据：" + BleUtils.bytesToHex(data));
				// Bytes are queued first and the reader is woken afterwards. If the reader is
				// inside readMessage, this notify ends its wait for the rest of a frame.
				bufferBytes(characteristic.getValue());
				synchronized (bufferLock) {     //唤醒子线程
					bufferLock.notify();
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
			System.out.println("--------write success----- status:" + status);
			// Locks the same monitor as the synchronized sendData, so queueing and flushing never
			// interleave. The previous write has finished, so the next chunk of sendBuffer, up to
			// 18 bytes, goes out now if there is one.
			synchronized (BluetoothLEService.this) {
				writeReady = true;
				flushSendBuffer();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			System.out.println("rssi = " + rssi);
		}
	};

	public class LocalBinder extends Binder {

	}

	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Publishes a changed characteristic's value under EXTRA_DATA. The write-UUID characteristic
	 * is sent as a string from offset 0. Any other is sent as its bytes read as text followed by a
	 * hex dump; for example, bytes 41 42 give "AB\n41 42 ". A null or empty value leaves
	 * EXTRA_DATA unset.
	 */
	private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		if (SERVICE_UUID.equals(characteristic.getUuid())) {
			intent.putExtra(EXTRA_DATA, characteristic.getStringValue(0));
		} else {

			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {

				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data) {
					stringBuilder.append(String.format("%02X ", byteChar));
				}
				intent.putExtra(EXTRA_DATA, new String(data) + "\n" +
						stringBuilder.toString());
			}
		}
		sendBroadcast(intent);
	}

	/**
	 * Only these three actions are commands coming in; every other action the service uses is one
	 * it sends out.
	 */
	private static IntentFilter createIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_DATA_SEND);
		intentFilter.addAction(ACTION_GATT_CONNECT);
		intentFilter.addAction(ACTION_CHANGE_BLE);
		return intentFilter;
	}


	private final IBinder binder = new LocalBinder();

	/**
	 * Fetches the adapter on each call but keeps the manager once found. It returns false and
	 * shows a toast when either is unavailable; a null bluetoothAdapter then makes connect return
	 * false.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Toast.makeText(this, "bluetooth初始化失败", Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "不能获得bluetoothAdapter", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The connection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public boolean connect(final String address) {
		if (bluetoothAdapter == null || address == null) {
			Log.e("", "error! mBluetoothAdapter == null");
			return false;
		} else {
			Log.i("", "begin connect");
		}

		// Previously connected device.  Try to reconnect.
		if (deviceAddress != null && address.equals(deviceAddress)
				&& bluetoothGatt != null) {
			Log.i(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (bluetoothGatt.connect()) {
				connectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		} else {
			Log.i("", "begin create mBluetoothGatt for connection.");
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.e("device of null", "device of null");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		// Recording the address lets a later connect to the same lamp reuse this client.
		// STATE_CONNECTING only means a request is pending; returning true does not mean the lamp
		// has been reached.
		deviceAddress = address;
		connectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		// Setting released first ends any reconnect loop at its next check. When a client exists,
		// the adapter is nulled too, so later connect and enableNotification calls return early.
		released = true;
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
			bluetoothAdapter = null;
			Log.i("", "mBluetoothGatt closed");
		}
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (bluetoothGatt == null) return null;

		return bluetoothGatt.getServices();
	}

	//保存要接受的数据到队列
	private void bufferBytes(byte[] bs) {
		// Created on the first notified bytes; until then the reader only waits.
		if (receiveBuffer == null) {
			receiveBuffer = new ByteQueue();
		}

		for (int i = 0; i < bs.length; i++) {
			boolean offerOK = receiveBuffer.offer(bs[i]);//收到数据保存到队列
			// A byte the queue refuses is logged and lost.
			if (!offerOK) {
				Log.e("eee", "buffer is out of memory!!!!");
			}
		}
	}

	/**
	 * volatile because the reader thread polls it while onDestroy clears it from another thread.
	 */
	private volatile boolean running;
	private ByteQueue receiveBuffer; // 接收缓冲
	/**
	 * Monitor shared by the notifying GATT callback and by BufferReader and readMessage; created
	 * in onCreate.
	 */
	private Object bufferLock;
	private Thread readerThread;
	private boolean released;
	/**
	 * Largest chunk written in one writeCharacteristic call; longer frames go through sendBuffer
	 * in pieces of this size.
	 */
	private final int packetSize = 18;
	/**
	 * Address of the lamp named by the last connect or change broadcast. The reconnect loop uses
	 * it, and it serves as the lamp key for LampManager updates.
	 */
	private String lampAddress = "";

	/**
	 * A single thread, so retry loops queued by successive disconnects run one after another
	 * rather than at the same time.
	 */
	ExecutorService reconnectExecutor = Executors.newSingleThreadExecutor();

	public BluetoothLEService() {
		running = true;
	}

	/**
	 * A single thread keeps frames from ACTION_DATA_SEND in the order they arrived.
	 */
	ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
	/**
	 * False while a write is outstanding. sendData clears it before each write, and it is set
	 * again by onCharacteristicWrite or when the link becomes ready.
	 */
	private boolean writeReady = true;
	/**
	 * Bytes waiting to be written, with frames joined end to end, so a chunk may span the end of
	 * one frame and the start of the next.
	 */
	private ByteQueue sendBuffer = new ByteQueue();

	// synchronized with the write callback: a frame goes out only after those queued before it
	private synchronized void sendData(final byte[] cmd) {

		//处于不可发送状态时，数据存入发送队列
		if (!writeReady) {
			Log.i("", "处于不可发送状态，写入数据被存到缓存buffer：" + BleUtils.bytesToHex(cmd));
			for (int i = 0; i < cmd.length; i++) {
				sendBuffer.offer(cmd[i]);
			}
			//若包过大，也必须分包发送，剩余的存入sendBuffer,在onCharacteristicWrite回调中继续发送操作。
		} else if (cmd.length > packetSize) {
			Log.i("", "数据长度过大，写入数据被存到缓存buffer：" + BleUtils.bytesToHex(cmd));
			for (int i = 0; i < cmd.length; i++) {
				sendBuffer.offer(cmd[i]);
			}
			// Example: a 40-byte frame is queued and flushSendBuffer writes 18 bytes now. The next
			// two write callbacks write 18 bytes and then the last 4.
			flushSendBuffer();
		} else if (writeCharacteristic == null || bluetoothGatt == null) {
			// When no client or write characteristic exists, for example before discovery, the
			// frame is dropped rather than queued.
			BleUtils.logError("发送数据错误！mBluetoothGatt==null 或者 mNotifyCharacteristic==null");
		} else {
			// Cleared before the write, so calls arriving before onCharacteristicWrite are queued
			// instead of overlapping it.
			writeReady = false;
			writeCharacteristic.setValue(cmd);
			bluetoothGatt.writeCharacteristic(writeCharacteristic);
			BleUtils.logError("发送数据：" + BleUtils.bytesToHex(cmd));
			DebugLog.log("发送数据：" + BleUtils.bytesToHex(cmd));
		}
	}

	/**
	 * Called by BufferReader while it holds bufferLock and at least three bytes are queued. A
	 * frame is FE EF, a length, the command, the lamp id, length-3 payload bytes and a checksum;
	 * the length counts every byte after itself. On a header or length error it returns after
	 * consuming the bytes read so far, so parsing resumes from the next byte.
	 */
	private void readMessage() {
		BleUtils.logError("start read message");
		if ((byte) (receiveBuffer.poll() & 0xff) != (byte) 0xfe) {
			BleUtils.logError("包头1错误！！");
			return;
		}
		if ((byte) (receiveBuffer.poll() & 0xff) != (byte) 0xef) {
			BleUtils.logError("包头2错误！！");
			return;
		}
		int length = receiveBuffer.poll() & 0xff;
		Log.i("", "length:" + length);
		if (length < 3) {
			BleUtils.logError("length错误！！ length:" + length);
			return;
		}
		// Waits on bufferLock, which the caller holds, until the rest of the frame is queued. Each
		// notification rechecks the size, and onDestroy's notify with running false ends the wait.
		while (receiveBuffer.size() < length) {
			if (!running) {
				return;
			}
			try {
				Log.e("BlueToothTool", "no more data,waiting");
				bufferLock.wait();
				BleUtils.logError("continue read message");
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		Log.i("", "buffer.size is enough");
		int command = receiveBuffer.poll() & 0xff;
		Log.i("", "command:" + command);
		int lampId = receiveBuffer.poll() & 0xff;
		Log.i("", "lampId:" + lampId);
		byte[] buffer = new byte[length - 3];
		int totalBuffer = 0;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = receiveBuffer.poll();
			totalBuffer += buffer[i];
		}
		Log.i("", "buf:" + totalBuffer);
		int checksum = receiveBuffer.poll() & 0xff;
		Log.i("", "checksum:" + checksum);
		// The checksum is the low byte of (payload sum + command + lamp id) XOR 0xFF. Example: for
		// FE EF 04 C1 02 50 EC, 0x50 + 0xC1 + 0x02 = 0x113, XOR 0xFF gives 0x1EC, and the low byte
		// 0xEC matches. Payload bytes are summed as signed values, which leaves the low byte
		// unchanged.
		int checksum_should = ((totalBuffer + command + lampId) ^ 0xff) & 0xff;
		Log.i("", "checksum_should:" + checksum_should);
		if (checksum != checksum_should) {
			BleUtils.logError("校验错误！！ 应该为：" + Integer.toHexString(checksum_should));
			return;
		}
		Intent intent = new Intent();
		// Each reply command selects the broadcast action. Some commands also update lamp state in
		// LampManager, keyed by lampAddress and the frame's lamp id.
		switch (command) {
			case 0xc1:
				intent.setAction(ACTION_GET_LIGHTNESS);
				LampManager.updateLightness(lampAddress, lampId, buffer);
				break;
			case 0xc4:
				intent.setAction(ACTION_GET_MODE_SPEED);
				break;
			case 0xc7:
				intent.setAction(ACTION_GET_LIGHTNESS);
				LampManager.updateDualLightness(lampAddress, lampId, buffer);
				break;
			case 0xc3:
				intent.setAction(ACTION_GET_MODE);
				break;
			case 0xc2:
				intent.setAction(ACTION_GET_COLOR_TEM);
				break;
			case 0xa6:
				intent.setAction(ACTION_GET_SWITCH_STATE);
				Lamp lamp = LampManager.findLamp(lampId, lampAddress);
				if (lamp != null && buffer.length > 0) {
					// Payload byte 0x11 means on; any other value means off.
					lamp.setOn((buffer[0] & 0xff) == 0x11);
				}
				break;
			case 0x90:
				intent.setAction(ACTION_LAMP_TYPE);
				List<Lamp> lamps = LampManager.allLamps;
				if (buffer.length > 0) {
					for (int i = 0; i < lamps.size(); i++) {
						// The first payload byte becomes the type of every known lamp, not only of
						// the lamp with lampId.
						lamps.get(i).setType(buffer[0] & 0xff);
					}
				}
				break;
			case 0xe4:
				Log.i("", "GET_SYSTEM_STATE");
				intent.setAction(ACTION_GET_SYSTEM_STATE);
				LampManager.handleLampStatus("ip no use", lampAddress, lampId, buffer);
				break;
			default:
				break;
		}
		Log.i("", "afterSwitch");
		// Listeners get the payload alone under "data", without the header, command, id or
		// checksum.
		intent.putExtra("data", buffer);
		sendBroadcast(intent);

		String dataInfo = "";
		for (int i = 0; i < buffer.length; i++) {
			dataInfo = dataInfo + " " + Integer.toHexString(buffer[i] & 0xff);
		}
		BleUtils.logError("解析数据：" + "0x " + Integer.toHexString(command) + " "
				+ Integer.toHexString(lampId) + dataInfo + " " + Integer.toHexString(checksum));


	}

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_DATA_SEND.equals(action)) {//写数据
				final byte[] cmd = intent.getByteArrayExtra("cmd");
				sendExecutor.execute(new Runnable() {
					@Override
					public void run() {
						sendData(cmd);
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				});
			} else if (ACTION_GATT_CONNECT.equals(action)) {
				Log.i("", "receive connect action");
				lampAddress = intent.getStringExtra("address");
				connect(lampAddress);
			} else if (ACTION_CHANGE_BLE.equals(action)) {
				// Stores the new lamp's address and drops the current link; the disconnect
				// callback's retry loop then connects to that address.
				lampAddress = intent.getStringExtra("address");
				disconnect();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("", "Service onCreate");
		// The result is ignored. On failure bluetoothAdapter stays null and every connect returns
		// false.
		initialize();
		registerReceiver(commandReceiver, createIntentFilter(), PERMISSION_LAMP_COMMAND, null);
		bufferLock = new Object();
		// The reader thread starts with running already set to true by the constructor.
		readerThread = new Thread(new BufferReader(bufferLock));
		readerThread.start();
	}

	@Override
	public void onDestroy() {
		// Unregistered first, so no command arrives while the link is being torn down.
		unregisterReceiver(commandReceiver);
		close();
		if (BLEDeviceListActivity.bluetoothEnabledByApp) {
			if (bluetoothManager != null) { // close() has dropped bluetoothAdapter
				bluetoothManager.getAdapter().disable();
			}
		}
		super.onDestroy();

		Log.i(BluetoothLEService.class.getSimpleName(), "service is destroyed");
		LampManager.resetLamps(this);
		reconnectExecutor.shutdown();
		// Cleared and then notified under the lock, so a reader waiting in BufferReader or in
		// readMessage wakes, sees false and returns.
		running = false;
		synchronized (bufferLock) {
			bufferLock.notify();
		}
	}


	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void setWriteCharacteristic(BluetoothGattCharacteristic mWriteCharacteristic) {
		this.writeCharacteristic = mWriteCharacteristic;
	}

	/**
	 * 设置蓝牙数据通知
	 */
	public void enableNotification(BluetoothGattCharacteristic characteristic, boolean isEnable) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, isEnable);
		// Only the notify characteristic gets its client configuration descriptor written, which
		// is the step that makes the peripheral send notifications.
		if (BleUtils.notifyCharacteristicUuid.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
					.fromString(BleUtils.descriptorUuid));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Called from sendData for long frames and from onCharacteristicWrite, both under this
	 * service's monitor. It sends the whole buffer when it fits in 18 bytes and otherwise exactly
	 * the next 18; the write callback then continues with the rest.
	 */
	private void flushSendBuffer() {
		if (sendBuffer.size() > 0) {
			if (sendBuffer.size() <= packetSize) {
				sendData(sendBuffer.pollAll());
				//内容长度，大于当前传输包大小，取出部分发送，本次发送完毕后会回调OnCharacterWrite方法。
			} else {
				byte[] bys = new byte[packetSize];
				for (int i = 0; i < bys.length; i++) {
					try {
						bys[i] = sendBuffer.poll();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sendData(bys);
			}
		}
	}

}
