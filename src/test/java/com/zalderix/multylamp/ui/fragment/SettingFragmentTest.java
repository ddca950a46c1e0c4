/*
 * Walks the settings tab of the main screen for the multi product. Each settings row must show its
 * title and start its own activity, the row arrow must be laid out at 28 by 28, the hardware row
 * must show a dialog that closes on OK, and data reset must clear the stored database version,
 * finish the activity and, once the activity is destroyed, stop WifiService. withText and
 * inLatestDialog find views by their visible text, which is how the dialogs' messages and buttons
 * are reached.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.ui.activity.AboutActivity;
import com.zalderix.multylamp.ui.activity.DeviceManageActivity;
import com.zalderix.multylamp.ui.activity.FeedbackActivity;
import com.zalderix.multylamp.ui.activity.HelpActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.activity.NightModeActivity;
import com.zalderix.multylamp.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.zalderix.multylamp.AppTestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // Set before the activity is built, so the main screen starts as the multi product.
        AppConfig.defaultProduct = ConfigEntity.Product_Entity.Multi;
    }

    /**
     * Depth-first search that returns the first TextView whose trimmed text equals text, or null
     * if none matches; trimming lets labels with surrounding spaces match.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View inLatestDialog(String text) {
        // Searching the latest dialog's decor view covers both its message and its buttons.
        return withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void rowsOpenTheirScreensAndDataResetEndsTheApp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppTestSupport.idle();

        // rows, titles and screens are read with the same index, so their orders must match entry
        // by entry.
        int[] rows = {R.id.deviceManage, R.id.nightMode, R.id.help, R.id.feedback, R.id.about};
        int[] titles = {R.string.layout_device_manage, R.string.layout_night_mode, R.string.layout_help,
                R.string.layout_feedback, R.string.layout_about};
        Class<?>[] screens = {DeviceManageActivity.class, NightModeActivity.class, HelpActivity.class,
                FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertNotNull(withText(activity.findViewById(rows[i]), activity.getString(titles[i])));
            activity.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is checked
            // against the start it caused.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // the arrow: a square of the 52dp row less 12dp padding on each side
        View arrow = ((ViewGroup) activity.findViewById(R.id.help)).getChildAt(2);
        assertEquals(list(28, 28), list(arrow.getWidth(), arrow.getHeight()));

        activity.findViewById(R.id.updateHardware).performClick();
        Dialog hardware = ShadowDialog.getLatestDialog();
        assertNotNull(inLatestDialog(activity.getString(R.string.HardwareIsNewest)));
        inLatestDialog(activity.getString(R.string.OK)).performClick();
        // Idling gives the dismissal time to run before the dialog's state is checked.
        AppTestSupport.idleFor(1000);
        assertFalse(hardware.isShowing());

        // A non-zero version is stored first, so reading 0 afterwards shows the reset cleared it.
        PrefsUtils.putInt(activity, "dbVersion", 107);
        activity.findViewById(R.id.dataReset).performClick();
        assertNotNull(inLatestDialog("All your rooms, scenes and lamp names will be reset. The reset takes place the next time the app starts."));
        inLatestDialog(activity.getString(R.string.Confirm)).performClick();
        assertTrue(activity.isFinishing());
        // The default passed here is 0, so this passes whether the key was set to 0 or removed.
        assertEquals(0, PrefsUtils.getInt(activity, "dbVersion", 0));
        // the main screen's end stops the lamp link, whose end clears the lamps in memory
        controller.destroy();
        // stoppedServices lists the services stopped so far, by class name.
        assertTrue(AppTestSupport.stoppedServices().contains(WifiService.class.getName()));
    }
}
