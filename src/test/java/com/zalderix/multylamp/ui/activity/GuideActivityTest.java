/*
 * Tests the first-start guide. On a fresh install it shows four pages through LampPagerAdapter,
 * and both the skip text on page one and the start button on page four open SplashActivity and
 * finish the guide. Once dbVersion is stored, the guide opens the splash at once. State is reset
 * before each test.
 */
package com.zalderix.multylamp.ui.activity;

import android.support.v4.view.ViewPager;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.adapter.LampPagerAdapter;
import com.zalderix.multylamp.ui.fragment.firststart.FirstPageFragment;
import com.zalderix.multylamp.ui.fragment.firststart.ForthPageFragment;
import com.zalderix.multylamp.ui.fragment.firststart.SecondPageFragment;
import com.zalderix.multylamp.ui.fragment.firststart.ThirdPageFragment;
import com.zalderix.multylamp.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /**
     * Requires both that the splash is the next started screen and that the guide finishes.
     */
    private static void assertOpensSplash(GuideActivity activity) {
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static LampPagerAdapter pages(GuideActivity activity) {
        return (LampPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
    }

    @Test
    public void freshInstallShowsTheFourPagesWhoseSkipAndStartOpenTheSplash() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        LampPagerAdapter pages = pages(activity);
        assertEquals(4, pages.getCount());
        // getItem must return the fragments already shown, since their views are clicked below.
        assertTrue(pages.getItem(0) instanceof FirstPageFragment);
        assertTrue(pages.getItem(1) instanceof SecondPageFragment);
        assertTrue(pages.getItem(2) instanceof ThirdPageFragment);
        assertTrue(pages.getItem(3) instanceof ForthPageFragment);

        pages.getItem(0).getView().findViewById(R.id.textView).performClick();
        assertOpensSplash(activity);

        // A second fresh guide is built, as the first has already finished.
        GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
        pages(again).getItem(3).getView().findViewById(R.id.btnStart).performClick();
        assertOpensSplash(again);
    }

    @Test
    public void afterTheFirstSetUpItGoesStraightToTheSplash() {
        // With dbVersion stored, the guide is expected to skip its pages and go straight to the
        // splash.
        PrefsUtils.putInt(AppTestSupport.app(), "dbVersion", 107);

        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();

        assertOpensSplash(activity);
    }
}
