/*
 * Covers the picture-mode page of the control screen and the colour picker, SelfColorActivity,
 * that it opens. picturePage builds ControlActivity for the lamps selected beforehand, turns the
 * pager to page 2 and keeps that page's RecyclerView in modes, which row and the list-size checks
 * read. Saved modes are ImageSelfDefine007 rows with JColor colours, seeded by storeMode. The list
 * shows eight built-in modes followed by the stored ones that fit the lamps. The gallery picture
 * is scaled and a new mode is saved on other threads, so the tests poll with short sleeps for
 * those results.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.SelfColorActivity;
import com.zalderix.multylamp.ui.adapter.ModeListAdapter;
import com.zalderix.multylamp.util.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.zalderix.multylamp.AppTestSupport.list;
import static com.zalderix.multylamp.AppTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemPicFragmentTest {

    /**
     * Set by picturePage; tests later click its menu items and feed it activity results.
     */
    private ControlActivity activity;
    private RecyclerView modes;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // The field is static, so each test sets it again rather than keeping a value left by an
        // earlier test.
        ItemPicFragment.defaultModeId = 1;
    }

    /** The control screen for the selected RGB lamps, showing the picture modes page. */
    private View picturePage() {
        activity = Robolectric.buildActivity(ControlActivity.class,
                new Intent(AppTestSupport.app(), ControlActivity.class)).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        assertTrue(adapter.getItem(2) instanceof ItemPicFragment);
        // Jumps straight to page 2 without animation. Running the looper for 100 ms then lets the
        // fragment's view and list exist before getView is read.
        pager.setCurrentItem(2, false);
        AppTestSupport.idleFor(100);
        View page = adapter.getItem(2).getView();
        modes = page.findViewById(R.id.recycler_view);
        return page;
    }

    private View row(int position) {
        // Scrolls first because a RecyclerView binds only rows near the visible area. Without the
        // scroll, findViewHolderForAdapterPosition can return null for a far row.
        modes.scrollToPosition(position);
        AppTestSupport.idleFor(100);
        return modes.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks a row of the list dialog shown last: a title, a line and the list. */
    private static void chooseInDialog(int index) {
        // Walks the dialog's content: its first child is the panel, and the panel's last child is
        // the list. So index counts list rows only, not the title or the line.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup panel = (ViewGroup) content.getChildAt(0);
        ListView list = (ListView) panel.getChildAt(panel.getChildCount() - 1);
        list.performItemClick(list.getChildAt(index), index, index);
        AppTestSupport.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Each call stores a mode for type 146 with an image path under the storage path, and one
     * JColor whose red is the mode id. Mode 102 thus gives the colour (102, 20, 30) that the tap
     * check expects.
     */
    private static void storeMode(DbUtils db, int modeId, int lightness) throws Exception {
        ImageSelfDefine007 mode = new ImageSelfDefine007();
        mode.setModeId(modeId);
        mode.setLampType(146);
        mode.setLightness(lightness);
        mode.setImagePath(DebugLog.getStoragePath(AppTestSupport.app()) + "/mode" + modeId + ".png");
        db.c(mode);
        JColor colour = new JColor();
        colour.setModeId(modeId);
        colour.setR(modeId);
        colour.setG(20);
        colour.setB(30);
        db.c(colour);
    }

    @Test
    public void builtInModeSendsItsNumberAndIsSentAgainWhenTheLampsComeOn() {
        Lamp first = AppTestSupport.selectLamp(1, 146, "AA:01");
        AppTestSupport.selectLamp(2, 146, "AA:02");
        picturePage();

        // Row 4 is the fifth built-in mode. Both lamps get mode 5 in selection order, and lamp 1's
        // mode id becomes 5.
        row(4).performClick();
        assertEquals(Arrays.asList(list(1, 5), list(2, 5)), sent(165));
        assertEquals(5, first.getModeId());

        // off, then on from a mode outside 1-8: the mode tapped last comes back
        shadowOf(activity).clickMenuItem(200);
        // Menu item 200 is clicked twice. The first click sends 18 to both lamps under 163. After
        // lamp 1's mode is set to 0, the second click makes the third 165 frame list(1, 5) and the
        // third 163 frame list(2, 17).
        assertEquals(Arrays.asList(list(1, 18), list(2, 18)), sent(163));
        first.setModeId(0);
        shadowOf(activity).clickMenuItem(200);
        assertEquals(list(1, 5), sent(165).get(2));
        assertEquals(list(2, 17), sent(163).get(2));
    }

    @Test
    public void savedModesAreListedTappedAndDeleted() throws Exception {
        Lamp lamp = AppTestSupport.selectLamp(1, 146, "AA:01");
        DbUtils db = DbInstance.getInstance().getDbUtils(AppTestSupport.app());
        storeMode(db, 100, 40);
        storeMode(db, 101, 41);
        storeMode(db, 102, 42);
        // a mode holds a colour for each of its lamps
        JColor second = new JColor();
        second.setModeId(100);
        second.setLampId(2);
        db.c(second);
        // getJColors returns each JColor tagged with the mode's id, so mode 100 now has two.
        assertEquals(2, ((ImageSelfDefine007) db.findFirst(Selector.from(ImageSelfDefine007.class)
                .where("modeId", "=", 100))).getJColors().size());
        picturePage();
        // 8 built-in modes plus the three stored ones gives 11, so row 9 is the second stored
        // mode, 101.
        assertEquals(11, modes.getAdapter().getItemCount());

        row(9).performLongClick();
        // The first entry of the long-press dialog deletes the mode. Its row leaves the database
        // and the list drops to 10, so row 9 now holds mode 102.
        chooseInDialog(0);
        assertNull(db.findFirst(Selector.from(ImageSelfDefine007.class).where("modeId", "=", 101)));
        assertEquals(10, modes.getAdapter().getItemCount());

        row(9).performClick();
        // Tapping mode 102 sends its one stored colour under 161, and its lightness 42 as the last
        // 162 frame. Lamp 1 then takes mode id 102.
        assertEquals(Arrays.asList(list(1, 102, 20, 30)), sent(161));
        assertEquals(list(1, 42), sent(162).get(sent(162).size() - 1));
        assertEquals(102, lamp.getModeId());
    }

    @Test
    public void pictureModeMadeInGroupControlIsStoredAndListedForThatGroup() throws Exception {
        LampManager.groupControlling = true;
        // Group control is on and both lamps carry outer group 4, so the new mode must be stored
        // with that group.
        AppTestSupport.selectLamp(1, 146, "AA:01").setOuterGroupId(4);
        AppTestSupport.selectLamp(2, 146, "AA:02").setOuterGroupId(4);
        View page = picturePage();
        ShadowActivity screen = shadowOf(activity);

        // add a gallery picture; it is scaled on a worker thread, which then starts the crop
        page.findViewById(R.id.fab).performClick();
        chooseInDialog(0);
        Intent gallery = screen.getNextStartedActivity();
        File photo = new File(activity.getFilesDir(), "photo.png");
        // A 50 by 50 PNG of the single colour (200, 60, 10), so any point the picker touches later
        // yields that colour.
        Bitmap picture = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 60, 10));
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = null;
        // Polls up to 100 times, sleeping 20 ms and running the looper for 20 ms each round, until
        // the worker thread has started the crop intent. The crop result then carries no data.
        for (int i = 0; i < 100 && crop == null; i++) {
            Thread.sleep(20);
            AppTestSupport.idleFor(20);
            crop = screen.getNextStartedActivity();
        }
        screen.receiveResult(crop, Activity.RESULT_OK, null);
        // After the crop result, the fragment starts SelfColorActivity. That intent is used below
        // to build a real picker activity.
        Intent picker = screen.getNextStartedActivity();
        assertEquals(SelfColorActivity.class.getName(), picker.getComponent().getClassName());

        // the picker sends the touched colour and the lightness live
        SelfColorActivity colours = Robolectric.buildActivity(SelfColorActivity.class, picker).setup().get();
        // A touch at (10, 10) on the picture view sends its colour to both lamps, in selection
        // order, under 161.
        touch(((ViewGroup) colours.findViewById(R.id.parent)).getChildAt(0), MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(Arrays.asList(list(1, 200, 60, 10), list(2, 200, 60, 10)), sent(161));
        SeekBar bar = colours.findViewById(R.id.bar_lightness);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
        // Only the last 162 frame is checked: it is lamp 2's, carrying the bar's final progress.
        assertEquals(list(2, bar.getProgress()), sent(162).get(sent(162).size() - 1));
        // Menu item 1 gives the picker a result, which is handed back to the control screen as the
        // picker's return.
        shadowOf(colours).clickMenuItem(1);
        screen.receiveResult(picker, Activity.RESULT_OK, shadowOf(colours).getResultIntent());

        // The list shows 9 rows at once, but the stored row and its image file are written later.
        // The loop waits up to 100 × 20 ms for both.
        assertEquals(9, modes.getAdapter().getItemCount());
        DbUtils db = DbInstance.getInstance().getDbUtils(activity);
        ImageSelfDefine007 stored = null;
        for (int i = 0; i < 100 && (stored == null || !new File(stored.getImagePath()).exists()); i++) {
            Thread.sleep(20);
            stored = db.findFirst(Selector.from(ImageSelfDefine007.class));
        }
        assertTrue(stored.isGroupControlling());
        assertEquals(4, stored.getOuterGroupId());
        assertEquals(bar.getProgress(), stored.getLightness());
        JColor colour = stored.getJColors().get(0);
        assertEquals(list(200, 60, 10), list(colour.getR(), colour.getG(), colour.getB()));
        // listed again when the group is controlled again
        assertEquals(9, new ModeListAdapter(activity).getItemCount());
    }

    @Test
    public void pickerFollowsASlowDragAndSkipsTouchesPastThePicture() throws Exception {
        AppTestSupport.selectLamp(1, 146, "AA:01");
        // green grows from left to right, by less than the tolerance per pixel once scaled
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                // Pixel (x, y) has green 2x, rising from 0 to 198 across the picture.
                picture.setPixel(x, y, Color.rgb(200, 2 * x, 10));
            }
        }
        // SelfColorActivity started without extras opens this temp file; when the file is missing,
        // the picker cancels, as the test below shows.
        FileOutputStream out = new FileOutputStream(DebugLog.getTempPath(AppTestSupport.app()) + "/temp.jpg");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        View picker = ((ViewGroup) Robolectric.buildActivity(SelfColorActivity.class).setup().get()
                .findViewById(R.id.parent)).getChildAt(0);
        int w = picker.getWidth();
        int h = picker.getHeight();
        // the first draw scales the picture to cover the view
        picker.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));

        // Down at a quarter of the width on the middle line, then one move per pixel up to three
        // quarters. The last 161 frame's green must exceed the first by more than 40, so the
        // picker must keep sending through a slow drag.
        touch(picker, MotionEvent.ACTION_DOWN, w / 4, h / 2);
        for (int x = w / 4; x <= w * 3 / 4; x++) {
            touch(picker, MotionEvent.ACTION_MOVE, x, h / 2);
        }
        int green = sent(161).get(0).get(2);
        assertTrue(sent(161).get(sent(161).size() - 1).get(2) > green + 40);

        // the picture covers the view and overhangs its longer side: a finger past the view's
        // edge is outside the picture
        int frames = sent(161).size();
        // The point (max(w, h) − 1, max(w, h) − 1) lies beyond the view's shorter side, so no
        // frame is added.
        touch(picker, MotionEvent.ACTION_MOVE, Math.max(w, h) - 1, Math.max(w, h) - 1);
        assertEquals(frames, sent(161).size());
    }

    @Test
    public void colourPickerWithoutItsPictureClosesAsCancelled() {
        AppTestSupport.selectLamp(1, 146, "AA:01");
        // No temp picture was written in this test, so the picker finishes at once with isCancel
        // set in its result.
        SelfColorActivity colours = Robolectric.buildActivity(SelfColorActivity.class).setup().get();
        assertTrue(colours.isFinishing());
        assertTrue(shadowOf(colours).getResultIntent().getBooleanExtra("isCancel", false));
    }

    @Test
    public void aGalleryFileThatCannotBeReadClosesTheProgressDialog() throws Exception {
        AppTestSupport.selectLamp(1, 146, "AA:01");
        picturePage();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Hands page 2's fragment and the number 2 to
        // AppTestSupport.unreadablePicksCloseTheProgress, whose result must be true.
        assertTrue(AppTestSupport.unreadablePicksCloseTheProgress(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2), 2));
    }
}
