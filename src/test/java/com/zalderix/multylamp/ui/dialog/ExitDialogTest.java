/*
 * Drives the exit dialog that MainActivity shows on back, through Robolectric, and checks what
 * each of its buttons does to the lamps, the stored preference, the app's services and the Lamp
 * table. Each test starts from AppTestSupport.reset with the Multi product and two selected lamps:
 * id 1 of type 146 and id 2 of type 144. openDialog keeps the controller and activity in fields
 * for later assertions. The checkbox starts in the state of the stored closeAllLamps flag, and a
 * tap on exit writes the box's new state back to that flag.
 */
package com.zalderix.multylamp.ui.dialog;

import android.content.Intent;
import android.widget.CheckBox;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.EarsetLisenService;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.zalderix.multylamp.AppTestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    /**
     * Kept so the services test can destroy the activity after the exit button, before it checks
     * which services were stopped.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppConfig.defaultProduct = ConfigEntity.Product_Entity.Multi;
        AppTestSupport.selectLamp(1, 146, "AA:01");
        AppTestSupport.selectLamp(2, 144, "AA:02");
    }

    /** The main screen's back key, as the user leaves the app. */
    private ExitDialog openDialog() {
        // setup() runs create, start and resume, so the back press reaches a shown main screen.
        // The dialog is then taken as ShadowDialog's latest one, so no other dialog may open
        // between the back press and that read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.onBackPressed();
        return (ExitDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitWithTheBoxTickedSwitchesEveryLampOff() {
        ExitDialog dialog = openDialog();
        CheckBox box = (CheckBox) dialog.findViewById(R.id.checkbox);
        assertFalse(box.isChecked());

        box.performClick();
        dialog.findViewById(R.id.exit).performClick();

        // Both selected lamps get the same frame, list(id, 0x12), under 163, in selection order.
        // After that, both of LampManager's lamp lists must be empty.
        assertEquals(Arrays.asList(list(1, 0x12), list(2, 0x12)), AppTestSupport.sent(163));
        assertTrue(LampManager.allLamps.isEmpty());
        assertTrue(LampManager.selectedLamps.isEmpty());
        assertTrue(activity.isFinishing());
        assertTrue(PrefsUtils.getBoolean(activity, "closeAllLamps"));
    }

    @Test
    public void exitWithTheBoxUntickedSendsNothingAndRemembersTheChoice() {
        // Storing true first makes the box start ticked, so the click below unticks it. This case
        // covers both a flag written as false and a run with no frames at all.
        PrefsUtils.putBoolean(AppTestSupport.app(), "closeAllLamps", true);
        ExitDialog dialog = openDialog();
        CheckBox box = (CheckBox) dialog.findViewById(R.id.checkbox);
        assertTrue(box.isChecked());

        box.performClick();
        dialog.findViewById(R.id.exit).performClick();

        assertTrue(AppTestSupport.frames().isEmpty());
        assertTrue(activity.isFinishing());
        assertFalse(PrefsUtils.getBoolean(activity, "closeAllLamps"));
    }

    @Test
    public void exitStopsTheAppsServicesAndKeepsTheStoredLamps() throws Exception {
        ExitDialog dialog = openDialog();
        dialog.findViewById(R.id.exit).performClick();
        // The services are checked only after destroy, so the test passes whether the stop comes
        // from the dialog or from the activity's teardown.
        controller.destroy();

        assertTrue(AppTestSupport.stoppedServices().containsAll(Arrays.asList(WifiService.class.getName(), EarsetLisenService.class.getName())));
        // the end of the stopped link service resets the lamps once more
        LampManager.resetLamps(activity);
        // Even after that extra reset, both lamps are still rows of the Lamp table, so exiting
        // does not clear the stored lamps.
        assertEquals(2, DbInstance.getInstance().getDbUtils(activity).findAll(Lamp.class).size());
    }

    @Test
    public void backgroundSavesTheLampsAndMovesTheTaskBack() throws Exception {
        ExitDialog dialog = openDialog();
        // The background button stores the lamps in selection order (the second row holds
        // "AA:02"), moves the task back and starts a home-category intent. The dialog closes, but
        // the activity keeps running.
        dialog.findViewById(R.id.background).performClick();

        List<Lamp> stored = DbInstance.getInstance().getDbUtils(activity).findAll(Lamp.class);
        assertEquals(2, stored.size());
        assertEquals("AA:02", stored.get(1).getMac());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
