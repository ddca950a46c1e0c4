/*
 * Robolectric tests of the second guide page: once it is shown, its seven slide images must turn
 * visible one at a time on a fixed schedule, and a page shown again after the pager has moved away
 * must reach all seven. Each test pauses the Choreographer, builds GuideActivity, moves the main
 * looper's clock on with AppTestSupport.idleFor and counts the page's visible slides.
 */
package com.zalderix.multylamp.ui.fragment.firststart;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.activity.GuideActivity;
import com.zalderix.multylamp.ui.adapter.LampPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SecondPageFragmentTest {

    /**
     * The views visibleSlides counts; every id must exist in the page, or findViewById returns
     * null and the count throws.
     */
    private static final int[] SLIDES = {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4,
            R.id.imageView5, R.id.imageView6, R.id.imageView7};

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private static int visibleSlides(View page) {
        int visible = 0;
        for (int id : SLIDES) {
            if (page.findViewById(id).getVisibility() == View.VISIBLE) {
                visible++;
            }
        }
        return visible;
    }

    @Test
    public void slidesAppearOneAfterAnother() {
        // animation frames then run on the looper's clock instead of moving it on
        ShadowChoreographer.setPaused(true);
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        AppTestSupport.idleFor(50);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        View page = ((LampPagerAdapter) pager.getAdapter()).getItem(1).getView();
        // Before page 1 is selected, none of its slides show.
        assertEquals(0, visibleSlides(page));

        // false selects page 1 without a scroll animation, so the slide timers start at once.
        pager.setCurrentItem(1, false);
        // posted at 100, 600, 900 ... 2100 ms
        AppTestSupport.idleFor(100);
        assertEquals(1, visibleSlides(page));
        // 100 + 500 = 600 ms, when the second slide is due.
        AppTestSupport.idleFor(500);
        assertEquals(2, visibleSlides(page));
        // Each further 300 ms brings one more slide: 900, 1200, 1500, 1800 and 2100 ms give slides
        // 3 to 7.
        for (int shown = 3; shown <= 7; shown++) {
            AppTestSupport.idleFor(300);
            assertEquals(shown, visibleSlides(page));
        }
    }

    @Test
    public void aPageBuiltAgainShowsItsOwnSlidesFromTheFirst() {
        ShadowChoreographer.setPaused(true);
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        AppTestSupport.idleFor(50);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // a pager that keeps only the pages next to the one shown
        pager.setOffscreenPageLimit(1);
        // From page 3, with a limit of 1, the pager keeps only pages 2 to 4, so page 1 falls
        // outside that range before the pager returns to it.
        for (int page : new int[]{1, 2, 3, 2, 1}) {
            pager.setCurrentItem(page, false);
            AppTestSupport.idleFor(1000);
        }
        // With 1000 + 1100 = 2100 ms since page 1 was last selected, all seven slides are due on
        // the view getItem(1) now returns.
        AppTestSupport.idleFor(1100);
        assertEquals(7, visibleSlides(((LampPagerAdapter) pager.getAdapter()).getItem(1).getView()));
    }
}
