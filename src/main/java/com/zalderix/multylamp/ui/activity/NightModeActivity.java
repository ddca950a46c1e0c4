/*
 * Night-mode settings read by SplashActivity at the next launch: with nightMode_AutoSet on, the
 * hour decides (19:00 to 6:59 is night) and the nightMode switch only shows the last result;
 * with it off, the nightMode switch is the user's choice.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.util.PrefsUtils;

public class NightModeActivity extends BaseActivity {

    private Switch autoSwitch;
    private Switch nightSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_mode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.TitleNightMode));

        autoSwitch = (Switch) findViewById(R.id.switch_auto);
        nightSwitch = (Switch) findViewById(R.id.switch_night);
        // The switch states are set before the listeners are attached, so loading them writes
        // nothing back to the preferences.
        autoSwitch.setChecked(PrefsUtils.getBoolean(this, "nightMode_AutoSet"));
        nightSwitch.setChecked(PrefsUtils.getBoolean(this, "nightMode"));
        // With automatic mode on, the night switch cannot be changed here, since its value comes
        // from the hour.
        nightSwitch.setEnabled(!autoSwitch.isChecked());

        // Toggling automatic mode stores the flag and flips whether the night switch can be used;
        // e.g. turning it off lets the user set night mode by hand.
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every change, not when the screen closes.
                PrefsUtils.putBoolean(NightModeActivity.this, "nightMode_AutoSet", isChecked);
                nightSwitch.setEnabled(!isChecked);
            }
        });
        nightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored at once; nothing is sent to the lamps from this screen.
                PrefsUtils.putBoolean(NightModeActivity.this, "nightMode", isChecked);
            }
        });
    }
}
