/*
 * Checks moving a lamp to another room. The screen lists the rooms, and picking one updates the
 * lamp both in memory and in the database. The pick also clears the lamp's outer group, returns
 * RESULT_OK and closes the screen. The lamp is chosen through the lampId and mac extras, and the
 * default rooms are passed to the db before the screen opens.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoveRoomActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void pickedRoomTakesTheLampOutOfItsGroupAndStoresIt() throws Exception {
        DbUtils db = DbInstance.getInstance().getDbUtils(AppTestSupport.app());
        db.b(LampManager.createDefaultRooms(AppTestSupport.app()));
        // Lamp 1 is also in room 1, so the lamp being moved shares its room with another selected
        // lamp.
        AppTestSupport.selectLamp(1, 145, "AA:01").setRoomId(1);
        Lamp lamp = AppTestSupport.selectLamp(2, 145, "AA:02");
        lamp.setRoomId(1);
        // Group 3 named "Desk" is set so the later checks can see the move reset it to 0 and
        // "Group0".
        lamp.setOuterGroupId(3);
        lamp.setOuterGroupName("Desk");
        Intent intent = new Intent(AppTestSupport.app(), MoveRoomActivity.class)
                .putExtra("lampId", 2).putExtra("mac", "AA:02");
        Activity activity = Robolectric.buildActivity(MoveRoomActivity.class, intent).setup().get();

        RecyclerView rooms = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Six rows, matching the default room set.
        assertEquals(6, rooms.getAdapter().getItemCount());
        // getChildAt works here because setup has already laid out the list; row 1 is the second
        // room.
        TextView second = (TextView) rooms.getChildAt(1).findViewById(R.id.name);
        assertEquals(activity.getString(R.string.BedRoom), second.getText().toString());
        rooms.getChildAt(1).performClick();

        // Room 2 is the second room in the list, the one clicked.
        assertEquals(Arrays.asList(2, 0, "Group0"), Arrays.asList(lamp.getRoomId(), lamp.getOuterGroupId(), lamp.getOuterGroupName()));
        // Reading back from the database shows the change was stored, not only applied to the
        // object in memory.
        Lamp stored = db.findFirst(Selector.from(Lamp.class).where("lampId", "=", 2));
        assertEquals(2, stored.getRoomId());
        assertEquals(0, stored.getOuterGroupId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
