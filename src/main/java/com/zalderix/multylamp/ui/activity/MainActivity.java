/*
 * Main screen of the Multi product, opened by SplashActivity2: Home, Scenes and Settings, one at a
 * time, switched by the tabs at the bottom. Home and Scenes both place the one
 * RoomFragment.getInstance(), so the page shown is removed before the next one is added. Back goes
 * through ExitDialog, and the screen runs SaveDataService.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.ui.dialog.ExitDialog;
import com.zalderix.multylamp.ui.fragment.HomeFragment;
import com.zalderix.multylamp.ui.fragment.SceneFragment;
import com.zalderix.multylamp.ui.fragment.SettingFragment;

public class MainActivity extends BaseActivity {

    /**
     * Cleared by ExitDialog when the user exits the app; while it is false, the end of this
     * screen stops the app's services.
     */
    public static boolean restarting;

    private TabLayout tabLayout;

    private void showPage(int position) {
        Fragment page;
        if (position == 0) {
            page = new HomeFragment();
        } else if (position == 1) {
            page = new SceneFragment();
        } else {
            page = new SettingFragment();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment shown = fragmentManager.findFragmentById(R.id.main_content);
        if (shown != null) {
            // Done at once, so the old page has let go of RoomFragment before the new page adds
            // it.
            fragmentManager.beginTransaction().remove(shown).commitNow();
        }
        fragmentManager.beginTransaction().add(R.id.main_content, page).commit();
        getSupportActionBar().setTitle(tabLayout.getTabAt(position).getText());
    }

    /**
     * Builds the selected page anew, e.g. after HomeFragment saved a scene.
     */
    public void initViews() {
        showPage(tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pages are never restored by the fragment manager: a restored page would come back with
        // a RoomFragment of its own beside RoomFragment.getInstance(). initViews builds the page.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.TabHome));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.TabScenes));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.TabSettings));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        initViews();
    }

    @Override
    public void onBackPressed() {
        new ExitDialog(this).show();
    }

    /**
     * SplashActivity2 stops SaveDataService in its onDestroy, which runs only after this screen
     * has been created and resumed; a touch or key on this screen comes after that, so the service
     * is started here.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        startService(new Intent(this, SaveDataService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            stopService(new Intent(this, SaveDataService.class));
            if (!restarting) {
                stopAppServices();
            }
        }
    }
}
