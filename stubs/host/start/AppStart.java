// The start, playing the phone: under Robolectric it starts the app as a user does (MyApplication from the manifest,
// then the manifest's launcher screen) and keeps it going: the main looper runs, the services the app starts are
// created, the screens it starts are built and the finished ones destroyed. Each screen shown is printed with its
// visible texts (and those of its open dialogs) and saved as <start.out>/<Screen>.png. The phone's part is set in
// Robolectric: the BLE feature, Bluetooth on, location on, the permissions granted, the Wi-Fi address 127.0.0.1. The
// lamp is BleLamp (Bluetooth) or WifiLamp (WIFI; started in-process unless one already runs on this machine).
// It ends once the device list shows the lamp (Multi over Wi-Fi: the main screen); with -Dtap=true it taps the lamp
// (Multi over Bluetooth: then on the main screen too), waits for the control screen and presses its power item
// (menu 200), then shows the frame the lamp got.
//   mvn -B test -Dtest=AppStart [-Dprotocol=Bluetooth|WIFI] [-Dproduct=SingleLamp|Multi|Test] [-Dtap=true]
//       [-Dstart.out=target/start] [-Dstart.seconds=90]
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lamp.BleLamp;
import lamp.LampBank;
import lamp.WifiLamp;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    static final String BLE_NAME = "ELK_BLE-LAMP", BLE_ADDRESS = "C8:FD:19:00:00:01", PHONE_IP = "127.0.0.1";
    static final int POWER_ITEM = 200;

    /** A screen the app started, with where it stands in its life cycle. */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        boolean resumed = true, stopped, shown;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        Activity activity() {
            return controller.get();
        }

        String name() {
            return activity().getClass().getSimpleName();
        }
    }

    private Application app;
    private File out;
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private String seen = "", shown = "";
    private long seenSince;
    private final Map<String, String> pictures = new LinkedHashMap<>();

    @Test
    public void start() throws Exception {
        AppConfig.defaultProtocol = ConfigEntity.Protocol.valueOf(System.getProperty("protocol", AppConfig.defaultProtocol.name()));
        AppConfig.defaultProduct = ConfigEntity.Product_Entity.valueOf(System.getProperty("product", AppConfig.defaultProduct.name()));
        boolean tap = Boolean.getBoolean("tap");
        boolean multi = AppConfig.defaultProduct == ConfigEntity.Product_Entity.Multi;
        long deadline = System.currentTimeMillis() + Long.getLong("start.seconds", 90) * 1000;
        out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        app = RuntimeEnvironment.getApplication();
        log("protocol " + AppConfig.defaultProtocol + ", product " + AppConfig.defaultProduct + (tap ? ", tap on" : ""));
        phone();

        LampBank bank = null;
        WifiLamp wifiLamp = null;
        String lampText;
        if (AppConfig.defaultProtocol == ConfigEntity.Protocol.Bluetooth) {
            BleLamp bleLamp = new BleLamp(BLE_NAME, BLE_ADDRESS);
            bleLamp.startAdvertising();
            bank = bleLamp.bank;
            lampText = BLE_NAME;
        } else {
            wifiLamp = new WifiLamp(PHONE_IP);
            lampText = wifiLamp.mac;
            try {
                wifiLamp.start();
                bank = wifiLamp.bank;
            } catch (BindException e) {
                log("a Wi-Fi lamp already runs on this machine (" + e.getMessage() + "): using it");
                wifiLamp = null;
            }
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new AssertionError("the manifest has no launcher activity");
        }
        log("user taps the app icon: " + launch.getComponent().getClassName());
        open(launch);

        String skip = app.getString(app.getResources().getIdentifier("layout_skip", "string", app.getPackageName()));
        // where the lamp shows up: the device list, or with the Multi product over Wi-Fi the main screen's lamp list
        Class<?> mainScreen = Class.forName("com.zalderix.multylamp.ui.activity.MainActivity");
        Class<?> listScreen = AppConfig.defaultProtocol == ConfigEntity.Protocol.Bluetooth
                ? Class.forName("com.zalderix.multylamp.ui.activity.BLEDeviceListActivity")
                : multi ? mainScreen : Class.forName("com.zalderix.multylamp.ui.activity.WifiDeviceListActivity");
        String goal = listScreen.getSimpleName() + " showing " + (listScreen == mainScreen ? "the lamps" : lampText);
        boolean listed = false, tapped = false, controlled = false, powered = false;
        int mark = 0;
        long poweredAt = 0;
        try {
            while (true) {
                step();
                Screen top = top();
                boolean stable = watch(top);
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("not reached within the time: " + goal + "; showing " + (top == null ? "nothing" : top.name())
                            + ": " + texts(top));
                }
                if (top == null || !stable) {
                    continue;
                }
                View root = top.activity().getWindow().getDecorView();
                if (listScreen == mainScreen && !listed) {
                    lampText = shownLamp(root);
                }
                if (texts(top).contains(skip) && tap(root, skip)) {
                    log("user taps \"" + skip + "\"");
                } else if (!listed && top.activity().getClass() == listScreen && lampText != null && find(root, lampText) != null) {
                    listed = true;
                    log("reached: " + goal);
                    if (!tap) {
                        break;
                    }
                    goal = "the control screen";
                } else if (listed && !tapped && !dialogs(top.activity()).isEmpty()) {
                    Dialog dialog = dialogs(top.activity()).get(0);
                    View button = clickable(dialog.getWindow().getDecorView());
                    log("user " + (button != null ? "taps" : "closes") + " the dialog " + texts(dialog));
                    if (button != null) {
                        button.performClick();
                    } else {
                        dialog.dismiss();
                    }
                } else if (listed && !tapped) {
                    tapped = tap(root, lampText);
                    log("user taps the lamp \"" + lampText + "\"" + (tapped ? "" : ": no tappable row"));
                } else if (tapped && multi && listScreen != mainScreen && top.activity().getClass() == mainScreen) {
                    // Multi over Bluetooth: the lamp chosen in the device list is then tapped on the main screen
                    listScreen = mainScreen;
                    listed = tapped = false;
                    goal = mainScreen.getSimpleName() + " showing the lamps";
                } else if (tapped && top.activity().getClass() == AppConfig.controlActivityClass && !powered) {
                    if (!controlled) {
                        controlled = true;
                        log("reached: " + top.name());
                    }
                    Toolbar toolbar = find(root, Toolbar.class);
                    if (toolbar != null && toolbar.getMenu().findItem(POWER_ITEM) != null) {
                        mark = bank == null ? 0 : bank.record.size();
                        log("user taps the power item (menu " + POWER_ITEM + ")");
                        toolbar.getMenu().performIdentifierAction(POWER_ITEM, 0);
                        powered = true;
                        poweredAt = System.currentTimeMillis();
                    }
                } else if (powered && (bank == null || System.currentTimeMillis() - poweredAt > 3000 || got(bank, mark, "cmd 163"))) {
                    if (bank != null) {
                        List<String> lines = new ArrayList<>(bank.record.subList(mark, bank.record.size()));
                        log("the lamp got after the tap: " + lines);
                        show(top);
                        if (!got(bank, mark, "cmd 163")) {
                            throw new AssertionError("no power frame (163) reached the lamp");
                        }
                    }
                    break;
                }
            }
        } finally {
            log("screens saved: " + pictures);
            if (bank != null) {
                log("frames the lamp got: " + bank.record);
            }
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            if (wifiLamp != null) {
                wifiLamp.stop();
            }
        }
    }

    /** What the phone provides. */
    private void phone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowApplication shadowApp = shadowOf(app);
        // Every permission the manifest requests, plus the two Bluetooth ones, is granted before
        // the app starts; on a real phone Android asks the user at run time for dangerous
        // permissions, so no permission dialog ever appears here.
        shadowApp.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowApp.grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The phone's Wi-Fi address is fixed at loopback, so whatever the app derives from it,
        // such as the subnet it searches, points at this machine, where WifiLamp listens, and not
        // at a real network.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(PHONE_IP));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** Lets time pass (real time for the app's threads, the same on the main looper) and follows what the app started. */
    private void step() throws Exception {
        Thread.sleep(40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // A stopped service is destroyed at once here, whether or not something is still bound
            // to it; Android keeps a service that clients are bound to alive until they unbind.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                log("service stopped: " + intent.getComponent().getShortClassName());
                service.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            open(intent);
        }
        for (Screen screen : new ArrayList<>(screens)) {
            if (screen.activity().isFinishing()) {
                close(screen);
            }
        }
        Screen top = top();
        if (top != null && top.stopped) {
            // A screen uncovered when the one above it finishes is restarted and resumed only at
            // the end of a step, after the finished screen's pause, stop and destroy; on a real
            // phone the uncovered screen resumes before the finished one is stopped and destroyed.
            top.controller.restart().resume();
            top.stopped = false;
            top.resumed = true;
        }
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            log("service started: " + intent.getComponent().getShortClassName());
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void open(Intent intent) throws Exception {
        // An intent with no component class is only logged and dropped here, so the app's screen
        // stays on top; on a real phone Android resolves such an implicit intent to a matching
        // activity, such as a system settings or Bluetooth-enable screen, and throws
        // ActivityNotFoundException when none matches.
        if (intent.getComponent() == null) {
            log("the app asks the system for " + intent.getAction() + " (not provided)");
            return;
        }
        Screen previous = top();
        if (previous != null && !previous.shown) {
            show(previous);
        }
        if (previous != null && previous.resumed) {
            previous.controller.pause();
            previous.resumed = false;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        log("screen started: " + type.getSimpleName());
        screens.add(new Screen(Robolectric.buildActivity(type, intent).setup()));
        if (previous != null && !previous.activity().isFinishing()) {
            previous.controller.stop();
            previous.stopped = true;
        }
    }

    private void close(Screen screen) throws Exception {
        if (!screen.shown) {
            show(screen);
        }
        if (screen.resumed) {
            screen.controller.pause();
        }
        if (!screen.stopped) {
            screen.controller.stop();
        }
        screen.controller.destroy();
        screens.remove(screen);
        log("screen finished: " + screen.name());
    }

    private Screen top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** Prints and saves the screen once it has stayed the same for a while; true when it is shown and settled. */
    private boolean watch(Screen top) throws Exception {
        if (top == null) {
            return false;
        }
        String now = top.name() + ": " + texts(top);
        if (!now.equals(seen)) {
            seen = now;
            seenSince = System.currentTimeMillis();
            return false;
        }
        if (System.currentTimeMillis() - seenSince < 700) {
            return false;
        }
        if (!now.equals(shown)) {
            show(top);
        }
        return true;
    }

    private void show(Screen screen) throws Exception {
        shown = screen.name() + ": " + texts(screen);
        screen.shown = true;
        File png = new File(out, screen.name() + ".png");
        boolean saved = save(screen.activity(), png);
        if (saved) {
            pictures.put(screen.name(), png.getPath());
        }
        log("SCREEN " + shown + (saved ? "  -> " + png.getPath() : ""));
    }

    /** The visible texts of the screen and, after "dialog:", of its open dialogs. */
    private List<String> texts(Screen screen) {
        List<String> texts = new ArrayList<>();
        if (screen == null) {
            return texts;
        }
        collect(screen.activity().getWindow().getDecorView(), texts);
        for (Dialog dialog : dialogs(screen.activity())) {
            texts.add("dialog:");
            texts.addAll(texts(dialog));
        }
        return texts;
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The name of a lamp the app knows that the screen shows. */
    private static String shownLamp(View root) {
        for (Lamp lamp : new ArrayList<>(LampManager.allLamps)) {
            if (lamp.getName() != null && lamp.getName().length() > 0 && find(root, lamp.getName()) != null) {
                return lamp.getName();
            }
        }
        return null;
    }

    private static View clickable(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            String text = ((TextView) view).getText().toString().trim().replace('\n', ' ');
            if (text.length() > 0) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                open.add(dialog);
            }
        }
        return open;
    }

    /** Draws the screen, with its open dialogs centred over it, into a PNG. */
    private static boolean save(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<Dialog> dialogs = dialogs(activity);
        if (!dialogs.isEmpty()) {
            canvas.drawColor(0x80000000);
        }
        for (Dialog dialog : dialogs) {
            View view = dialog.getWindow().getDecorView();
            if (view.getWidth() > 0) {
                canvas.save();
                // Each dialog is drawn centred over the screen, whatever gravity or offset its
                // window sets, so a picture can place a dialog somewhere other than where Android
                // would put it.
                canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        FileOutputStream stream = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
        return true;
    }

    /** A tap on the visible text: on its list row, or on the nearest view that takes clicks. */
    private static boolean tap(View root, String text) {
        for (View view = find(root, text); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            if (view.hasOnClickListeners()) {
                return view.performClick();
            }
        }
        return false;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.getGlobalVisibleRect(new Rect())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean got(LampBank bank, int from, String prefix) {
        synchronized (bank.record) {
            for (int i = from; i < bank.record.size(); i++) {
                if (bank.record.get(i).startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void log(String msg) {
        System.out.println("[start] " + msg);
    }
}
