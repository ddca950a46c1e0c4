/*
 * Checks, under Robolectric, that the about screen shows the expected version text in its
 * versionName view once the activity has gone through create, start and resume. Shared app state
 * is reset before the test, so earlier tests leave nothing behind.
 */
package com.zalderix.multylamp.ui.activity;

import android.widget.TextView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void showsTheManifestVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("version-1.0.5", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
    }
}
