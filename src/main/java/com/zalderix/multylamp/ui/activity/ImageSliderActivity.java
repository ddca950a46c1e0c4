/*
 * Colour cards: an ImageSlidePanel of ColorsView cards (from the layout) that can be flung aside
 * one by one. A touch on the top card gives its colour to every selected lamp (command 161),
 * which also ends any running mode and switches the lamp on, as on the colour page.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.ImageSlidePanel;

import java.util.List;

public class ImageSliderActivity extends BaseActivity implements ImageSlidePanel.ColorChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.TitleColorCards));

        ImageSlidePanel slidePanel = (ImageSlidePanel) findViewById(R.id.slide_panel);
        slidePanel.setOnGetColorListener(this);
        // The cards start hidden and come in one after another.
        slidePanel.playIntro();
    }

    @Override
    public void onColorChanged(int red, int green, int blue) {
        List<Lamp> lamps = LampManager.selectedLamps;
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            lamp.setR(red);
            lamp.setG(green);
            lamp.setB(blue);
            DataService.getInstance().send(this, lamp.getIp(), 161, lamp.getLampId(), red, green, blue);
            lamp.setModeId(0);
            lamp.setOn(true);
        }
    }
}
