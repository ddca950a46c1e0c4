/*
 * Checks that touching the topmost card of the image slider sends the colour under the finger to
 * each selected lamp. The test selects two lamps and waits for the top card to become visible. It
 * renders that card into a bitmap to read the pixel it will touch, then dispatches a touch at that
 * spot. Finally it compares what AppTestSupport.sent reports for 161 with that pixel's channels.
 * AppTestSupport.reset runs first, so selections and recorded sends start empty.
 */
package com.zalderix.multylamp.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSliderActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void touchOnTheTopCardSendsItsColourToEverySelectedLamp() throws Exception {
        Lamp lamp = AppTestSupport.selectLamp(1, 146, "AA:01");
        // Mode 12 is set on lamp 1 only, so the final check can show that the touch set it back to
        // 0.
        lamp.setModeId(12);
        AppTestSupport.selectLamp(2, 146, "AA:02");
        ImageSliderActivity activity = Robolectric.buildActivity(ImageSliderActivity.class).setup().get();
        ViewGroup panel = activity.findViewById(R.id.slide_panel);
        // The last child is drawn on top, so it is the card that takes the touch.
        View top = panel.getChildAt(panel.getChildCount() - 1);
        // the cards come in one after another from a worker thread
        for (int i = 0; i < 100 && top.getVisibility() != View.VISIBLE; i++) {
            // Waits at most 100 rounds of 20 ms, about two seconds. Sleeping lets the worker
            // progress, and idling the main looper applies the updates it posts.
            Thread.sleep(20);
            AppTestSupport.idleFor(20);
        }
        assertEquals(View.VISIBLE, top.getVisibility());
        Bitmap shown = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(shown));
        // Samples at four fifths of the width and half the height, e.g. 400, 150 for a 500 by 300
        // card.
        int x = top.getWidth() * 4 / 5;
        int y = top.getHeight() / 2;
        int pixel = shown.getPixel(x, y);
        // The low 24 bits hold red, green and blue, so this rejects a black sample before the
        // touch is sent.
        assertNotEquals(0, pixel & 0xffffff);

        // Shifted by the card's left and top because the event goes to the panel, whose
        // coordinates include the card's offset.
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                top.getLeft() + x, top.getTop() + y, 0);
        panel.dispatchTouchEvent(down);

        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        // Each expected entry is a lamp id, in the order the lamps were selected, followed by the
        // sampled red, green and blue.
        assertEquals(Arrays.asList(list(1, r, g, b), list(2, r, g, b)), sent(161));
        assertEquals(0, lamp.getModeId());
        assertTrue(lamp.isOn());
    }
}
