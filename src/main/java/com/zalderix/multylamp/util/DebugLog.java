package com.zalderix.multylamp.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Debug log (logcat) and the app's folders: pictures, the camera's temp folder and the app's own
 * path.
 */
public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void init() {
        log("---- log started");
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Deletes everything inside dir; dir itself stays.
     */
    public static void clearDir(File dir) {
        clearDir(dir, null);
    }

    /**
     * Deletes everything inside dir except the entry named keep.
     */
    public static void clearDir(File dir, String keep) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (keep != null && keep.equals(file.getName())) {
                continue;
            }
            delete(file);
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            clearDir(file, null);
        }
        if (!file.delete()) {
            Log.w(TAG, "could not delete " + file);
        }
    }

    /**
     * Copies src to dest, replacing it.
     */
    public static void copyFile(File src, File dest, boolean overwrite) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "copyFile failed: " + src + " -> " + dest, e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The folder of the pictures of rooms, scenes and modes; made again when a reset removed it.
     */
    public static String getStoragePath(Context context) {
        File dir = new File(context.getFilesDir(), "pictures");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The folder where the camera, the gallery pick and the crop step share temp.jpg.
     */
    public static String getTempPath(Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }

    public static String getAppPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
