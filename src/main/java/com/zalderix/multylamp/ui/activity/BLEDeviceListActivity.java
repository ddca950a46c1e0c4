/*
 * Scans for Bluetooth LE lamps, lists them, and passes the chosen one's address to
 * SplashActivity2. onCreate starts BluetoothLEService, checks BLE support and location, and shows
 * a progress dialog. onResume asks for location permission, then either asks for Bluetooth to be
 * enabled or starts a ten-second countdown thread beside the scan. The scan callback adds
 * lamp-named devices to a static list and clears the shared searching flag; if ten seconds pass
 * first, the timeout handler stops the scan and offers a retry dialog.
 */
package com.zalderix.multylamp.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.util.PrefsUtils;
import com.zalderix.multylamp.service.BluetoothLEService;

import java.util.ArrayList;
import java.util.List;

public class BLEDeviceListActivity extends BaseActivity {
    private Handler scanHandler;
    /**
     * Static, so it outlives the activity; the adapter constructor clears it, so each new adapter
     * starts from an empty list.
     */
    public static List<BluetoothDevice> foundDevices = new ArrayList<>();
    private ProgressDialog progressDialog;
    ListView deviceListView;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceAdapter deviceAdapter;
    private boolean scanning;
    /**
     * Seconds counted by searchRunnable; each run resets it to 0, and a count of 10 ends the wait.
     */
    private int elapsedSeconds;
    /**
     * Keeps the countdown thread looping; the scan callback clears it on the first lamp found, so
     * the thread ends before the timeout fires.
     */
    private volatile boolean searching;
    /**
     * The countdown thread started last; an older one, or any once the screen is destroyed, ends
     * at its next tick without a timeout.
     */
    private volatile Thread searchThread;
    /**
     * Cleared when the screen opens (kept over a rotation) and set only when the user accepts its
     * enable request; onDestroy then turns Bluetooth off again unless a lamp was chosen.
     */
    public static boolean bluetoothEnabledByApp = false;
    /**
     * Tells onDestroy that control passed to SplashActivity2, so the service and Bluetooth are
     * left running.
     */
    private boolean launchedSplash = false;
    /**
     * Built once and then reused, so repeated timeouts show the same dialog instead of stacking
     * new ones.
     */
    private AlertDialog notFoundDialog;


