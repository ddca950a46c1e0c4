package com.zalderix.multylamp.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log (logcat plus a log file in the app's files) and the app's folders: pictures, the
 * camera's temp folder and the app's own path.
 */
public class DebugLog {

    private static final String TAG = "DebugLog";
    /**
     * A log file grown beyond this is started over by init.
     */
    private static final long MAX_LOG_SIZE = 1024 * 1024;

    private static File logFile;

    /**
     * Set once by AppInitializer; until then lines go to logcat only.
     */
    static void setLogFile(File file) {
        logFile = file;
    }

    public static synchronized void init() {
        if (logFile != null && logFile.length() > MAX_LOG_SIZE) {
            logFile.delete();
        }
        log("---- log started");
    }

    public static synchronized void log(String msg) {
        Log.i(TAG, msg);
        if (logFile == null) {
            return;
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "log write failed", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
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
     * Copies src to dest; an existing dest is replaced only when overwrite is true.
     */
    public static boolean copyFile(File src, File dest, boolean overwrite) {
        if (!src.isFile()) {
            Log.w(TAG, "copyFile: no source " + src);
            return false;
        }
        if (dest.exists()) {
            if (!overwrite) {
                return false;
            }
            dest.delete();
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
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
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile failed: " + src + " -> " + dest, e);
            return false;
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
