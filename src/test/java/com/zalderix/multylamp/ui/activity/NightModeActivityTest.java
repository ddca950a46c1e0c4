/*
 * Checks the night mode settings screen. With automatic mode on, the manual switch is off and
 * disabled, and turning automatic off enables it. The manual switch's state is stored in
 * preferences and read into LampManager.nightMode by the next SplashActivity launch.
 */
package com.zalderix.multylamp.ui.activity;

import android.widget.Switch;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NightModeActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // the state the first launch leaves behind
        PrefsUtils.putInt(AppTestSupport.app(), "dbVersion", 107);
        PrefsUtils.putBoolean(AppTestSupport.app(), "nightMode_AutoSet", true);
    }

    @Test
    public void manualNightModeIsAppliedAtTheNextLaunch() {
        NightModeActivity activity = Robolectric.buildActivity(NightModeActivity.class).setup().get();
        Switch auto = (Switch) activity.findViewById(R.id.switch_auto);
        Switch night = (Switch) activity.findViewById(R.id.switch_night);
        assertTrue(auto.isChecked());
        assertFalse(night.isChecked());
        assertFalse(night.isEnabled());

        // Turning automatic mode off must enable the manual switch.
        auto.performClick();
        assertTrue(night.isEnabled());
        night.performClick();
        assertFalse(PrefsUtils.getBoolean(activity, "nightMode_AutoSet"));
        assertTrue(PrefsUtils.getBoolean(activity, "nightMode"));
        // Building SplashActivity acts as the next launch, which reads the stored preferences into
        // the static flag.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(LampManager.nightMode);

        // A second click turns manual night mode off, and the following launch clears the flag.
        night.performClick();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(LampManager.nightMode);
    }
}
