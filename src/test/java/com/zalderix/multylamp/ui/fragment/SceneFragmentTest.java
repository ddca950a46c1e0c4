package com.zalderix.multylamp.ui.fragment;

import android.support.design.widget.TabLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.flyco.dialog.b.b;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.adapter.SceneListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneFragmentTest {

    private DbUtils db;
    private Lamp lamp1;
    private Lamp lamp2;
    private MainActivity activity;
    private GridView grid;

    /** First launch's data (six rooms, their scenes) and two lamps in room 1, the room shown first. */
    @Before
    public void setUp() throws Exception {
        db = AppTestSupport.multiProduct();
        lamp1 = AppTestSupport.selectLamp(1, 146, "AA:01");
        lamp2 = AppTestSupport.selectLamp(2, 146, "AA:02");
        lamp1.setRoomId(1);
        lamp2.setRoomId(1);
        lamp1.setOn(false);
    }

    /** The Scenes page with room 1's scenes loaded and laid out. */
    private void showScenes() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppTestSupport.idle();
        grid = (GridView) activity.findViewById(R.id.gridView_scene);
        awaitScenes();
    }

    /** Waits for the loads queued on the adapter's worker thread, then lets the grid refresh. */
    private void awaitScenes() throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(grid.getAdapter(), "executor")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        AppTestSupport.idleFor(100);
    }

    /** Long-presses the scene, then picks the menu's item. */
    private void longPress(int position, int item) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
        AppTestSupport.chooseItem(item);
    }

    /** A scene of room 1, first in the grid, with an item for lamp 1 and one for a lamp not known. */
    private Scene storeScene() throws Exception {
        Scene scene = new Scene();
        scene.setRoomId(1);
        scene.setMyOrder(-1);
        db.a(scene);
        SceneItem item = new SceneItem();
        item.setSceneId(scene.getSceneId());
        item.setLampId(1);
        item.setMac("AA:01");
        item.setR(1);
        item.setG(2);
        item.setB(3);
        item.setLightness(40);
        item.setOn(true);
        SceneItem gone = new SceneItem();
        gone.setSceneId(scene.getSceneId());
        gone.setLampId(9);
        gone.setMac("AA:09");
        db.b(Arrays.asList(item, gone));
        return scene;
    }

    @Test
    public void tapAppliesTheItemsOrTheDefaultsAndThePopupSetsLightness() throws Exception {
        storeScene();
        showScenes();

        // the stored scene: its item goes to its lamp only; no lamp matches the other item
        shadowOf(grid).performItemClick(0);
        assertEquals(Arrays.asList(list(1, 1, 2, 3)), sent(161));
        assertEquals(list(1, 40), sent(162).get(0));
        assertTrue(lamp1.isOn());

        // a default scene ("Romantic": 207, 0, 112 at 80) goes to every lamp of the room
        shadowOf(grid).performItemClick(3);
        assertEquals(Arrays.asList(list(1, 1, 2, 3), list(1, 207, 0, 112), list(2, 207, 0, 112)), sent(161));
        int frames = sent(162).size();
        assertTrue(sent(162).containsAll(Arrays.asList(list(1, 80), list(2, 80))));
        assertEquals(80, lamp2.getLightness());

        PopupWindow popup = shadowOf(AppTestSupport.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        AppTestSupport.idleFor(1500);
        ((SeekBar) popup.getContentView().findViewById(R.id.bar_lightness)).setProgress(60);
        assertEquals(Arrays.asList(list(1, 60), list(2, 60)), sent(162).subList(frames, frames + 2));
        assertEquals(60, lamp2.getLightness());
        // the slider's change holds the popup open for two more seconds
        AppTestSupport.idleFor(1500);
        assertTrue(popup.isShowing());
    }

    @Test
    public void thePopupsLightnessBarTakesThePopupsWidth() throws Exception {
        showScenes();
        shadowOf(grid).performItemClick(0);
        AppTestSupport.idle();
        // 260dp less 2 x 12dp padding and the 32dp close icon, at mdpi
        assertEquals(204, shadowOf(AppTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.bar_lightness).getWidth());
    }

    @Test
    public void longPressRenamesOrDeletesTheScene() throws Exception {
        int sceneId = storeScene().getSceneId();
        showScenes();

        longPress(0, 0);
        AppTestSupport.enterName("Night");
        assertEquals("Night", ((Scene) db.findFirst(Selector.from(Scene.class).where("sceneId", "=", sceneId))).getName());

        awaitScenes();
        longPress(0, 2);
        assertNull(db.findFirst(Selector.from(Scene.class).where("sceneId", "=", sceneId)));
        assertEquals(0, db.findAll(Selector.from(SceneItem.class).where("sceneId", "=", sceneId)).size());
        awaitScenes();
        assertEquals(6, grid.getAdapter().getCount());
    }

    @Test
    public void aLoadChangesTheGridsListOnTheMainThreadOnly() throws Exception {
        storeScene();
        showScenes();
        ((SceneListAdapter) grid.getAdapter()).loadRoom(99);
        ((ExecutorService) ReflectionHelpers.getField(grid.getAdapter(), "executor")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // the worker is done, but the grid keeps room 1's list until the main thread takes the new one
        assertEquals(7, grid.getAdapter().getCount());
        AppTestSupport.idle();
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryFileThatCannotBeReadClosesTheProgressDialog() throws Exception {
        showScenes();
        assertTrue(AppTestSupport.unreadablePicksCloseTheProgress(activity.getSupportFragmentManager().findFragmentById(R.id.main_content), 2));
    }
}
