/*
 * Drives the music-volume page of the control screen under Robolectric by pressing its dial and
 * reading the music stream's volume back from the audio service. setUp resets the shared test
 * support before each test. The test then selects one lamp with music enabled, opens the control
 * screen, moves the pager to the last page, presses the dial at its top and then at its left, and
 * checks the volume after each press.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.activity.ControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicVolumeFragmentTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /**
     * Sends a down and then an up at the same point, so the dial gets a whole tap; each event goes
     * back to the pool MotionEvent.obtain draws from once it is dispatched.
     */
    private static void press(View dial, float x, float y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
            dial.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void dialSetsTheMediaVolumeAboveAThirdAndMutesAtTheLowEnd() {
        AppTestSupport.selectLamp(1, 146, "AA:01").setHasMusic(true);
        AudioManager audio = (AudioManager) AppTestSupport.app().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class,
                new Intent(AppTestSupport.app(), ControlActivity.class)).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // The music page is expected to be the pager's last page, so its index is the count less
        // one, and the assertion below fails if another page sits there.
        int last = adapter.getCount() - 1;
        assertTrue(adapter.getItem(last) instanceof MusicVolumeFragment);
        pager.setCurrentItem(last, false);
        // Idling lets the pager create and lay out the page, so the page's view exists and the
        // dial has a width when it is read.
        AppTestSupport.idle();
        View dial = adapter.getItem(last).getView().findViewById(R.id.doubleColorView);
        // The half width also serves as the y of the centre, so each press point is measured on a
        // square the size of the dial's width.
        float centre = dial.getWidth() / 2f;

        // the top is the dial's middle; the dial covers the volumes above a third of the maximum
        press(dial, centre, centre * 0.2f);
        // Integer division: for a maximum of 15, third is 5 and the expected volume is (15 - 5) /
        // 2 + 5 = 10, halfway from a third up to the maximum.
        int third = max / 3;
        assertEquals((max - third) / 2 + third, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the left, low on the dial, mutes
        press(dial, centre * 0.2f, centre);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
