/*
 * Tests the control screen, run with Robolectric's native graphics mode. One test checks how menu
 * item 200 toggles the selected lamps; the other checks how the pager's pages follow the lamp
 * type. open() passes an optional lampName extra, which is used as the action bar title, and idles
 * before returning. Frames sent to lamps are read back through AppTestSupport.sent(163) and
 * compared against AppTestSupport.list values.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.fragment.DoubleColorFragment;
import com.zalderix.multylamp.ui.fragment.ItemPicFragment;
import com.zalderix.multylamp.ui.fragment.ModeFragment;
import com.zalderix.multylamp.ui.fragment.MusicVolumeFragment;
import com.zalderix.multylamp.ui.fragment.RGBColorFragment;
import com.zalderix.multylamp.ui.fragment.SingleColorFragment2;
import com.zalderix.multylamp.ui.fragment.TimerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    private static ControlActivity open(String lampName) {
        // With a null lampName, the title is expected to be the app name, as the second test
        // checks.
        Intent intent = new Intent(AppTestSupport.app(), ControlActivity.class).putExtra("lampName", lampName);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    /**
     * Only the class of each adapter item is kept, so the list gives the page order for
     * comparison.
     */
    private static List<Class<?>> pages(ControlActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        List<Class<?>> pages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            pages.add(adapter.getItem(i).getClass());
        }
        return pages;
    }

    @Test
    public void powerItemOfTheShownPageTogglesEverySelectedLamp() {
        Lamp first = AppTestSupport.selectLamp(1, 146, "AA:01");
        Lamp second = AppTestSupport.selectLamp(2, 146, "AA:02");
        // The lamps start in mixed states, first on and second off, so that a toggle following
        // each lamp's own state would fail the check below.
        second.setOn(false);
        ControlActivity activity = open("Desk");
        assertEquals("Desk", activity.getSupportActionBar().getTitle().toString());

        // every lamp takes the opposite of the first lamp's state
        shadowOf(activity).clickMenuItem(200);
        // One frame per lamp, in selection order, each from list with the lamp id and 0x12.
        assertEquals(Arrays.asList(list(1, 0x12), list(2, 0x12)), sent(163));
        assertFalse(first.isOn() || second.isOn());

        // only the page shown answers the item: one frame a lamp, whichever page it is
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Jumps to the timer page without animation, then idles so that page becomes the shown
        // one.
        pager.setCurrentItem(pages(activity).indexOf(TimerFragment.class), false);
        AppTestSupport.idle();
        shadowOf(activity).clickMenuItem(200);
        // The second click adds exactly two frames, entries 2 and 3, each with 0x11. A total of 4
        // shows that no other page also answered.
        assertEquals(Arrays.asList(list(1, 0x11), list(2, 0x11)), sent(163).subList(2, 4));
        assertEquals(4, sent(163).size());
        assertTrue(first.isOn() && second.isOn());
    }

    @Test
    public void pagesFollowTheLampType() {
        AppTestSupport.selectLamp(1, 144, "AA:01");
        // A type 144 lamp gives two pages, the single colour page and the timer page.
        assertEquals(Arrays.<Class<?>>asList(SingleColorFragment2.class, TimerFragment.class), pages(open(null)));

        // Reset between cases, so lamp 1 can be selected again with another type.
        AppTestSupport.reset();
        // With type 148 and hasMusic set, six pages are expected, ending with the music volume
        // page.
        AppTestSupport.selectLamp(1, 148, "AA:01").setHasMusic(true);
        ControlActivity activity = open(null);
        assertEquals(Arrays.<Class<?>>asList(RGBColorFragment.class, DoubleColorFragment.class, ModeFragment.class,
                ItemPicFragment.class, TimerFragment.class, MusicVolumeFragment.class), pages(activity));
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
    }
}
