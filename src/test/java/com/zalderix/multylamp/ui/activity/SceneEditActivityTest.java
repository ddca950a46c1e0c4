/*
 * Exercises creating a scene from a picture. The Scenes page opens the editor for room 1, and a
 * solid picture goes through gallery pick and crop. Dragging a marker sends the pixel colour under
 * it to that marker's lamp, and the brightness bar follows the last dropped marker. Saving under a
 * name stores the scene with its pictures and marker items. Several steps finish on worker
 * threads, so the helpers poll with short sleeps while idling the main looper, and awaitScenes
 * drains the scene grid's executor. A second test checks the numbering when no scene row is found.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.ui.widget.SceneDrayLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneEditActivityTest {

    /**
     * Database handle returned by the multi-product setup, used by both tests to read back stored
     * scenes.
     */
    private DbUtils db;

    /** First launch's data (six rooms, their scenes) and two lamps in room 1, the room shown first. */
    @Before
    public void setUp() throws Exception {
        db = AppTestSupport.multiProduct();
        AppTestSupport.selectLamp(1, 146, "AA:01").setRoomId(1);
        AppTestSupport.selectLamp(2, 146, "AA:02").setRoomId(1);
    }

    /** Waits for the loads queued on the scene grid's worker thread, then lets the grid refresh. */
    private static void awaitScenes(GridView grid) throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(grid.getAdapter(), "executor")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // The grid's refresh is posted to the main looper, so idling for 100 ms lets it apply.
        AppTestSupport.idleFor(100);
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same, and the coordinates are in the target's own
        // space.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A solid picture picked from the gallery: scaled into temp.jpg on a worker thread, cropped, shown. */
    private void pickPicture(SceneEditActivity editor, int color) throws Exception {
        // Kept in the cache dir so the activity can read it through a file URI.
        File picked = new File(editor.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // A 30 by 20 picture in one colour, so every point taken from it gives the same colour.
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        editor.findViewById(R.id.imageView4).performClick();
        // Picks the first entry of the chooser the click opens, which starts the
        // activity-for-result read next.
        AppTestSupport.chooseItem(0);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Cleared because the request to wait for now is the crop, which starts only after the
        // worker finishes scaling.
        request = null;
        // Polls up to 250 rounds of 20 ms, about five seconds.
        for (int i = 0; i < 250 && request == null; i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
            request = shadowOf(editor).getNextStartedActivityForResult();
        }
        assertEquals("com.android.camera.action.CROP", request.intent.getAction());
        // RESULT_OK with null data finishes the crop step.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void droppedMarkerTakesThePixelColourAndSaveStoresTheScene() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppTestSupport.idle();
        GridView grid = (GridView) main.findViewById(R.id.gridView_scene);
        // Lets the grid's loads settle, so the later count of 7 starts from a known state.
        awaitScenes(grid);
        // the Scenes page's Add
        shadowOf(main).clickMenuItem(0);
        // The editor is not started automatically; the test builds it from the recorded intent so
        // it gets the same extras.
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        // Room 1 is the room shown first, where setUp placed both lamps.
        assertEquals(1, add.intent.getIntExtra("roomId", 0));
        SceneEditActivity editor = Robolectric.buildActivity(SceneEditActivity.class, add.intent).setup().get();
        pickPicture(editor, Color.rgb(32, 80, 192));

        SceneDrayLayout markers = (SceneDrayLayout) editor.findViewById(R.id.container);
        // Two markers, one for each lamp in room 1; the expected send shows that child 1 belongs
        // to lamp 2.
        assertEquals(2, markers.getChildCount());
        View marker = markers.getChildAt(1);
        // Starts from the marker's centre so the down event lands on it.
        float x = marker.getLeft() + marker.getWidth() / 2f;
        float y = marker.getTop() + marker.getHeight() / 2f;
        touch(markers, MotionEvent.ACTION_DOWN, x, y);
        // Moving by 50 minus left and 60 minus top puts the marker's left edge at 50 and top at
        // 60. For example, a left of 10 moves the finger by 40. These are the x and y stored later
        // for the item.
        touch(markers, MotionEvent.ACTION_MOVE, x + 50 - marker.getLeft(), y + 60 - marker.getTop());
        touch(markers, MotionEvent.ACTION_UP, x + 50 - marker.getLeft(), y + 60 - marker.getTop());
        // Only lamp 2 is sent a colour, and it matches the channels of Color.rgb(32, 80, 192).
        assertEquals(Arrays.asList(list(2, 32, 80, 192)), sent(161));

        // the bar follows the lamp of the marker dropped last
        ((SeekBar) editor.findViewById(R.id.bar_lightness)).setProgress(70);
        // Setting 70 after the drop sends only to lamp 2.
        assertEquals(Arrays.asList(list(2, 70)), sent(162));

        // a drop past the bottom right corner takes the picture's last pixel
        marker = markers.getChildAt(0);
        x = marker.getLeft() + marker.getWidth() / 2f;
        y = marker.getTop() + marker.getHeight() / 2f;
        touch(markers, MotionEvent.ACTION_DOWN, x, y);
        // Moving by the container's size minus the marker's edges pushes it past the lower right
        // corner. The solid picture makes the last pixel the same colour.
        touch(markers, MotionEvent.ACTION_MOVE, x + markers.getWidth() - marker.getLeft(), y + markers.getHeight() - marker.getTop());
        touch(markers, MotionEvent.ACTION_UP, x + markers.getWidth() - marker.getLeft(), y + markers.getHeight() - marker.getTop());
        // get(1) is the second entry recorded, after lamp 2's.
        assertEquals(list(1, 32, 80, 192), sent(161).get(1));

        shadowOf(editor).clickMenuItem(0);
        // Menu item 0 asks for a name, and enterName answers that dialog.
        AppTestSupport.enterName("Dusk");
        // the pictures are written on a worker thread, which closes the screen
        for (int i = 0; i < 250 && !editor.isFinishing(); i++) {
            // Polls up to 250 rounds of 20 ms, about five seconds.
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        assertTrue(editor.isFinishing());

        Scene scene = db.findFirst(Selector.from(Scene.class).where("name", "=", "Dusk"));
        // 43 follows the 42 scenes in the first-launch data, and order 6 follows room 1's six
        // default scenes.
        assertEquals(Arrays.asList(43, 1, 6), Arrays.asList(scene.getSceneId(), scene.getRoomId(), scene.getMyOrder()));
        // Both stored paths must decode as pictures, so the files were written before the screen
        // closed.
        assertNotNull(BitmapFactory.decodeFile(scene.getStringPath()));
        assertNotNull(BitmapFactory.decodeFile(scene.getStringBitPicPath()));
        assertEquals(2, scene.items.size());
        // Item 1 is lamp 2's item, holding the colour it was sent and the 50, 60 drop point.
        SceneItem item = scene.items.get(1);
        assertEquals(Arrays.asList(2, 32, 80, 192, 50, 60), Arrays.asList(item.getLampId(), item.getR(), item.getG(), item.getB(), item.getX(), item.getY()));

        // Hands the editor's result code back to the main screen as the answer to its request.
        shadowOf(main).receiveResult(add.intent, shadowOf(editor).getResultCode(), null);
        awaitScenes(grid);
        // Seven scenes: the room's six plus the new one.
        assertEquals(7, grid.getAdapter().getCount());
    }

    @Test
    public void firstSceneOfAnEmptyTableIsSceneOne() throws Exception {
        db.a(Scene.class);
        SceneEditActivity editor = Robolectric.buildActivity(SceneEditActivity.class,
                new Intent(AppTestSupport.app(), SceneEditActivity.class).putExtra("roomId", 1)).setup().get();
        // The static editingScene is prepared during launch, so its id can be read before any
        // save.
        assertEquals(1, SceneEditActivity.editingScene.getSceneId());

        shadowOf(editor).clickMenuItem(0);
        AppTestSupport.enterName("Dawn");
        // Checked right away with no polling, so this save finishes without waiting on a worker.
        assertTrue(editor.isFinishing());
        Scene scene = db.findFirst(Selector.from(Scene.class));
        // Both id and order start at 1 when no scene row is found.
        assertEquals(Arrays.asList(1, 1, "Dawn"), Arrays.asList(scene.getSceneId(), scene.getMyOrder(), scene.getName()));
    }
}
