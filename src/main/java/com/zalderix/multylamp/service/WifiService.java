/*
 * Keeps a TCP link to each lamp found on Wi-Fi and turns the lamps' reply frames into LampManager
 * updates and app broadcasts. On start it loads the saved inner groups, starts a UDP search from
 * the phone's Wi-Fi address and registers a permission-guarded command receiver. Each lamp IP
 * reported by the search or a connect request gets, once, a ByteQueue, a lock object and two
 * threads. ApuReceiver connects to port 8080, retries while down and pushes bytes into the queue,
 * notifying the lock. ApuReader waits on that lock and parses frames. Outgoing commands go through
 * one shared single-thread executor. onDestroy clears running, closes the sockets and wakes every
 * reader so all threads end.
 */
package com.zalderix.multylamp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.zalderix.multylamp.util.BleUtils;
import com.zalderix.multylamp.util.ByteQueue;
import com.zalderix.multylamp.util.DebugLog;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.entity.InnerGroup;
import com.zalderix.multylamp.entity.Lamp;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiService extends Service implements UdpLampSearcher.LampInfoListener {

    /**
     * One flag for all lamps, written by whichever receiver thread last connected or dropped.
     */
    public static boolean connected = false;
    // shared by the main thread, the UDP search thread and each lamp's socket threads
    private Map<String, ByteQueue> lampBuffers = Collections.synchronizedMap(new HashMap<String, ByteQueue>());
    /**
     * Per-IP lock on which ApuReader waits and ApuReceiver notifies. Its presence also marks an IP
     * whose threads are already started.
     */
    private Map<String, Object> lockMap = Collections.synchronizedMap(new HashMap<String, Object>());
    private volatile boolean running = true;
    /**
     * Holds each lamp's current socket. ApuReceiver replaces it on each reconnect, and sendBytes
     * and onDestroy read it from here.
     */
    private Map<String, Socket> socketMap = Collections.synchronizedMap(new HashMap<String, Socket>());
    /**
     * Lamp IP to MAC, recorded once per IP and used with the device id to find the Lamp a frame
     * refers to.
     */
    private Map<String, String> macAddresses = Collections.synchronizedMap(new HashMap<String, String>());
    private UdpLampSearcher udpSearcher;
    private DbUtils dbManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.dbManager = DbInstance.getInstance().getDbUtils(this);
        try {
            // Saved groups replace LampManager.innerGroups only when at least one exists, so an
            // empty table keeps what LampManager already holds.
            List<InnerGroup> groups = dbManager.findAll(Selector.from(InnerGroup.class));
            if (groups != null && groups.size() > 0) {
                LampManager.innerGroups = groups;
                Log.i("", "get from db , groups.size:" + groups.size());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        this.startSearchFromWifi();
        // Passing the permission restricts the receiver to senders that hold
        // BluetoothLEService.PERMISSION_LAMP_COMMAND.
        this.registerReceiver(commandReceiver, createIntentFilter(), BluetoothLEService.PERMISSION_LAMP_COMMAND, null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("", "wifi service is destroyed");
        // Cleared before the sockets close, so the receiver threads see it when their blocked
        // reads throw and leave their loops.
        this.running = false;
        connected = false;
        unregisterReceiver(commandReceiver);
        for (Socket socket : socketMap.values()) {
            if (socket != null) {
                System.out.println("socket is preparing close");
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println("socket is closed");
            }
        }
        Log.i("WifiService", "locks.size:" + lockMap.size());
        // Readers may be parked in wait() inside ApuReader or parseFrame, and this notify lets
        // each one recheck running and exit.
        for (Object o : lockMap.values()) {
            synchronized (o) {
                o.notify();
            }
        }
        Log.i("WifiService", "iterator over");
        LampManager.resetLamps(WifiService.this);
    }

    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_DATA_SEND");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GROUP_SAVE");
        intentFilter.addAction("com.zalderix.multylamp.service.IP_INIT");
        intentFilter.addAction("com.zalderix.lamp.services.ACTION_GATT_CONNECT");
        return intentFilter;
    }


    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // cmd is written unchanged to every IP in "ips", each write queued on sendExecutor in
            // array order.
            if ("com.zalderix.multylamp.service.ACTION_DATA_SEND".equals(action)) {
                final byte[] cmd = intent.getByteArrayExtra("cmd");
                String[] ips = intent.getStringArrayExtra("ips");
                for (int i = 0; i < ips.length; i++) {
                    sendBytes(cmd, ips[i]);
                }
            } else if ("com.zalderix.multylamp.service.ACTION_GROUP_SAVE".equals(action)) {

            } else if ("com.zalderix.multylamp.service.IP_INIT".equals(action)) {
                startSearchFromWifi();
            } else if ("com.zalderix.lamp.services.ACTION_GATT_CONNECT".equals(action)) {
                String ip = intent.getStringExtra("ip");
                String mac = intent.getStringExtra("address");
                Log.i("", "getConnectAction--ip:" + ip + " mac:" + mac);
                // Like onLampInfo, this starts threads only for an unknown IP and keeps the first
                // MAC reported for it.
                if (socketMap.get(ip) == null) {
                    WifiService.this.addNewSocket(ip);
                }
                if (macAddresses.get(ip) == null) {
                    macAddresses.put(ip, mac);
                }
            }
        }
    };


    private String intToIp(int i) {


        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Runs on a receiver thread. Queues only the first count bytes read, so the unread tail of the
     * 30-byte array is ignored. An IP with no queue drops its bytes.
     */
    private synchronized void feedBytes(String ip, int count, byte[] bytes) {
        ByteQueue buffer = lampBuffers.get(ip);
        if (buffer != null) {
            for (int i = 0; i < count; i++) {
                buffer.offer(bytes[i]);
            }
        }
    }

    private class ApuReceiver implements Runnable {

        private String ip;
        /**
         * Read chunk: each read returns at most 30 bytes, and longer frames build up across reads
         * in the ByteQueue.
         */
        private byte[] buffer = new byte[30];

        public ApuReceiver(String ip) {
            this.ip = ip;
        }

        @Override
        public void run() {
            // Each pass is one connect attempt. It announces the lamp as disconnected first, so
            // every retry broadcasts ACTION_GATT_DISCONNECTED again.
            while (running) {
                sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_GATT_DISCONNECTED"));
                connected = false;
                Socket socket = null;
                try {
                    // Locking on the class makes socket creation and the connect of up to 1000 ms
                    // run one at a time across all lamps' receiver threads.
                    synchronized (ApuReceiver.class) {
                        Log.i("", "lock start");
                        socket = new Socket();
                        socketMap.put(ip, socket);
                        Log.i("", "lock end");
                        socket.connect(new InetSocketAddress(ip, 8080), 1000);
                        //与灯端建立连接TCP
                    }
                    Log.i("", "socket connect successful--ip:" + ip);
                } catch (Exception e) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                        }
                    }
                    // count is the failed-attempt counter and is not reset on success. The 1st
                    // failure logs nothing, the 2nd to 8th log a retry, and the 9th sends
                    // ACTION_GATT_CONNECT_TIME_OUT. Failures repeat this every 8 after that.
                    if (count == 8) {
                        BleUtils.log("ip:" + ip + " Couldn't connect socket after " + count + " times, continuing to retry silently");
                        sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_GATT_CONNECT_TIME_OUT"));
                        count = 0;
                    } else if (count > 0 && count < 8) {
                        BleUtils.log("ip:" + ip + " Couldn't connect socket; retrying after timeout.");
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e1) {
                    }
                    // Set to 1 after a timeout, so the next timeout needs 8 more failures rather
                    // than 9.
                    count++;
                    continue;
                }
                connected = true;
                sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_GATT_CONNECTED"));
                // Asks the lamp for its system state at once. Its command-228 reply reaches
                // LampManager.handleLampStatus through parseFrame.
                DataService.getInstance().send(WifiService.this, ip, 228, 0);
                //获取灯具数据
                try {
                    InputStream in = socket.getInputStream();
                    while (running) {
                        // Blocks until data arrives. Closing the socket in onDestroy makes this
                        // throw, which ends the thread once running is false.
                        int bytesRead = in.read(buffer);
                        BleUtils.log(ip + "收到数据：" + BleUtils.bytesToHex(buffer));
                        DebugLog.log("收到数据：" + BleUtils.bytesToHex(buffer));
                        // The lock is put in lockMap before this thread starts, so it is present
                        // here.
                        if (bytesRead > 0) {
                            feedBytes(ip, bytesRead, buffer);
                            //收到数据再加进byte存着
                            Object lock = lockMap.get(ip);
                            synchronized (lock) {
                                lock.notify();
                            }
                            //同步notify
                        } else {
                            // A read of -1 means the lamp closed the stream. The thrown exception
                            // leads to closing the socket and reconnecting.
                            BleUtils.log("count error !!! count = " + bytesRead + " now restart socket");
                            throw new RuntimeException("socket error");
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // Closing here frees the old socket before the outer loop makes a new one and
                    // replaces it in socketMap.
                    try {
                        socket.close();
                    } catch (IOException e2) {
                    }
                }
            }
            Log.i("", "APUReceiver thread is closed");
        }

        int count = 0;
    }

    private class ApuReader implements Runnable {

        private Object lock = null;
        private String ip;

        public ApuReader(String ip, Object lock) {
            this.lock = lock;
            this.ip = ip;
        }

        @Override
        public void run() {
            // Taken once, since addNewSocket puts the queue before starting this thread and never
            // replaces it.
            ByteQueue buffer = lampBuffers.get(ip);
            while (running) {
                synchronized (lock) {
                    try {
                        System.out.println("buffer.size:" + buffer.size());
                        // Three bytes cover the two header bytes and the length byte. parseFrame
                        // waits for the rest of the frame itself.
                        if (buffer.size() >= 3) {
                            parseFrame(ip, buffer, lock);
                        } else {
                            // wait() releases the lock until ApuReceiver has fed more bytes and
                            // called notify, or onDestroy wakes it.
                            lock.wait();
                        }
                    } catch (Exception e) {
                        try {
                            Log.e("BlueToothTool", "no more data,waiting");
                            lock.wait();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            Log.i("", "APUReader thread is closed");
        }
    }


    private void sendBytes(final byte[] data, final String ip) {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A missing or unconnected socket makes the write throw. The exception is only
                // logged, so the command is dropped.
                Socket socket = socketMap.get(ip);
                try {
                    socket.getOutputStream().write(data);
                    socket.getOutputStream().flush();
                    BleUtils.log(ip + "发送数据：" + BleUtils.bytesToHex(data));
                    DebugLog.log("发送数据：" + BleUtils.bytesToHex(data));
                } catch (Exception e) {
                    e.printStackTrace();
                    BleUtils.log(ip + " send error!!! ：" + BleUtils.bytesToHex(data));
                }
            }
        });
    }

    /**
     * One thread for all lamps, so writes run one at a time in the order they were queued.
     */
    ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    private void startSearchFromWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The phone's own Wi-Fi address is passed to UdpLampSearcher as the starting point of the
        // search.
        String ipString = intToIp(wifiManager.getConnectionInfo().getIpAddress());
        System.out.println("wifi ip:" + ipString);
        startUdpSearch(ipString);


    }

    // 帧格式：FE EF 长度 命令 设备号 数据 校验和
    private void parseFrame(String ip, ByteQueue buffer, Object lock) {

        BleUtils.log("start read message");
        // A wrong first byte is consumed and dropped. The reader then calls again, so the stream
        // resyncs one byte at a time until FE EF is found.
        int value1 = buffer.poll() & 0xff;
        if ((byte) value1 != -2) {
            BleUtils.log("包头1错误！！");
            return;
        }
        value1 = buffer.poll() & 0xff;
        if ((byte) value1 != -17) {
            BleUtils.log("包头2错误！！");
            return;
        }
        // The length counts command, device id, data and checksum, so the data is length - 3
        // bytes. One data byte gives a length of 4.
        int packetLength = buffer.poll() & 0xff;
        // Waiting here keeps the reader's lock, which ApuReceiver needs only briefly to notify. If
        // onDestroy clears running, the partial frame is abandoned.
        while (buffer.size() < packetLength) {
            if (!running) {
                return;
            }
            try {
                Log.e("BlueToothTool", "no more data,waiting");
                lock.wait();
                BleUtils.log("continue read message");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int command = buffer.poll() & 0xff;
        int deviceID = buffer.poll() & 0xff;
        int sum = 0;
        byte[] arg = new byte[packetLength - 3];
        for (int i = 0; i < arg.length; i++) {
            arg[i] = buffer.poll();
            sum += arg[i];
        }
        int check = buffer.poll() & 0xff;
        // The checksum is the low byte of command + device id + data, inverted. Signed data bytes
        // give the same low byte. Example: FE EF 04 A6 01 11 → 166+1+17 = 184 = 0xB8, and 0xB8 ^
        // 0xFF = 0x47, so 47 ends the frame.
        int cs = (command + deviceID + sum) ^ 0xff;
        cs = cs & 0xff;
        if (check != cs) {
            BleUtils.log("校验错误！！ 应该为：" + Integer.toHexString(cs));
            return;
        }
        // A frame that passes the checksum is always broadcast. For commands not in the switch the
        // intent has no action.
        Intent intent = new Intent();
        switch (command) {
            case 166:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_SWITCH_STATE");
                // The MAC recorded for this IP plus the frame's device id picks the lamp. A data
                // byte of 17 means on, the same value NotificationReceiver sends for on.
                Lamp lamp = LampManager.findLamp(deviceID, macAddresses.get(ip));
                if (lamp != null) {
                    lamp.setOn((arg[0] & 0xff) == 17);
                    Log.i("WifiService", "ip:" + ip + " isOn:" + lamp.isOn());
                }
                break;
            case 193:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
                LampManager.updateLightness(macAddresses.get(ip), deviceID, arg);
                break;
            case 194:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_COLOR_TEM");
                break;
            case 195:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_MODE");
                lamp = LampManager.findLamp(deviceID, macAddresses.get(ip));
                if (lamp != null) {
                    lamp.setModeId(arg[0] & 0xff);
                }

                break;
            case 196:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_MODE_SPEED");
                break;
            case 199:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
                LampManager.updateDualLightness(macAddresses.get(ip), deviceID, arg);
                break;
            case 228:
                Log.i("", "GET_SYSTEM_STATE");
                LampManager.handleLampStatus(ip, macAddresses.get(ip), deviceID, arg);
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
                break;
            case 144:
                intent.setAction("com.zalderix.multylamp.service.ACTION_LAMP_TYPE");
                lamp = LampManager.findLamp(deviceID, macAddresses.get(ip));
                if (lamp != null) {
                    lamp.setType(arg[0] & 0xff);
                }
                break;
            default:
                break;
        }
        // Receivers get the raw data bytes without header, length, command, device id or checksum.
        intent.putExtra("data", arg);
        sendBroadcast(intent);
        String dataInfo = "";
        for (int i = 0; i < arg.length; i++) {
            dataInfo += " " + Integer.toHexString(arg[i]&0xff);
        }
        BleUtils.log(ip + "解析数据：0x " + Integer.toHexString(packetLength) + " "
                + Integer.toHexString(command) + " "
                + Integer.toHexString(deviceID) + " "
                + dataInfo + " "
                + Integer.toHexString(check));
    }

    @Override
    public void onLampInfo(String info) {
        // The info string holds the IP and MAC joined by "xxx", so parts[0] is the address to
        // connect to.
        String[] parts = info.split("xxx");
        String ip = parts[0];
        String mac = parts[1];
        //udp广播
        if (AppConfig.defaultProduct == ConfigEntity.Product_Entity.Multi) {
            // Only the Multi product keeps its own TCP links. SingleLamp and Test instead pass the
            // address on by broadcast.
            if (socketMap.get(ip) == null) {
                addNewSocket(ip);
            }
            if (macAddresses.get(ip) == null) {
                macAddresses.put(ip, mac);
            }
        } else if (AppConfig.defaultProduct == ConfigEntity.Product_Entity.SingleLamp || AppConfig.defaultProduct == ConfigEntity.Product_Entity.Test) {
            Intent intent = new Intent("wifiServiceGetLampUDPInfo");
            intent.putExtra("ip", ip);
            intent.putExtra("mac", mac);
            sendBroadcast(intent);
        }

    }

    public void startUdpSearch(String ip) {
        udpSearcher = new UdpLampSearcher(ip);
        udpSearcher.setListener(this);
        udpSearcher.startDiscovery();

    }

    public synchronized void addNewSocket(String ip) {
        Log.i(WifiService.class.getName(), "addNewSocket ip:" + ip);
        // the search and the connect request can both report a lamp before its socket is in socketMap
        if (lockMap.containsKey(ip)) {
            return;
        }

        // The queue and lock go into their maps before either thread starts, because both threads
        // look them up by IP as soon as they run.
        ByteQueue buffer = new ByteQueue();
        lampBuffers.put(ip, buffer);
        Object lock = new Object();
        lockMap.put(ip, lock);
        new Thread(new ApuReader(ip, lock)).start();
        new Thread(new ApuReceiver(ip)).start();
    }
}
