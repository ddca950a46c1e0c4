package com.zalderix.multylamp.util;

import android.util.Log;

import java.util.UUID;

/**
 * GATT ids of the lamp's serial link, logging and hex output for the lamp links.
 */
public class BleUtils {

    private static final String TAG = "BleUtils";

    /**
     * Characteristic the app writes command frames to.
     */
    public static final UUID writeCharacteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic the lamp sends its reply frames on.
     */
    public static final UUID notifyCharacteristicUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    /**
     * Client characteristic configuration descriptor.
     */
    public static final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * For example {0xFE, 0xEF, 0x03} gives "FE EF 03".
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
