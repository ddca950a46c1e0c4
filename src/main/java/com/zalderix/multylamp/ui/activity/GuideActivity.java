/*
 * Launcher. On a fresh install (dbVersion not yet 107, the state in which SplashActivity resets
 * the database) it shows the four intro pages in a ViewPager; their skip and start buttons open
 * SplashActivity and close this screen. Any later launch goes straight on to SplashActivity.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.adapter.LampPagerAdapter;
import com.zalderix.multylamp.ui.fragment.firststart.FirstPageFragment;
import com.zalderix.multylamp.ui.fragment.firststart.ForthPageFragment;
import com.zalderix.multylamp.ui.fragment.firststart.SecondPageFragment;
import com.zalderix.multylamp.ui.fragment.firststart.ThirdPageFragment;
import com.zalderix.multylamp.util.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrefsUtils.getInt(this, "dbVersion", 0) == 107) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_guide);

        List<Fragment> pages = new ArrayList<>();
        pages.add(new FirstPageFragment());
        pages.add(new SecondPageFragment());
        pages.add(new ThirdPageFragment());
        pages.add(new ForthPageFragment());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            titles.add("");
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // All pages are kept: the second and third pages add to their slide lists each time their
        // view is built.
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setAdapter(new LampPagerAdapter(getSupportFragmentManager(), pages, titles));
    }
}
