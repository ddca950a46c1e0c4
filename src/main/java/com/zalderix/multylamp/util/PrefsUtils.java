/*
 * Reads and writes typed values in one private SharedPreferences file, which prefs opens afresh on
 * each call, so every getter and setter works on the same store by name.
 */
package com.zalderix.multylamp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one preferences file.
 */
public class PrefsUtils {

    private static final String PREFS_NAME = "multylamp_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * False when the key was never stored.
     */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit() writes the change before it returns, so a read made right after, from any place
        // in the app, sees the new value.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    /**
     * Null when the key was never stored.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void clearAll(Context context) {
        // Removes every key in this file, after which the getters fall back to their defaults:
        // false, the caller's defValue, or null.
        prefs(context).edit().clear().commit();
    }
}
