/*
 * Control screen for LampManager.selectedLamps: a ViewPager of the control pages that fit the
 * first selected lamp's type, with a tab per page. The pages add their own power item (id 200) to
 * the toolbar. Opened by SplashActivity2
 * (SingleLamp and Test products) it is the app's root screen: back goes through ExitDialog, the
 * up arrow leads to BackToDeviceListActivity with the Bluetooth protocol. Opened by HomeFragment
 * (Multi product) it only returns to the main screen, titled with the extra lampName. Either way
 * the screen runs SaveDataService, except on the music page.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.ui.adapter.LampPagerAdapter;
import com.zalderix.multylamp.ui.dialog.ExitDialog;
import com.zalderix.multylamp.ui.fragment.DoubleColorFragment;
import com.zalderix.multylamp.ui.fragment.ItemPicFragment;
import com.zalderix.multylamp.ui.fragment.ModeFragment;
import com.zalderix.multylamp.ui.fragment.MusicVolumeFragment;
import com.zalderix.multylamp.ui.fragment.RGBColorFragment;
import com.zalderix.multylamp.ui.fragment.SingleColorFragment2;
import com.zalderix.multylamp.ui.fragment.TimerFragment;

import java.util.ArrayList;
import java.util.List;

public class ControlActivity extends BaseActivity {

    /**
     * The screen now open. Switching lamps through BackToDeviceListActivity opens a new control
     * screen over the old one, which is then closed.
     */
    private static ControlActivity current;

    /**
     * False for the Multi product, where MainActivity is the root screen and this one only
     * returns to it.
     */
    private boolean rootScreen;

    private List<Fragment> pages = new ArrayList<>();

    private ViewPager viewPager;

    private void initViewPager(Bundle savedInstanceState) {
        Lamp lamp = LampManager.selectedLamps.get(0);
        int type = lamp.getType();
        // 144 single colour, 145 dual colour, 146 RGB, 147 RGB + white, 148 RGB + dual colour; any
        // other type is given the RGB pages.
        boolean rgb = type != 144 && type != 145;
        boolean single = type == 144 || type == 147;
        boolean dual = type == 145 || type == 148;

        List<String> titles = new ArrayList<>();
        if (rgb) {
            pages.add(new RGBColorFragment());
            titles.add(getString(R.string.PageColor));
        }
        if (single) {
            pages.add(new SingleColorFragment2());
            titles.add(getString(R.string.PageWhite));
        }
        if (dual) {
            pages.add(new DoubleColorFragment());
            titles.add(getString(R.string.PageDual));
        }
        if (rgb) {
            pages.add(new ModeFragment());
            titles.add(getString(R.string.PageMode));
            pages.add(new ItemPicFragment());
            titles.add(getString(R.string.PagePicture));
        }
        pages.add(new TimerFragment());
        titles.add(getString(R.string.PageTimer));
        if (lamp.isHasMusic()) {
            pages.add(new MusicVolumeFragment());
            titles.add(getString(R.string.PageMusic));
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        LampPagerAdapter adapter = new LampPagerAdapter(getSupportFragmentManager(), pages, titles);
        // The pages read their views in setUserVisibleHint, and the pager makes a page visible
        // before it adds a page it has not built yet. So every page is added here, before the
        // pager's first layout, and kept for the life of the screen; a restored screen gets its
        // pages back from the fragment manager.
        if (savedInstanceState == null) {
            adapter.startUpdate(viewPager);
            for (int i = 0; i < pages.size(); i++) {
                adapter.instantiateItem(viewPager, i);
            }
            adapter.finishUpdate(viewPager);
        }
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                runVolumeKeys();
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (current != null) {
            current.finish();
        }
        current = this;
        rootScreen = AppConfig.defaultProduct != ConfigEntity.Product_Entity.Multi;

        setContentView(R.layout.activity_control);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        String lampName = getIntent().getStringExtra("lampName");
        actionBar.setTitle(lampName != null ? lampName : getString(R.string.app_name));
        if (!rootScreen || AppConfig.defaultProtocol == ConfigEntity.Protocol.Bluetooth) {
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initViewPager(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && rootScreen) {
            // Change the lamp in use; choosing the same lamp there comes back here.
            startActivity(new Intent(this, BackToDeviceListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (rootScreen) {
            new ExitDialog(this).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * SplashActivity2 stops SaveDataService in its onDestroy, which runs only after this screen
     * has been created and resumed; a touch or key on this screen comes after that, so the service
     * is started here.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        runVolumeKeys();
    }

    /**
     * SaveDataService makes the volume keys step the lamps' lightness and holds the music volume
     * for that, so it is stopped while the music page, whose dial sets the music volume, is shown.
     * In both products it runs on the other pages.
     */
    private void runVolumeKeys() {
        Intent service = new Intent(this, SaveDataService.class);
        if (pages.get(viewPager.getCurrentItem()) instanceof MusicVolumeFragment) {
            stopService(service);
        } else {
            startService(service);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rootScreen && isFinishing()) {
            stopService(new Intent(this, SaveDataService.class));
            // Not when a new control screen for another lamp has taken this one's place.
            if (current == this) {
                stopAppServices();
            }
        }
        if (current == this) {
            current = null;
        }
    }
}
