/*
 * Taps the notification's buttons as broadcasts to NotificationReceiver and reads the 163 switch
 * commands it sends for each lamp. Button ids 11 to 14 travel in the JellyfishButtonId extra. The
 * second test gets the real intent by applying the notification's RemoteViews and clicking the
 * room button, so the layout's button is checked to send the same broadcast.
 */
package com.zalderix.multylamp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.zalderix.multylamp.AppTestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // Lamps 1 to 3 each sit in the room with the same id, so a room button picks out exactly
        // one lamp.
        for (int id = 1; id <= 3; id++) {
            AppTestSupport.selectLamp(id, 146, "AA:0" + id).setRoomId(id);
        }
    }

    /** A tap on a notification button: the broadcast its pending intent carries. */
    private static void tap(Intent intent) {
        new NotificationReceiver().onReceive(AppTestSupport.app(), intent);
    }

    private static Intent button(int id) {
        return new Intent(AppTestSupport.app(), NotificationReceiver.class).putExtra("JellyfishButtonId", id);
    }

    @Test
    public void buttonsToggleEveryLampOrOneRoom() {
        // Button 13 acts on room 2 only.
        tap(button(13));
        assertEquals(Arrays.asList(list(2, 18)), AppTestSupport.sent(163));

        // all lamps follow the first lamp, which is still on
        tap(button(11));
        // Button 11 sends 18 to all three lamps. Buttons 12 and 14 then toggle rooms 1 and 3, and
        // because those lamps just took 18 they now take 17.
        tap(button(12));
        tap(button(14));
        assertEquals(Arrays.asList(list(2, 18), list(1, 18), list(2, 18), list(3, 18), list(1, 17), list(3, 17)),
                AppTestSupport.sent(163));
    }

    @Test
    public void theNotificationsRoomButtonSwitchesTheLampsOfThatRoomOnly() throws Exception {
        // The default rooms are saved so the notification has room names to show.
        DbInstance.getInstance().getDbUtils(AppTestSupport.app()).b(LampManager.createDefaultRooms(AppTestSupport.app()));
        Robolectric.buildService(EarsetLisenService.class).create();
        NotificationManager manager = (NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // Applying the RemoteViews builds the layout the notification shows, so a click runs its
        // real pending intent.
        View buttons = notification.contentView.apply(AppTestSupport.app(), null);
        TextView bedroom = buttons.findViewById(R.id.notify_room2);
        assertEquals(AppTestSupport.app().getString(R.string.BedRoom), bedroom.getText().toString());
        bedroom.performClick();
        List<Intent> sent = shadowOf(AppTestSupport.app()).getBroadcastIntents();
        // The click records the pending intent's broadcast, and the newest one is handed to the
        // receiver as the system would hand it.
        tap(sent.get(sent.size() - 1));
        assertEquals(Arrays.asList(list(2, 18)), AppTestSupport.sent(163));
    }

    @Test
    public void anUnknownButtonDoesNothing() {
        // Id 15 is outside 11 to 14, and the second intent has no id at all; neither one sends a
        // frame.
        tap(button(15));
        tap(new Intent(AppTestSupport.app(), NotificationReceiver.class));

        assertTrue(AppTestSupport.frames().isEmpty());
    }
}
