/*
 * Base of the app's screens. Each screen installs its own Toolbar with setSupportActionBar; a tap
 * on the toolbar's up arrow closes the screen unless the screen handles android.R.id.home itself.
 * The app's root screen stops the services that SplashActivity started when it ends.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zalderix.multylamp.service.BluetoothLEService;
import com.zalderix.multylamp.service.EarsetLisenService;
import com.zalderix.multylamp.service.WifiService;

public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The app's end: the lamp link and the headset services stop, so that the next start connects
     * the lamps anew.
     */
    protected void stopAppServices() {
        stopService(new Intent(this, BluetoothLEService.class));
        stopService(new Intent(this, WifiService.class));
        stopService(new Intent(this, EarsetLisenService.class));
    }
}
