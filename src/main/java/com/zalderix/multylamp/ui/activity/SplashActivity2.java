/*
 * Waits for a lamp connection before opening the control screen. onCreate registers for the
 * service's state broadcast. When an address extra is given, it also broadcasts a GATT connect
 * request carrying that address and ip, 200 ms later on a worker thread. The state broadcast then
 * gathers the connected lamps into LampManager.selectedLamps and opens the next screen, setting
 * launched. If nothing arrives within 30 seconds a failure dialog is shown, and onDestroy uses
 * launched to decide whether to stop the connection services.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.flyco.a.a_2;
import com.flyco.dialog.d.b_2;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.BluetoothLEService;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.service.WifiService;

import java.util.List;

public class SplashActivity2 extends Activity {

    /** Runs the delayed steps below; onDestroy drops those still pending. */
    private final Handler handler = new Handler();

    /**
     * For the first state broadcast, 100 ms later on the main thread, this rebuilds the selected
     * lamps and opens the next screen; a device with several lamps reports each of them.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (launched) return;

                    collectConnectedLamps();

                    openMainOrDevice();

                }
            }, 100);

        }

    };
    /**
     * Set only once the next screen has been started; the 30-second check and onDestroy both read
     * it.
     */
    private boolean launched;

    private void openMainOrDevice() {
        Intent intent;

        // Test and SingleLamp products open AppConfig.controlActivityClass with selectedLamps
        // rebuilt; any other product opens MainActivity.
        if (AppConfig.defaultProduct == ConfigEntity.Product_Entity.Test
                || AppConfig.defaultProduct == ConfigEntity.Product_Entity.SingleLamp) {

            intent = new Intent(SplashActivity2.this, AppConfig.controlActivityClass);

            // Scanned lamps, each given its own intName, are appended before the rebuild so that
            // the connected ones among them end up in selectedLamps.
            for (Lamp lamp : LampManager.scannedLamps)
                lamp.setIntName(LampManager.nextLampId());
            if (LampManager.scannedLamps.size() != 0)
                LampManager.allLamps.addAll(LampManager.scannedLamps);

            collectConnectedLamps();

        } else {
            intent = new Intent(SplashActivity2.this, MainActivity.class);
        }

        startActivity(intent);
        // Set before finish, so the onDestroy that follows sees it and leaves the services
        // running.
        launched = true;
        finish();

    }


    private static IntentFilter createStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
        return intentFilter;
    }

    /**
     * Both dialog callbacks dismiss and finish. Since launched is still false, onDestroy then
     * stops the connection services.
     */
    private void showConnectFailDialog() {
        com.flyco.a.a.a inAnim = new com.flyco.a.a.a();

        final b_2 dialog = new b_2(this);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        try {
            dialog.a("Kindness Alert")
                    .b("There is something wrong with your device or you chose a wrong device.Please try again.")
                    .a("", "OK")
                    .a(inAnim)
                    .b((a_2) null)
                    .show();
        } catch (Exception e) {
        }


        dialog.a(new com.flyco.dialog.b.a() {
            @Override
            public void a() {
                dialog.dismiss();
                SplashActivity2.this.finish();
            }
        }, new com.flyco.dialog.b.a() {
            @Override
            public void a() {
                dialog.dismiss();
                SplashActivity2.this.finish();
            }
        });
    }

    private void collectConnectedLamps() {


        // Cleared first so repeated calls do not add the same lamp twice; the receiver runs this
        // twice for Test and SingleLamp products.
        LampManager.selectedLamps.clear();

        List<Lamp> lamps = LampManager.allLamps;

        for (int i = 0; i < lamps.size(); i++) {
            if (lamps.get(i).isConnected()) {
                Log.i("", "controllingLamps add:" + i);
                LampManager.selectedLamps.add(lamps.get(i));
            }
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        registerReceiver(stateReceiver, createStateFilter());

        final String address = getIntent().getStringExtra("address");
        final String ip = getIntent().getStringExtra("ip");

        // Without a non-empty address no connect request is sent. Only a state broadcast from
        // elsewhere, or the 30-second dialog, then moves things on.
        if (address != null && !address.equals(""))
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent("com.zalderix.lamp.services.ACTION_GATT_CONNECT");
                    intent.putExtra("address", address);
                    intent.putExtra("ip", ip);

                    sendBroadcast(intent, BluetoothLEService.PERMISSION_LAMP_COMMAND);
                }
            }).start();


        // Fires once after 30 seconds; if the next screen has opened by then, nothing happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!launched) {
                    showConnectFailDialog();
                }
            }
        }, 30000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(stateReceiver);
        handler.removeCallbacksAndMessages(null);

        // Only when no screen was opened: the service for the configured protocol is stopped.
        // Bluetooth is switched off only if BLEDeviceListActivity recorded that the app turned it
        // on.
        if (!launched) {
            if (AppConfig.defaultProtocol == ConfigEntity.Protocol.Bluetooth) {
                if (BLEDeviceListActivity.bluetoothEnabledByApp) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = bluetoothManager.getAdapter();
                    adapter.disable();
                }

                Intent stopServiceIntent = new Intent(SplashActivity2.this, BluetoothLEService.class);
                stopService(stopServiceIntent);
            } else if (AppConfig.defaultProtocol == ConfigEntity.Protocol.WIFI) {
                Intent stopIntent = new Intent(SplashActivity2.this, WifiService.class);
                stopService(stopIntent);
            }
        }


        // Stopped on every exit, launched or not.
        stopService(new Intent(this, SaveDataService.class));

    }
}
