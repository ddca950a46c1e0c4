/*
 * Lists lamps found over Wi-Fi. onCreate starts WifiService and registers for its
 * wifiServiceGetLampUDPInfo broadcast; each such broadcast adds one DeviceInfo, built from the ip
 * and mac extras, to the adapter. The search button broadcasts IP_INIT to ask for a new search. A
 * one-second searching dialog shows on open and on each search, and onDestroy stops the services
 * unless adapter.itemClicked is set.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.DeviceInfo;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.ui.adapter.DeviceListAdapter;

public class WifiDeviceListActivity extends BaseActivity {

    private Button searchButton;
    private RecyclerView deviceList;
    private DeviceListAdapter adapter;
    private ProgressDialog progressDialog;


    private void initViews() {
        deviceList = (RecyclerView) findViewById(R.id.myList);
        searchButton = (Button) findViewById(R.id.btn_searchDev);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the request is sent here; results arrive later through deviceReceiver.
                Intent initIPIntent = new Intent("com.zalderix.multylamp.service.IP_INIT");
                sendBroadcast(initIPIntent, com.zalderix.multylamp.service.BluetoothLEService.PERMISSION_LAMP_COMMAND);
                showSearchingDialog();
            }
        });


    }


    /**
     * Runs on the main thread after onCreate returns, so adapter is already set even though
     * registration happens before the adapter is created.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("wifiServiceGetLampUDPInfo")){

                DeviceInfo device = new DeviceInfo();
                device.setIp(intent.getStringExtra("ip"));
                device.setAddress(intent.getStringExtra("mac"));
                Log.i("", "get Device: address-" + device.getAddress() + " ip-" + device.getIp());
                adapter.addDevice(device);

            }
        }
    };

    private IntentFilter createScanFilter() {

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("wifiServiceGetLampUDPInfo");
        return intentFilter;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifilist);

        initViews();

        registerReceiver(deviceReceiver, createScanFilter());

        Intent wifiServiceIntent = new Intent(this, WifiService.class);
        startService(wifiServiceIntent);

        deviceList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new DeviceListAdapter();

        deviceList.setAdapter(adapter);

        showSearchingDialog();
    }


    /**
     * The dialog is created once and reused. A call while it is showing neither shows it again nor
     * adds another timer, and each show is dismissed 1000 ms later.
     */
    private void showSearchingDialog(){

        if(progressDialog==null) {
            progressDialog = new ProgressDialog(this, R.style.dialog);

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.searchingDevice));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }

        if(!progressDialog.isShowing()) {
            progressDialog.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 1000);
        }
    }



    @Override

    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(deviceReceiver);


        // When adapter.itemClicked is false, both WifiService and SaveDataService are stopped;
        // when it is true they are left running.
        if(!adapter.itemClicked){
            Intent wifiServiceIntent = new Intent(this, WifiService.class);
            stopService(wifiServiceIntent);
            stopService(new Intent(this, SaveDataService.class));
        }

        // progressDialog is never null here, because onCreate always calls showSearchingDialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
