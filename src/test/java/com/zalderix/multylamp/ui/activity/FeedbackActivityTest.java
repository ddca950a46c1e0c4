/*
 * Checks that the feedback screen hands the typed text to a mail app. send() opens the screen,
 * types into editText1 and clicks send. The test then reads the next started intent and checks
 * that the screen finishes.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.widget.EditText;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    private FeedbackActivity send(String text) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText1)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
        return activity;
    }

    @Test
    public void theTypedTextGoesToTheMailApp() {
        FeedbackActivity activity = send("The hall lamp flickers");

        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The intent must be a SENDTO with mailto data and the typed text in EXTRA_TEXT.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("The hall lamp flickers", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }
}
