/*
 * Shows the lamp now in use together with other lamps found by a Bluetooth LE scan, and switches
 * to another lamp when one is tapped. onResume asks for location permission, then either asks for
 * Bluetooth to be enabled or starts a ten-second countdown beside the scan. Tapping the current
 * lamp just closes the screen. Tapping another lamp restarts BluetoothLEService and, after a
 * delay, opens SplashActivity2 with the new address. The static previousDevice, set by
 * BLEDeviceListActivity and by each switch here, fills the first row and marks the current lamp.
 */
package com.zalderix.multylamp.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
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

public class BackToDeviceListActivity extends BaseActivity {
    /**
     * Set by BLEDeviceListActivity when a lamp is chosen, and here on a switch; read here to fill
     * the first row and to tell a new choice from the current lamp.
     */
    public static BluetoothDevice previousDevice;
    private Handler scanHandler;
    /**
     * A separate static list from the one in BLEDeviceListActivity; it is cleared whenever a new
     * adapter is built.
     */
    public static List<BluetoothDevice> foundDevices = new ArrayList<>();
    ListView deviceListView;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceAdapter deviceAdapter;
    private ProgressDialog progressDialog;
    /**
     * Shared by searchRunnable and the scan callback; the first newly listed device ends the
     * countdown.
     */
    private volatile boolean searching;
    /** The countdown thread started last; an older one ends at its next tick. */
    private volatile Thread searchThread;
    private int elapsedSeconds;


    private void initViews() {
        deviceListView = (ListView) findViewById(R.id.lv_bleList);
        deviceAdapter = new DeviceAdapter();
        // Added after the adapter is built, because the constructor clears the list. This puts the
        // current lamp, if one is known, in row 0, and the scan callback then skips it as already
        // present.
        if (previousDevice != null)
            deviceAdapter.addDevice(previousDevice);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                scanLeDevice(false);

                final BluetoothDevice device = deviceAdapter.getDevice(position);
                // Choosing the lamp already in use needs no reconnect, so that branch only closes
                // the screen.
                if (!device.equals(previousDevice)) {
                    previousDevice = device;
                    progressDialog.show();
                    final Intent intent = new Intent(BackToDeviceListActivity.this, BluetoothLEService.class);
                    // The service is stopped here and started again two seconds later, so it
                    // starts over for the new device.
                    stopService(intent);
                    Handler restartHandler = new Handler();
                    restartHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            startService(new Intent(BackToDeviceListActivity.this, BluetoothLEService.class));

                        }
                    }, 2000);
                    Handler splashHandler = new Handler();
                    // The splash screen opens at three seconds, one second after the service
                    // restart runs, and gets the new address.
                    splashHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(BackToDeviceListActivity.this, SplashActivity2.class);
                            intent.putExtra("address", device.getAddress());
                            startActivity(intent);
                            finish();

                        }
                    }, 3000);
                } else {
                    // Same lamp: return to the screen below without restarting anything.
                    finish();
                }
            }
        });
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int i, byte[] bytes) {
            // Lamp-named devices that are not yet listed are added on the UI thread, since the
            // callback may run elsewhere.
            if (LampManager.isLampName(device.getName()) && !deviceAdapter.containsDevice(device)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("", "device address:" + device.getAddress());
                            // Checked again here, since reports queued before this add passed the
                            // check in the callback too.
                            if (!deviceAdapter.containsDevice(device))
                                deviceAdapter.addDevice(device);
                            // Ends the countdown, so no timeout message follows a find; the
                            // ten-second stop queued by scanLeDevice still applies.
                            searching = false;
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
            // A timeout here only stops the scan; no not-found dialog is shown.
            scanLeDevice(false);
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
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Ten one-second ticks give a wait of about ten seconds before the scan is
                // stopped.
                if (elapsedSeconds >= 10 && searchThread == self) {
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
            // Empties the static list that earlier instances of this screen may have filled.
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
            // Relies on BluetoothDevice.equals, which is also how previousDevice in row 0 is
            // skipped.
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
                convertView = LayoutInflater.from(BackToDeviceListActivity.this).inflate(R.layout.item_list, null);
                holder = new ItemViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_devName);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_devAddress);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();

            }
            final BluetoothDevice device = foundDevices.get(position);
            String deviceName = "";
            // Uses the saved name for this address first, then the advertised name, and finally
            // unknownDevice when both are empty or null.
            String lastConnectedDeviceName = PrefsUtils.getString(BackToDeviceListActivity.this, device.getAddress());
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
        // When Bluetooth is off, this only stops scanning; onActivityResult restarts the scan
        // after the user enables Bluetooth.
        if (enable && bluetoothAdapter.isEnabled()) {
            // Each start queues a stop ten seconds later, which limits a single scan to ten
            // seconds; a stop queued by an earlier start is dropped first.
            scanHandler.removeCallbacksAndMessages(null);
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }, 10000);

            bluetoothAdapter.startLeScan(leScanCallback);
        } else {

            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    private void requestLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request code 20 has no handler in this class.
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
        // From API 23, a disabled GPS provider sends the user to location settings, and the result
        // (code 0) is not handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean bIsOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (bIsOpen) {
                Log.i("", "GPS 模块正常");
            } else {
                Toast.makeText(this, getString(R.string.AllowLocation), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1://REQUEST_ENABLE_BT request:
                // Enabling is not recorded here, so this screen never turns Bluetooth off on exit.
                if (resultCode == RESULT_OK) {//Bluetooth enabled successfully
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
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.DeviceList));

        final Intent intent = new Intent(this, BluetoothLEService.class);
        // Started before the support checks, so each failure path stops it again before finishing.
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
            initViews();
            checkLocationService();
            // Created without being shown; a tap on a different lamp shows it while the service
            // restarts.
            progressDialog = new ProgressDialog(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, 0, 0, "");
        item.setIcon(R.drawable.ic_refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away so that the dialog does not outlive the activity;
        // none exists when onCreate finished for want of a Bluetooth adapter.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                scanLeDevice(true);
                break;
            // The up arrow just closes the screen and leaves the current lamp unchanged.
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onPause() {
        super.onPause();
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
            // Each resume with Bluetooth on starts a new countdown thread, which ends any earlier
            // one.
            new Thread(searchRunnable).start();
        }
    }
}
