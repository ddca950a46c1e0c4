/*
 * Help: the questions of HelpExpandableAdapter, each opening to its answer.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.adapter.HelpExpandableAdapter;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the lookups below, which search this layout.
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The toolbar becomes the action bar here, so getSupportActionBar on the next line returns
        // it; BaseActivity handles its up arrow, which closes the screen.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.TitleHelp));

        ExpandableListView helpList = (ExpandableListView) findViewById(R.id.expandableListView);
        // The adapter gets this screen as its context and supplies the questions and answers that
        // the list shows.
        helpList.setAdapter(new HelpExpandableAdapter(this));
    }
}
