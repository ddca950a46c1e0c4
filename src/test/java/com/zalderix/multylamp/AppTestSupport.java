package com.zalderix.multylamp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.flyco.dialog.b.b;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.BluetoothLEService;
import com.zalderix.multylamp.ui.activity.SceneEditActivity;
import com.zalderix.multylamp.ui.fragment.RoomFragment;
import com.zalderix.multylamp.util.PrefsUtils;
import com.zalderix.multylamp.util.VersionUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: puts the app's static state back to a fresh start and reads the command
 * frames the app broadcast to the lamp services.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** A fresh app: shipped configuration, no lamps, a database handle for this test's files. */
    public static void reset() {
        AppConfig.defaultProtocol = ConfigEntity.Protocol.Bluetooth;
        AppConfig.defaultProduct = ConfigEntity.Product_Entity.SingleLamp;
        LampManager.allLamps.clear();
        LampManager.scannedLamps.clear();
        LampManager.selectedLamps.clear();
        LampManager.innerGroups.clear();
        LampManager.groupControlling = false;
        LampManager.nightMode = false;
        DbInstance.release();
        ReflectionHelpers.setStaticField(RoomFragment.class, "instance", null);
        SceneEditActivity.editingScene = null;
    }

    /**
     * The Multi product over Wi-Fi after its first launch: the default rooms and scenes stored
     * and the one-time guides of the Home and Scenes pages already seen.
     */
    public static DbUtils multiProduct() throws DbException {
        reset();
        AppConfig.defaultProduct = ConfigEntity.Product_Entity.Multi;
        AppConfig.defaultProtocol = ConfigEntity.Protocol.WIFI;
        PrefsUtils.putString(app(), "OPERATION_SHOW", VersionUtils.getVersionName(app()));
        PrefsUtils.putString(app(), "OPERATION_SHOW2", VersionUtils.getVersionName(app()));
        DbUtils db = DbInstance.getInstance().getDbUtils(app());
        db.b(LampManager.createDefaultRooms(app()));
        db.b(LampManager.buildDefaultScenes(app()));
        return db;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by millis, delayed posts included. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks row item of the chooser dialog now shown (an action sheet or list dialog). */
    public static void chooseItem(int item) {
        ((b) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "itemListener")).a(null, null, item, 0);
        idle();
    }

    /** Types name into the name dialog now shown and confirms it. */
    public static void enterName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A connected lamp, on, at lightness 100, added to allLamps and to the selected lamps. */
    public static Lamp selectLamp(int lampId, int type, String mac) {
        Lamp lamp = new Lamp();
        lamp.setLampId(lampId);
        lamp.setType(type);
        lamp.setMac(mac);
        lamp.setIp("10.0.0." + lampId);
        lamp.setIntName(lampId);
        lamp.setName("lamp" + lampId);
        lamp.setConnected(true);
        lamp.setOn(true);
        lamp.setLightness(100);
        LampManager.allLamps.add(lamp);
        LampManager.selectedLamps.add(lamp);
        return lamp;
    }

    /** Every frame broadcast with ACTION_DATA_SEND so far, in order. */
    public static List<byte[]> frames() {
        List<byte[]> frames = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (BluetoothLEService.ACTION_DATA_SEND.equals(intent.getAction())) {
                frames.add(intent.getByteArrayExtra("cmd"));
            }
        }
        return frames;
    }

    /** The frames with command cmd, as unsigned values from the lamp id on: id, values... */
    public static List<List<Integer>> sent(int cmd) {
        List<List<Integer>> result = new ArrayList<>();
        for (byte[] frame : frames()) {
            if ((frame[3] & 0xff) == cmd) {
                List<Integer> values = new ArrayList<>();
                for (int i = 4; i < frame.length - 1; i++) {
                    values.add(frame[i] & 0xff);
                }
                result.add(values);
            }
        }
        return result;
    }

    /** The class names of the services the app has stopped so far. */
    public static List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        return stopped;
    }

    public static List<Integer> list(Integer... values) {
        return Arrays.asList(values);
    }

    /**
     * Hands the fragment's gallery request a missing file, then a file that is no picture, and
     * says whether the progress dialog its worker thread shows is closed again after each.
     */
    public static boolean unreadablePicksCloseTheProgress(android.support.v4.app.Fragment fragment, int requestCode) throws Exception {
        java.io.File text = new java.io.File(app().getCacheDir(), "note.txt");
        java.nio.file.Files.write(text.toPath(), "no picture".getBytes());
        for (java.io.File file : Arrays.asList(new java.io.File(app().getCacheDir(), "gone.png"), text)) {
            ShadowDialog.reset();
            fragment.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
            Dialog dialog = null;
            for (int i = 0; i < 250 && (dialog == null || dialog.isShowing()); i++) {
                Thread.sleep(20);
                idle();
                dialog = ShadowDialog.getLatestDialog();
            }
            if (dialog == null || dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** The context of another app installed beside this one. */
    public static android.content.Context otherApp() throws Exception {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "other.app";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = "other.app";
        shadowOf(app().getPackageManager()).installPackage(info);
        return app().createPackageContext("other.app", 0);
    }
}
