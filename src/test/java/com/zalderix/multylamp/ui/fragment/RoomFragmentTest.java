/*
 * Exercises the room gallery at the top of the main screen against the database prepared by
 * AppTestSupport.multiProduct. The tests cover selecting rooms, adding, renaming and deleting
 * them, switching a room's lamps, and replacing a room's picture. launch builds MainActivity and
 * keeps it and its gallery in fields that touch and longPress read, so launch must run before
 * either of them. Touches are real down and up events on the gallery with idle time in between,
 * which lets the gallery's long-press timer and its scroll to the centre run.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.util.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import us.feras.ecogallery.EcoGallery;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomFragmentTest {

    /**
     * db is set again in every setUp; activity and gallery stay null until launch sets them.
     */
    private DbUtils db;
    private MainActivity activity;
    private EcoGallery gallery;

    /** First launch's data: six rooms (ids 1-6), six scenes for each and for room 0. */
    @Before
    public void setUp() throws Exception {
        db = AppTestSupport.multiProduct();
    }

    /**
     * Builds the address as "AA:0" plus the id, so id 1 gives "AA:01"; the ids used here are
     * single digits. The lamp is then put into the room with the given power state.
     */
    private static Lamp lamp(int id, int roomId, boolean on) {
        Lamp lamp = AppTestSupport.selectLamp(id, 145, "AA:0" + id);
        lamp.setRoomId(roomId);
        lamp.setOn(on);
        return lamp;
    }

    /** The main screen on Home, whose top is the room gallery. */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        gallery = (EcoGallery) activity.findViewById(R.id.gallery);
    }

    /** A touch on the gallery item held for millis, then time for the item to scroll to the centre. */
    private void touch(int position, long millis) {
        // position is an index among the gallery's laid-out children, not an adapter position.
        View item = gallery.getChildAt(position);
        // Children are placed in the gallery's scrolled content, so the scroll offset is
        // subtracted to get the item's centre in the coordinates that touch events use.
        float x = item.getLeft() + item.getWidth() / 2f - gallery.getScrollX();
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and the up share the down time now, so the gallery treats them as one gesture;
        // the up carries the later event time.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for millis advances the scheduler clock, so a hold longer than the long-press
        // timeout fires the long press before the up arrives.
        AppTestSupport.idleFor(millis);
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.idleFor(1000);
    }

    /** Long-presses the room, then picks the options' item. */
    private void longPress(int position, int item) {
        // The hold is 100 ms longer than the platform's long-press timeout, so the long press
        // fires before the touch ends.
        touch(position, ViewConfiguration.getLongPressTimeout() + 100);
        AppTestSupport.chooseItem(item);
    }

    private Room storedRoom(int id) throws Exception {
        return db.findFirst(Selector.from(Room.class).where("id", "=", id));
    }

    @Test
    public void galleryShowsPoolRoomsAndAddItemAndSelectionPicksTheRoomsLamps() {
        Lamp pooled = lamp(1, 0, true);
        Lamp lamp2 = lamp(2, 2, true);
        Lamp lamp3 = lamp(3, 2, true);
        launch();

        // room 0 (the pool of new lamps), the six stored rooms, "add"
        assertEquals(8, gallery.getAdapter().getCount());
        // Room 0 comes first, and the last item carries id 100 instead of a stored room's id.
        assertEquals(0, ((Room) gallery.getAdapter().getItem(0)).getId());
        assertEquals(100, ((Room) gallery.getAdapter().getItem(7)).getId());
        // At launch the selection holds only the lamp in room 0.
        assertEquals(Arrays.asList(pooled), LampManager.selectedLamps);

        touch(2, 0);
        assertEquals(Arrays.asList(lamp2, lamp3), LampManager.selectedLamps);
        assertEquals(3, ((ExpandableListView) activity.findViewById(R.id.expandableListView)).getCount());
    }

    @Test
    public void addRenameAndDeleteRooms() throws Exception {
        lamp(1, 1, true);
        launch();

        // "add": the new room's id (highest + 1) is read back for its default scenes
        touch(6, 0);
        AppTestSupport.enterName("Garage");
        // The stored rooms have ids 1 to 6, so the new room gets 7.
        assertEquals("Garage", storedRoom(7).getName());
        List<Scene> scenes = db.findAll(Selector.from(Scene.class).where("roomId", "=", 7).orderBy("myOrder"));
        assertEquals(6, scenes.size());
        // with the first launch's default colours: Read is 255, 255, 136 at lightness 150
        Scene read = scenes.get(0);
        assertEquals(list(255, 255, 136, 150), list(read.getDefaultR(), read.getDefaultG(), read.getDefaultB(), read.getDefaultLightness()));
        assertEquals(8, gallery.getAdapter().getCount());

        // In the long-press menu, item 0 renames the room and item 2 deletes it, as the assertions
        // below show.
        longPress(0, 0);
        AppTestSupport.enterName("Lounge");
        assertEquals("Lounge", storedRoom(1).getName());

        // room 1 still holds lamp 1
        longPress(0, 2);
        // With a lamp still in the room, the delete only shows a toast and the room stays stored.
        assertEquals(activity.getString(R.string.MakeSureNoLampInRoom), ShadowToast.getTextOfLatestToast());
        assertNotNull(storedRoom(1));

        // A SceneItem tied to one of room 7's scenes is handed to the database before the delete,
        // so the counts below show that the room's scenes and their items go with it.
        SceneItem item = new SceneItem();
        item.setSceneId(((Scene) db.findFirst(Selector.from(Scene.class).where("roomId", "=", 7))).getSceneId());
        db.c(item);
        longPress(6, 2);
        assertNull(storedRoom(7));
        assertEquals(0, db.findAll(Selector.from(Scene.class).where("roomId", "=", 7)).size());
        // 42 is seven rooms (room 0 and rooms 1 to 6) times six scenes each, once room 7's six
        // scenes are gone.
        assertEquals(42, db.findAll(Scene.class).size());
        assertEquals(0, db.findAll(SceneItem.class).size());
        assertEquals(7, gallery.getAdapter().getCount());
    }

    @Test
    public void powerSwitchTurnsTheRoomsLampsOffAndOnWith163() {
        // The first lamp is on and the second is off, so the first click shows both lamps
        // following the first lamp rather than each lamp flipping on its own.
        Lamp lamp1 = lamp(1, 1, true);
        Lamp lamp2 = lamp(2, 1, false);
        launch();
        View power = activity.findViewById(R.id.imageButton);

        // every lamp takes the opposite of the first lamp's state
        power.performClick();
        // Frames carrying 18 go with both lamps ending off, and frames carrying 17 go with both
        // lamps ending on.
        assertEquals(Arrays.asList(list(1, 18), list(2, 18)), sent(163));
        assertFalse(lamp1.isOn() || lamp2.isOn());
        power.performClick();
        assertEquals(Arrays.asList(list(1, 17), list(2, 17)), sent(163).subList(2, 4));
        assertTrue(lamp1.isOn() && lamp2.isOn());

        // After another room is touched, the power click finds no lamps in it, shows a toast, and
        // adds no frame: the count stays at 4.
        touch(1, 0);
        power.performClick();
        assertEquals(activity.getString(R.string.NoLampInRoom), ShadowToast.getTextOfLatestToast());
        assertEquals(4, sent(163).size());
    }

    @Test
    public void replacingThePictureStoresTheCroppedGalleryPicture() throws Exception {
        launch();
        // The pick result points to a 30 by 20 PNG written to the cache directory.
        File picked = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Option 1 of the room's long-press menu, then item 0 of the next menu, lead to a gallery
        // pick started for a result.
        longPress(1, 1);
        AppTestSupport.chooseItem(0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // a worker thread scales the picture into temp.jpg, then asks for the crop
        request = null;
        // The worker thread runs outside the main looper, so the test polls up to 250 times at 20
        // ms, about five seconds, idling each round so that the crop request it posts gets
        // started.
        for (int i = 0; i < 250 && request == null; i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals("com.android.camera.action.CROP", request.intent.getAction());
        // The crop result carries no data; the room's picture is then expected as a file named
        // pic_room_id_2 under the app's storage path, with that path stored on room 2.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        String picPath = DebugLog.getStoragePath(activity) + "/pic_room_id_2";
        assertTrue(new File(picPath).isFile());
        assertEquals(picPath, storedRoom(2).getPicPath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryFileThatCannotBeReadClosesTheProgressDialog() throws Exception {
        launch();
        // Hands the room fragment and the number 102 to the shared helper, which reports whether
        // an unreadable pick closes the progress dialog.
        assertTrue(AppTestSupport.unreadablePicksCloseTheProgress(RoomFragment.getInstance(), 102));
    }
}
