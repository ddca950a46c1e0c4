/*
 * Runs at launch. When the saved dbVersion preference is not 107, it rebuilds the stored tables,
 * the default rooms and scenes, and the scene pictures while a progress dialog tracks the work;
 * otherwise it goes straight on. Both paths end in startNextScreen, which sets the night-mode
 * flag, loads lamps into LampManager and opens the screen for the configured protocol. Progress
 * and the hand-off travel as message codes through progressHandler: 0 creates the dialog, 1 to 99
 * set its bar, and 100 closes it and calls startNextScreen. So the reset path reaches the next
 * screen only through code 100.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.util.DebugLog;
import com.zalderix.multylamp.util.PrefsUtils;
import com.zalderix.multylamp.util.VersionUtils;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.DbManager;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.InnerGroup;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.service.BluetoothLEService;
import com.zalderix.multylamp.service.EarsetLisenService;
import com.zalderix.multylamp.service.WifiService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class SplashActivity extends Activity {


    /**
     * Runs on the main looper, so codes sent from resetDatabase and from its worker thread are
     * handled in the order they were sent. Code 0 is always sent first, which is why
     * progressDialog is set before any other code uses it. Codes below 0 or above 100 are ignored.
     */
    Handler progressHandler = new Handler(){
        ProgressDialog progressDialog;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0 ){
                progressDialog = new ProgressDialog(SplashActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置成长条
                progressDialog.setProgress(0);//设置初始值
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setTitle(getString(R.string.InitialLampsInYourHouse));
                progressDialog.show();
            }else if(msg.what > 0  && msg.what < 100  ){
                progressDialog.setProgress(msg.what);
            }else if(msg.what == 100 ){
                progressDialog.cancel();
                startNextScreen();
            }
        }
    };

    /**
     * Callers reach this directly when the database is current, or through code 100 after a reset.
     */
    private void startNextScreen() {

        DbUtils utils = DbInstance.getInstance().getDbUtils(this);

        // With auto night mode on, the current hour decides: hours 0 to 6 and 19 to 23 count as
        // night. So 18:30 (hour 18) gives false and 19:00 gives true, and the result goes both
        // into LampManager.nightMode and into the saved nightMode. With auto mode off, the last
        // saved nightMode is used as it is.
        if(PrefsUtils.getBoolean(this,"nightMode_AutoSet")){
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            if(hour<7 || hour >18) {
                LampManager.nightMode = true;
                PrefsUtils.putBoolean(this,"nightMode",true);
            }else {
                LampManager.nightMode = false;
                PrefsUtils.putBoolean(this,"nightMode",false);
            }
        }else {
            LampManager.nightMode = PrefsUtils.getBoolean(this,"nightMode");
        }


        try {
            // Only a non-null, non-empty result replaces LampManager.allLamps; an empty table
            // leaves whatever list it already held. A DbException is logged and the flow
            // continues.
            List<Lamp> storedLamps = utils.b(Selector.from(Lamp.class));
            if (storedLamps != null) {
                if (storedLamps.size() > 0) {
                    LampManager.allLamps = storedLamps;
                    Log.i("", "get from db , storedLamps.size:" + storedLamps.size());
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }


        // Runs after the read above, whether or not it found lamps.
        LampManager.loadLamps(this);

        // Exactly one branch runs for the configured protocol. With neither Bluetooth nor WIFI
        // configured, no screen is opened and this activity stays.
        if(AppConfig.defaultProtocol == ConfigEntity.Protocol.Bluetooth) {  // use bluetooth

            startService(new Intent(SplashActivity.this, BluetoothLEService.class));

            // The device list opens 100 ms after the service start request, and this activity
            // finishes only once the list has been started.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(SplashActivity.this, BLEDeviceListActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }, 100);


        }else if(AppConfig.defaultProtocol ==  ConfigEntity.Protocol.WIFI && AppConfig.defaultProduct ==  ConfigEntity.Product_Entity.Multi) {   // use wifi

            // Multi-lamp Wi-Fi goes through SplashActivity2, which waits for the service's state
            // broadcast; WifiService is started right after that activity.
            startActivity(new Intent(SplashActivity.this,SplashActivity2.class));
            startService(new Intent(getApplicationContext(), WifiService.class));
            finish();

        }else if(AppConfig.defaultProtocol ==  ConfigEntity.Protocol.WIFI) {   // use wifi


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(SplashActivity.this, WifiDeviceListActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }, 100);

        }

        // Started on every path, including the Bluetooth and Wi-Fi ones whose screen opens later.
        startService(new Intent(this, EarsetLisenService.class));

    }

    /**
     * Runs on the main thread from onCreate, so every code it sends waits in the queue until
     * onCreate returns; the dialog then appears and steps through the queued values 3 to 60. Each
     * step catches its own DbException and carries on, so one failing step stops neither the rest
     * nor the final code 100.
     */
    private void resetDatabase() {

        Log.i("", "start drop table");

        progressHandler.sendEmptyMessage(0);

        DbUtils utils = DbInstance.getInstance().getDbUtils(this);

        /** drop table **/
        try {
            utils.e(Lamp.class);
            Log.i("", "drop table lamp over");
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(3);

        try {
            utils.e(InnerGroup.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(6);


        try {
            utils.e(ImageSelfDefine007.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(9);

        try {
            utils.e(JColor.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(12);

        /** create table **/
        try {
            utils.c(InnerGroup.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(15);

        try {
            utils.c(Lamp.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(18);


        try {
            utils.c(ImageSelfDefine007.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(21);


        try {
            utils.c(JColor.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(24);


        // These three DbManager calls share one catch, so a failure in the first skips the other
        // two.
        try {
            DbManager.getBitmapUtils(getApplicationContext()).c();
            DbManager.getBitmapUtils(getApplicationContext()).a();
            DbManager.getBitmapUtils(getApplicationContext()).b();
        }catch (Exception e) {
            e.printStackTrace();
        }


        progressHandler.sendEmptyMessage(30);

        // clearAll must come before the two puts, or it would wipe dbVersion and the reset would
        // run on every launch. Storing 107 is what lets onCreate skip this method next time.
        PrefsUtils.clearAll(this);
        PrefsUtils.putInt(this,"dbVersion",107);
        PrefsUtils.putBoolean(this, "nightMode_AutoSet",true);

        progressHandler.sendEmptyMessage(33);
        try {
            utils.e(Room.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(36);
        try {
            utils.c(Room.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(40);
        // The default rooms and scenes are built only after their own table steps above.
        List<Room> rooms = LampManager.createDefaultRooms(this);

        try {
            utils.b(rooms);
        } catch (DbException e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(50);




        try {
            utils.e(Scene.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(53);
        try {
            utils.c(Scene.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(56);


        List<Scene> scenes = LampManager.buildDefaultScenes(this);
        try {
            utils.b(scenes);
            Log.i("", "save scenes success!!!  scenes.size:" + scenes.size());
        } catch (DbException e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(60);

        // File work runs on a worker thread, which reports progress back through progressHandler;
        // startNextScreen still runs on the main thread via code 100.
        new Thread(new Runnable() {
            @Override
            public void run() {

                DebugLog.clearDir(getFilesDir());
                DebugLog.clearDir(getExternalFilesDir(null));
                DebugLog.clearDir(getCacheDir(),"shaders_cache");
                DebugLog.clearDir(getExternalCacheDir(),"shaders_cache");

                // Each entry's index becomes its file name suffix, defaultScene0 to
                // defaultScene23, so reordering or inserting entries changes which picture each
                // name holds.
                int[] sceneResourceArray = new int[]{
                        R.drawable.scene_read, R.drawable.scene_cofee, R.drawable.scene_romantic,
                        R.drawable.scene_sky, R.drawable.scene_dinner, R.drawable.scene_sleep,
                        R.drawable.scene_rgb, R.drawable.scene_group,R.drawable.pic_room_sitting,R.drawable.pic_room_bed,R.drawable.pic_room_reading,R.drawable.roo_add,
                        R.drawable.scene_read_big,  R.drawable.scene_cofee_big, R.drawable.scene_romantic_big,
                        R.drawable.scene_sky_big, R.drawable.scene_dynamic_big, R.drawable.scene_group_big,
                        R.drawable.seek_rgb,R.drawable.pic_room_eating,R.drawable.pic_room_kitchen,R.drawable.pic_room_wash,R.drawable.room_pool,R.drawable.scene_group,
                };

                for (int i = 0; i < sceneResourceArray.length; i++) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),sceneResourceArray[i]);

                    try {
                        // A failed write is logged and skipped; the loop still sends its progress
                        // code and goes on to the next picture.
                        FileOutputStream fos = new FileOutputStream(DebugLog.getStoragePath(SplashActivity.this) + "/defaultScene" + i);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        Log.i("", "scene pic 已经保存");

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Sends 60 to 83 for the 24 entries. The array must stay below 40 entries,
                    // because index 40 would send 100 and start the next screen while pictures are
                    // still being written.
                    progressHandler.sendEmptyMessage(60+i);
                }

                // Sent only after every picture has been tried.
                progressHandler.sendEmptyMessage(100);
            }
        }).start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        String versionName = VersionUtils.getVersionName(this);
        ((TextView) findViewById(R.id.versionName)).setText("version-" + versionName);

        // Called before the branch, ahead of the DebugLog directory calls in resetDatabase.
        DebugLog.init();

        // A missing dbVersion reads as 0, so a fresh install also takes the reset path.
        if(PrefsUtils.getInt(this, "dbVersion",0) != 107) {
           resetDatabase();
        }else{
            startNextScreen();
        }


    }



}