    private void initViews() {
        deviceListView = (ListView) findViewById(R.id.lv_bleList);
        deviceAdapter = new DeviceAdapter();
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // Stops the scan before leaving so that no more callbacks add rows while the
                // chosen device is read.
                scanLeDevice(false);
                final BluetoothDevice device = deviceAdapter.getDevice(position);
                // Stored so BackToDeviceListActivity can list this device first and tell it apart
                // from a new choice.
                BackToDeviceListActivity.previousDevice = device;
                Intent intent = new Intent(BLEDeviceListActivity.this, SplashActivity2.class);
                intent.putExtra("address", device.getAddress());
                startActivity(intent);
                finish();
                // Setting this after finish() still reaches onDestroy, because destruction runs
                // later on the main thread.
                launchedSplash = true;
            }
        });
    }

    private void showNotFoundDialog() {
        // Any failure to build or show the dialog is caught and ignored.
        try {
            if (notFoundDialog == null) {
                AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.dialog);
                b.setTitle(getString(R.string.NotFound))
                        .setMessage(getString(R.string.check2))
                        .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Retry restarts both the scan and the ten-second countdown, so
                                // another miss brings this dialog back.
                                scanLeDevice(true);
                                new Thread(searchRunnable).start();

                            }
                        })
                        .setNegativeButton(getString(R.string.QUITE), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                finish();

                            }
                        })
                        .setCancelable(false);
                notFoundDialog = b.create();
            }

            notFoundDialog.show();
        } catch (Exception e) {

        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int i, byte[] bytes) {
            // Only names that LampManager accepts are listed, and a device already in the list is
            // skipped because a scan reports the same device many times.
            if (LampManager.isLampName(device.getName()) && !deviceAdapter.containsDevice(device)) {
                // The list and the dialogs are changed on the UI thread, because the scan callback
                // may run on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("", "device address:" + device.getAddress());
                            // Checked again here, since reports queued before this add passed the
                            // check in the callback too.
                            if (!deviceAdapter.containsDevice(device))
                                deviceAdapter.addDevice(device);
                            // Clearing this ends the countdown on its next tick, so the not-found
                            // dialog does not appear once a lamp is listed.
                            searching = false;
                            progressDialog.dismiss();
                            if (notFoundDialog != null && notFoundDialog.isShowing()) {
                                notFoundDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }

                    }
                });

            }
        }
    };

    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reached only through searchRunnable after ten seconds with no lamp; it stops the
            // scan before offering a retry.
            scanLeDevice(false);
            try {
                showNotFoundDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            final Thread self = Thread.currentThread();
            searchThread = self;
            searching = true;
            elapsedSeconds = 0;
            while (searching && searchThread == self) {
                elapsedSeconds++;
                try {
                    // One tick per second. With nothing found, the tenth tick brings
                    // elapsedSeconds to 10 and sends the timeout message.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (elapsedSeconds >= 10 && searchThread == self) {
                    // The handler was created with the activity on the main thread, so this
                    // message moves the timeout work onto the UI thread.
                    timeoutHandler.sendEmptyMessage(1);
                    searching = false;
                }
            }
            Log.i("", "search device thread stopped");
        }
    };

    class ItemViewHolder {
        TextView nameView;
        TextView addressView;

    }

    class DeviceAdapter extends BaseAdapter {
        private ItemViewHolder holder;

        public DeviceAdapter() {
            // Empties the static list, which earlier instances of this screen may have filled.
            foundDevices.clear();
        }

        public BluetoothDevice getDevice(int position) {
            return foundDevices.get(position);
        }

        public void addDevice(BluetoothDevice device) {
            foundDevices.add(device);
            notifyDataSetChanged();
        }

        public boolean containsDevice(BluetoothDevice device) {
            // Uses BluetoothDevice.equals to spot a device that is already listed.
            return foundDevices.contains(device);
        }

        @Override
        public int getCount() {
            return foundDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return getDevice(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because rows are only ever appended.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // holder is a field that is reassigned on every call, so it always belongs to the
                // row being bound.
                convertView = LayoutInflater.from(BLEDeviceListActivity.this).inflate(R.layout.item_list, null);
                holder = new ItemViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_devName);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_devAddress);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();

            }
            final BluetoothDevice device = foundDevices.get(position);
            String deviceName = "";
            // A name saved in preferences under this address wins over the advertised name. If the
            // saved value is empty and the advertised name is null, the row shows unknownDevice.
            String lastConnectedDeviceName = PrefsUtils.getString(BLEDeviceListActivity.this, device.getAddress());
            if (lastConnectedDeviceName != null && !lastConnectedDeviceName.equals("")) {
                deviceName = lastConnectedDeviceName;
            } else {
                deviceName = device.getName();
            }
            if (deviceName != null && deviceName.length() > 0) {
                holder.nameView.setText(deviceName);
            } else {
                holder.nameView.setText(getString(R.string.unknownDevice));
            }
            holder.addressView.setText(device.getAddress());

            return convertView;
        }
    }

    private void scanLeDevice(final boolean enable) {
        // When Bluetooth is off, even a start request only stops scanning; onActivityResult starts
        // the scan once the user enables Bluetooth.
        if (enable && bluetoothAdapter.isEnabled()) {
            // Every start also queues a stop ten seconds later, so a single scan runs for at most
            // ten seconds; a stop queued by an earlier start is dropped first.
            scanHandler.removeCallbacksAndMessages(null);
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }, 10000);
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    private void requestLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request code 20 has no handler in this class, so the user's answer is not acted on
            // here.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    20);
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void checkLocationService() {
        Log.i("", "手机版本：" + Build.VERSION.SDK_INT);
        // The GPS provider is checked only from API 23; if it is off, the location settings screen
        // opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean bIsOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (bIsOpen) {
                Log.i("", "GPS 模块正常");
            } else {
                Toast.makeText(this, getString(R.string.AllowLocation), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 0 has no case in onActivityResult, so returning from settings
                // changes nothing here.
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 1 is the Bluetooth enable request sent from onResume.
            case 1://REQUEST_ENABLE_BT request:
                if (resultCode == RESULT_OK) {//Bluetooth enabled successfully
                    // Recording this lets onDestroy turn Bluetooth off again if the user leaves
                    // without choosing a lamp.
                    bluetoothEnabledByApp = true;
                    scanLeDevice(true);
                    new Thread(searchRunnable).start();
                } else if (resultCode == RESULT_CANCELED) {//User denied bluetooth open request
                    Toast.makeText(this, getString(R.string.ActionCanceled), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_list);
        if (savedInstanceState == null)
            bluetoothEnabledByApp = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.DeviceList));

        final Intent intent = new Intent(this, BluetoothLEService.class);
        // The service starts before the support checks, so each failure path stops it again before
        // finishing.
        startService(intent);
        scanHandler = new Handler();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            stopService(intent);
            finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.BLE_NotSupport), Toast.LENGTH_LONG).show();
            stopService(intent);
            finish();
        } else {
            // The dialog stays up until the scan callback dismisses it when the first lamp is
            // found.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this, R.style.dialog);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.searchingDevice));
                progressDialog.show();
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });
            }
            // Views and the location check are set up only when a Bluetooth adapter exists.
            initViews();
            checkLocationService();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 0 is the refresh button that onOptionsItemSelected handles.
        MenuItem item = menu.add(0, 0, 0, "");
        item.setIcon(R.drawable.ic_refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without choosing a lamp undoes what this screen started: the service and, if
        // this screen enabled it, Bluetooth.
        if (!launchedSplash) {
            if (bluetoothEnabledByApp) {
                bluetoothAdapter.disable();
            }
            stopService(new Intent(this, BluetoothLEService.class));
        }

        // Ends the countdown, so no timeout reaches the destroyed screen.
        searchThread = null;
        timeoutHandler.removeCallbacksAndMessages(null);

        // No dialog exists when onCreate finished for want of a Bluetooth adapter.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (notFoundDialog != null && notFoundDialog.isShowing()) {
            notFoundDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Refresh restarts only the scan and not the countdown, so it never leads to the
                // not-found dialog.
                scanLeDevice(true);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning whenever the screen leaves the foreground; onResume starts it again.
        scanLeDevice(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestLocationPermission();
        // If Bluetooth is off, this call only stops scanning, and the enable request below takes
        // over.
        scanLeDevice(true);
        if (!bluetoothAdapter.isEnabled()) {
            Intent openBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(openBTIntent, 1);
        } else {
            // Every resume with Bluetooth on starts a new countdown thread, which ends any earlier
            // one.
            new Thread(searchRunnable).start();
        }
    }
}
