/*
 * About: the app's name and installed version.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.util.VersionUtils;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the toolbar and text views below are looked up in
        // it.
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // Installing the toolbar here makes getSupportActionBar below return it; BaseActivity
        // handles its up arrow, which closes the screen.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is read from the string resources, like the app name below.
        actionBar.setTitle(getString(R.string.TitleAbout));

        ((TextView) findViewById(R.id.appName)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.versionName)).setText("version-" + VersionUtils.getVersionName(this));
    }
}
