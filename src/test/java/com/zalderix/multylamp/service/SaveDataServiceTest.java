/*
 * Checks SaveDataService, which watches the music volume on its own thread, turns a step up into a
 * lightness command for the selected lamps and then puts the volume back. Also checks when
 * ControlActivity starts and stops the service.
 */
package com.zalderix.multylamp.service;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.ui.activity.ControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import static com.zalderix.multylamp.AppTestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveDataServiceTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // One selected lamp, id 1, is the target of every command checked here.
        AppTestSupport.selectLamp(1, 146, "AA:01");
    }

    @Test
    public void volumeUpRaisesTheSelectedLampsLightness() throws Exception {
        AudioManager audio = (AudioManager) AppTestSupport.app().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // the level the service keeps the volume at, so each key press is one step from it
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 2, 0);
        ServiceController<SaveDataService> service = Robolectric.buildService(SaveDataService.class).create();
        try {
            // One step above the kept level, as a volume-up key press would leave it.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
            // the service polls the volume every 200 ms on its own thread
            for (int i = 0; i < 100 && shadowOf(AppTestSupport.app()).getBroadcastIntents().isEmpty(); i++) {
                Thread.sleep(20);
            }
            // The step up gives lamp 1 lightness 110, ten above where it started, and the service
            // sets the volume back to max - 2.
            assertEquals(Arrays.asList(list(1, 110)), AppTestSupport.sent(162));
            assertEquals(max - 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        } finally {
            // Destroyed in finally, so the polling thread does not outlive a failed test.
            service.destroy();
        }
    }

    @Test
    public void theControlScreenStartsItOnTheFirstTouchAndStopsItOnTheMusicPage() {
        // The lamp is marked as a music lamp before the screen is built; the test treats the
        // pager's last page as the music page.
        LampManager.selectedLamps.get(0).setHasMusic(true);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // Clears services started while the activity was set up, so the next started service can
        // only come from the touch.
        shadowOf(AppTestSupport.app()).clearStartedServices();

        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        assertEquals(SaveDataService.class.getName(),
                shadowOf(AppTestSupport.app()).getNextStartedService().getComponent().getClassName());

        // the music page's dial owns the music volume: showing it stops the service, and a touch
        // there does not start it again
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Two stop requests are recorded, and no start follows the second touch.
        assertEquals(Arrays.asList(SaveDataService.class.getName(), SaveDataService.class.getName()),
                AppTestSupport.stoppedServices());
        assertNull(shadowOf(AppTestSupport.app()).getNextStartedService());
    }
}
