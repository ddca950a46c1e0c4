/*
 * Exercises MainActivity's home list for the Multi product. It covers taps that open
 * ControlActivity with the right lamps and picture modes, long presses that rename a group or a
 * lamp, and the menu action that saves a scene. setUp creates three selected lamps through the
 * lamp helper: the first two in group 1 of room 1, the third in room 2. It then starts the
 * activity and lets the main looper run. Name dialogs are filled by AppTestSupport.enterName.
 * Writes made on the dialogs' database thread are waited for by storedLamp, while saved scenes are
 * read back at once.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The handle returned by AppTestSupport.multiProduct, used both to seed modes and scenes and
     * to read back what the screen wrote.
     */
    private DbUtils db;
    private Lamp lamp1;
    private Lamp lamp2;
    private MainActivity activity;
    private ExpandableListView list;

    /** First launch's rooms and scenes; lamps 1, 2 in group 1 of room 1 (shown first), lamp 3 in room 2. */
    @Before
    public void setUp() throws Exception {
        db = AppTestSupport.multiProduct();
        lamp1 = lamp(1, 1, 1);
        lamp2 = lamp(2, 1, 1);
        lamp(3, 2, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        list = (ExpandableListView) activity.findViewById(R.id.expandableListView);
    }

    private static Lamp lamp(int id, int roomId, int groupId) {
        // Type 146 and a MAC built from the id, so lamp 1 gets "AA:01". Every lamp gets the outer
        // group name "Desk", which is the text the group header and the group's intent carry.
        Lamp lamp = AppTestSupport.selectLamp(id, 146, "AA:0" + id);
        lamp.setRoomId(roomId);
        lamp.setOuterGroupId(groupId);
        lamp.setOuterGroupName("Desk");
        return lamp;
    }

    /** Long-presses the row, then picks the chooser's item. */
    private void longPress(int flatPosition, int item) {
        // Calls the list's long-click listener directly, with the flat position and id 0, rather
        // than simulating a press. The child at that position must already be laid out, or the
        // listener gets a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(flatPosition), flatPosition, 0);
        AppTestSupport.chooseItem(item);
    }

    /** The lamp row with this value, once the dialogs' database thread has stored it. */
    private Lamp storedLamp(String column, Object value) throws Exception {
        Lamp lamp = null;
        // Polls up to 250 times at 20 ms, about 5 seconds in all. If no row matches it returns
        // null, and the caller's chained getter then throws.
        for (int i = 0; i < 250 && lamp == null; i++) {
            Thread.sleep(20);
            lamp = db.findFirst(Selector.from(Lamp.class).where(column, "=", value));
        }
        return lamp;
    }

    /** Picture modes of the control screen the intent opens: 8 built in + the stored ones that fit. */
    private static int modesShown(Intent intent) {
        // Builds a separate control screen from the intent and searches its fragments for an
        // ItemPicFragment. -1 means that no such page was found.
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        for (Fragment page : control.getSupportFragmentManager().getFragments()) {
            if (page instanceof ItemPicFragment) {
                return ((RecyclerView) page.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
            }
        }
        return -1;
    }

    /**
     * Only the group flag, the outer group id and the lamp type are set, which are the three
     * fields the mode counts in the tap test vary.
     */
    private void storeMode(boolean groupControlling, int outerGroupId, int lampType) throws Exception {
        ImageSelfDefine007 mode = new ImageSelfDefine007();
        mode.setGroupControlling(groupControlling);
        mode.setOuterGroupId(outerGroupId);
        mode.setLampType(lampType);
        db.a(mode);
    }

    @Test
    public void tapOnGroupOrLampOpensTheControlScreenWithItsOwnModes() throws Exception {
        // Of these four modes, one fits group 1 under group control and one fits type 146 outside
        // it. So each control screen lists 8 + 1 = 9.
        storeMode(true, 1, 146);
        storeMode(true, 2, 146);
        storeMode(false, 0, 146);
        storeMode(false, 0, 145);
        // the group header and its two lamps; the lamp of room 2 is not listed
        assertEquals(3, list.getCount());

        // Flat position 0 is the group header. Its intent names the group "Desk", and both its
        // lamps become selected, in list order.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Desk", intent.getStringExtra("lampName"));
        assertEquals(Arrays.asList(lamp1, lamp2), LampManager.selectedLamps);
        // group control lists the modes made for group 1 (booleans selected as stored)
        assertEquals(9, modesShown(intent));

        // Flat position 2 is lamp 2's row: the intent carries "lamp2", and only that lamp stays
        // selected.
        shadowOf(list).performItemClick(2);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("lamp2", intent.getStringExtra("lampName"));
        assertEquals(Arrays.asList(lamp2), LampManager.selectedLamps);
        // a single lamp lists the modes made for its type outside group control
        assertEquals(9, modesShown(intent));
    }

    @Test
    public void longPressRenamesTheGroupAndTheLampInStoreAndOnScreen() throws Exception {
        // Chooser item 0 on the group header renames the group in three places: the in-memory
        // lamp, the stored row (still group 1) and the header text.
        longPress(0, 0);
        AppTestSupport.enterName("Shelf");
        assertEquals("Shelf", lamp2.getOuterGroupName());
        assertEquals(1, storedLamp("outerGroupName", "Shelf").getOuterGroupId());
        assertEquals("Shelf", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // The same item on flat position 1, lamp 1's row, renames that lamp instead of the group.
        longPress(1, 0);
        AppTestSupport.enterName("Reading");
        assertEquals("Reading", lamp1.getName());
        assertEquals(1, storedLamp("name", "Reading").getLampId());
        assertEquals("Reading", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void saveStoresASceneWithOneItemPerLampOfTheRoom() throws Exception {
        // Values are set on the in-memory lamps, so the scene items must show them. Lamp 2 is
        // switched off to check that the on flag is copied per item.
        lamp1.setR(10);
        lamp1.setG(20);
        lamp1.setB(30);
        lamp1.setLightness(120);
        lamp2.setOn(false);

        // Menu item 0 opens the name dialog. The scene is then read back as the one with the
        // highest sceneId, since orderBy is given true.
        shadowOf(activity).clickMenuItem(0);
        AppTestSupport.enterName("Evening");

        Scene scene = db.findFirst(Selector.from(Scene.class).orderBy("sceneId", true));
        // after the 42 default scenes: id 43, and the items tagged 43 are read back with it
        assertEquals(Arrays.asList(43, 1, 6), Arrays.asList(scene.getSceneId(), scene.getRoomId(), scene.getMyOrder()));
        assertEquals("Evening", scene.getName());
        assertTrue(scene.isAddFromControlSide());
        assertEquals(2, scene.items.size());
        SceneItem item = scene.items.get(0);
        // Item 0 is lamp 1, with the colour, the lightness and the MAC set above. Item 1, lamp 2,
        // must be off.
        assertEquals(Arrays.asList(1, 10, 20, 30, 120), Arrays.asList(item.getLampId(), item.getR(), item.getG(), item.getB(), item.getLightness()));
        assertEquals("AA:01", item.getMac());
        assertTrue(item.isOn());
        assertFalse(scene.items.get(1).isOn());
    }

    @Test
    public void theFirstSceneSavedTakesIdAndOrderOne() throws Exception {
        // With db.a(Scene.class) called first, the scene saved is the first one. It gets id 1 and
        // order 1, with two items for the two lamps of room 1.
        db.a(Scene.class);
        shadowOf(activity).clickMenuItem(0);
        AppTestSupport.enterName("First");

        Scene scene = db.findFirst(Selector.from(Scene.class));
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(scene.getSceneId(), scene.getMyOrder(), scene.items.size()));
    }
}
