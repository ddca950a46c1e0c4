/*
 * Builds lamp command frames and hands them to BluetoothLEService as ACTION_DATA_SEND broadcasts
 * that only holders of the permission receive. A single instance is kept, and deserialization
 * returns that same instance.
 */
package com.zalderix.multylamp.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;

/**
 * 数据交互类, 用于向服务发送命令.
 */
public class DataService implements Serializable {

	private DataService() {
	}

	public static DataService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		static final DataService INSTANCE = new DataService();
	}

	private Object readResolve() {
		return getInstance();
	}

	private static final long serialVersionUID = 1L;
	public static final String[] GROUP_NAMES = {"Group0","Group1","Group2","Group3","Group4","Group5"};


	// 发送命令, 通知服务
	public synchronized void send(Context con,String ip, int cmd, int group, int... values) {
		Intent intent = new Intent(BluetoothLEService.ACTION_DATA_SEND);
		// Frame layout: FE EF, values+3, cmd, group, the values, then the low byte of (cmd + group
		// + sum of values) XOR 0xFF. Example: cmd 228, group 0 and no values give FE EF 03 E4 00
		// 1B.
		byte frame[] = new byte[values.length + 6 ];
		frame[0] = (byte)0xfe;
		frame[1] = (byte)0xef;
		frame[2] = (byte)(values.length + 3);
		frame[3] = (byte)cmd;
		frame[4] = (byte)group;
		int total = 0;
		for(int i=0;i<values.length;i++){
			frame[5+i] = (byte)values[i];
			total += values[i];
		}
		frame[5+values.length] = (byte)(((cmd + group) + total) ^ 0xff);
		intent.putExtra("cmd", frame);
		intent.putExtra("ips", new String[]{ip});
		if(con!=null){
			con.sendBroadcast(intent, BluetoothLEService.PERMISSION_LAMP_COMMAND);
		}else{
			Log.e("","error!!! send() --context is null");
		}
	}

	/**
	 * Sends a frame built by the caller unchanged; no header or checksum is added.
	 */
	public synchronized void send(Context con, byte frame[] ,String ip) {
		Intent intent = new Intent(BluetoothLEService.ACTION_DATA_SEND);
		intent.putExtra("cmd", frame);
		intent.putExtra("ips", new String[]{ip});
		if(con!=null){
			con.sendBroadcast(intent, BluetoothLEService.PERMISSION_LAMP_COMMAND);
		}else{
			Log.e("","error!!! send() --context is null");
		}
	}

}
