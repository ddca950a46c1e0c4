/*
 * Lets the user build or edit a lighting scene for one room: each room lamp shows as a numbered
 * marker over a picture, and dropping a marker samples the pixel under it, stores that RGB in the
 * scene item and sends it to the lamp at once. The static editingScene is shared state: a caller
 * may set it before launch to edit a scene, otherwise a new one is built. A picture can come from
 * the gallery or camera; it goes through temp.jpg, is cropped and shown, and on save is copied
 * into per-scene PNG files. Worker threads report back through the handler.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.DbManager;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.dialog.NameInputDialog2;
import com.zalderix.multylamp.ui.widget.SceneDrayLayout;
import com.zalderix.multylamp.util.BitmapUtils;
import com.zalderix.multylamp.util.DebugLog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SceneEditActivity extends BaseActivity implements SceneDrayLayout.OnGetActionListener {
    /**
     * Static so a caller can hand in the scene to edit before starting this activity; null means
     * initScene builds a new one. It is reset to null when saving finishes and in onDestroy.
     */
    public static Scene editingScene;
    private ImageView sceneImage;
    private SceneDrayLayout sceneLayout;
    private SeekBar lightnessBar;
    /**
     * Lamp the lightness bar controls: the room's first lamp at start, then the lamp of whichever
     * marker was dropped last.
     */
    private Lamp currentLamp;
    private ImageView pickImageButton;
    /**
     * Request codes for the gallery pick and camera capture; onActivityResult branches on these,
     * while the crop step uses the literal 6.
     */
    final int pickRequestCode = 2;
    final int captureRequestCode = 3;
    /**
     * Set only once a cropped picture has been loaded; saveScene uses it to choose between default
     * picture paths and copying temp.jpg on a worker thread.
     */
    private boolean hasTempPicture;
    /**
     * True when editingScene was supplied by the caller; such scenes keep their id, myOrder and,
     * without a new picture, their picture paths on save.
     */
    private boolean isExistingScene;
    List<Lamp> lamps = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Runs on the main thread so worker threads can drive the UI: 0 shows the progress dialog,
     * created once and not cancelable, 1 hides it, 2 hides it, clears editingScene and finishes
     * with RESULT_OK.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(SceneEditActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.PleaseWait));
                    }
                    progressDialog.show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
                case 2:
                    progressDialog.dismiss();
                    // Cleared before finishing so a later launch starts a fresh scene unless the
                    // caller sets one again.
                    editingScene = null;
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    /**
     * Builds the marker for one item: placed by left and top margins taken from the item's stored
     * x and y, labelled with the lamp's numeric name in half-transparent black, and tagged with
     * the item under R.string.tag3 so onGetAction can read it back from the dropped view.
     */
    private TextView createItemView(SceneItem item) {
        TextView textView = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = item.getX();
        params.topMargin = item.getY();
        textView.setBackgroundResource(R.drawable.colorpicker_small);
        textView.setText("" + item.getIntName());
        textView.setTextSize(14);
        textView.setTextColor(Color.argb(127, 0, 0, 0));
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(params);
        textView.setTag(R.string.tag3, item);
        return textView;
    }

    /**
     * Adds one marker per item of editingScene; it must run after initScene has filled the items
     * list.
     */
    public void addItemViews() {
        for (int i = 0; i < editingScene.items.size(); i++) {
            SceneItem item = editingScene.items.get(i);
            TextView itemView = createItemView(item);
            sceneLayout.addView(itemView);
        }
    }

    private void loadScenePicture(Scene scene) {
        Log.i("", "img path:" + scene.getStringBitPicPath());
        Bitmap bitmap = BitmapUtils.decodeFile(scene.getStringBitPicPath());
        Log.i("", "bitmap:" + bitmap);
        sceneImage.setImageBitmap(bitmap);
    }

    /**
     * Reads the picture's pixel under the drop point, writes its red, green and blue into the item
     * and sends the same three values to the lamp with code 161.
     */
    private void applyPixelColor(SceneItem item, Lamp lamp, int eventX, int eventY) {
        Log.i("", "bitmap width:" + sceneImage.getDrawable().getBounds().width());
        Log.i("", "bitmap height:" + sceneImage.getDrawable().getBounds().height());
        Bitmap bitmap = ((BitmapDrawable) sceneImage.getDrawable()).getBitmap();
        // map the view position onto the bitmap's pixel grid; a drop at or past the right or
        // bottom edge takes the last column or row
        int bitmapEventX = Math.min(eventX * bitmap.getWidth() / sceneImage.getWidth(), bitmap.getWidth() - 1);
        int bitmapEventY = Math.min(eventY * bitmap.getHeight() / sceneImage.getHeight(), bitmap.getHeight() - 1);
        // Only negative coordinates are rejected here; the item's x and y were already updated by
        // the caller either way.
        if (bitmapEventX >= 0 && bitmapEventY >= 0) {
            int pixel = bitmap.getPixel(bitmapEventX, bitmapEventY);
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            item.setR(red);
            item.setG(green);
            item.setB(blue);
            DataService.getInstance().send(this, lamp.getIp(), 161,
                    lamp.getLampId(), red, green, blue);
        } else {
            Log.e("", "error,bitmap x or y must >=0");
        }
    }

    /**
     * Looks up the views and wires listeners; setupLightnessBar reads currentLamp, which onCreate
     * sets just before this runs.
     */
    private void findViews() {
        sceneImage = (ImageView) findViewById(R.id.image);
        sceneLayout = (SceneDrayLayout) findViewById(R.id.container);
        lightnessBar = (SeekBar) findViewById(R.id.bar_lightness);
        pickImageButton = (ImageView) findViewById(R.id.imageView4);
        setupLightnessBar();
        sceneLayout.setOnGetActionListener(this);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicturePicker();
            }
        });
    }

    /**
     * Fills editingScene.items with one item per room lamp only when the list is empty, so a
     * supplied scene keeps its saved items. New items start white (255,255,255) and switched on,
     * copy the lamp's lightness, name, id and MAC, and get a random spot: x in [0, width-20) and y
     * in [0, width+20), both based on the screen width.
     */
    private void createSceneItems(int sceneId) {
        Random random = new Random();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        if (editingScene.items == null) {
            editingScene.items = new ArrayList<>();
        }
        if (editingScene.items.size() == 0) {
            for (int i = 0; i < lamps.size(); i++) {
                Lamp lamp = lamps.get(i);
                SceneItem sceneItem = new SceneItem();
                sceneItem.setLightness(lamp.getLightness());
                sceneItem.setIntName(lamp.getIntName());
                sceneItem.setX(random.nextInt(width - 20));
                sceneItem.setY(random.nextInt(width + 20));
                sceneItem.setR(255);
                sceneItem.setG(255);
                sceneItem.setB(255);
                sceneItem.setLampId(lamp.getLampId());
                sceneItem.setMac(lamp.getMac());
                sceneItem.setSceneId(editingScene.getSceneId());
                sceneItem.setOn(true);
                editingScene.items.add(sceneItem);
            }
        }
    }

    /**
     * With no scene handed in, reads the first scene sorted by sceneId descending and uses its id
     * plus one, so a highest id of 7 gives 8 and an empty table gives 1; on a DbException the id
     * stays 0. The room comes from the roomId extra, defaulting to 1. A supplied scene is marked
     * existing, given items if it has none, and its big picture is shown.
     */
    private void initScene() {
        if (editingScene == null) {
            int sceneId = 0;
            DbUtils dbUtils = DbInstance.getInstance().getDbUtils(this);
            try {
                Scene lastScene = dbUtils.findFirst(Selector.from(Scene.class).orderBy("sceneId", true));
                if (lastScene != null)
                    sceneId = lastScene.getSceneId();
                Log.i("", "getMaxSceneId:" + sceneId);
                sceneId++;
            } catch (DbException e) {
                e.printStackTrace();
            }
            editingScene = new Scene();
            editingScene.setRoomId(getIntent().getIntExtra("roomId", 1));
            editingScene.setSceneId(sceneId);
            createSceneItems(sceneId);
        } else {
            isExistingScene = true;
            createSceneItems(editingScene.getSceneId());
            loadScenePicture(editingScene);
        }
    }

    /**
     * Asks for the scene name and, on OK, shows the progress dialog and stores the scene. Without
     * a new picture the screen closes right after the database step; with one, a worker thread
     * writes the full picture and a 200x200 copy and then sends message 2. The database step runs
     * on the main thread in both cases.
     */
    private void saveScene() {
        final DbUtils dbUtils = DbInstance.getInstance().getDbUtils(this);
        final NameInputDialog2 dialog = new NameInputDialog2(this, editingScene);
        dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        }).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Shown first so the dialog covers both the database writes and any picture
                // copying.
                handler.sendEmptyMessage(0);
                editingScene.setName(dialog.nameEdit.getText().toString());
                if (!hasTempPicture) {
                    if (!isExistingScene) {
                        // A supplied scene without a new picture keeps the paths it already has.
                        editingScene.setStringPath(DebugLog.getStoragePath(SceneEditActivity.this) + "/defaultScene6");
                        editingScene.setStringBitPicPath(DebugLog.getStoragePath(SceneEditActivity.this) + "/defaultScene18");
                    }
                } else {
                    // Example: scene 8 in room 2 gives scene_id_8_bigPic_room_2.png and
                    // scene_id_8_smallPic_room_2.png in the picture directory.
                    final String scenePicName = "scene_id_" + editingScene.getSceneId() + "_bigPic_room_" + editingScene.getRoomId() + ".png";
                    String sceneSmallPicName = "scene_id_" + editingScene.getSceneId() + "_smallPic_room_" + editingScene.getRoomId() + ".png";
                    editingScene.setStringBitPicPath(DebugLog.getStoragePath(SceneEditActivity.this) + "/" + scenePicName);
                    editingScene.setStringPath(DebugLog.getStoragePath(SceneEditActivity.this) + "/" + sceneSmallPicName);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(DebugLog.getTempPath(SceneEditActivity.this) + "/temp.jpg");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            try {
                                if (fis != null) fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The scaled copy goes to the scene's path field; the full bitmap goes
                            // to the big-picture path.
                            Bitmap scaledImage = BitmapUtils.scaleToFit(bitmap, 200, 200);
                            Log.i("", "before save, bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                            try {
                                FileOutputStream fos = new FileOutputStream(editingScene.getStringBitPicPath());
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                                FileOutputStream fos2 = new FileOutputStream(editingScene.getStringPath());
                                scaledImage.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                                fos2.flush();
                                fos2.close();
                                Log.i("", "cache pic 已经保存");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Log.i("", "已经保存");
                            // For a supplied scene the DbManager cache is cleared, loaded and
                            // refreshed after its files are rewritten.
                            if (isExistingScene) {
                                DbManager.getBitmapUtils(getApplicationContext()).c();
                                DbManager.getBitmapUtils(getApplicationContext()).a();
                                DbManager.getBitmapUtils(getApplicationContext()).b();
                            }
                            // Sent only after the files are written, so the screen closes once
                            // both PNGs exist.
                            handler.sendEmptyMessage(2);
                        }
                    }).start();
                }
                try {
                    if (!isExistingScene) {
                        // A new scene's id is set to 0 before writing, and its myOrder becomes one
                        // more than the highest stored myOrder; e.g. a highest of 4 gives 5, and
                        // no stored scene gives 1.
                        editingScene.setSceneId(0);
                        Scene lastScene = dbUtils.findFirst(Selector.from(Scene.class).orderBy("myOrder", true));
                        SceneEditActivity.editingScene.setMyOrder((lastScene == null ? 0 : lastScene.getMyOrder()) + 1);
                    }
                    dbUtils.a(editingScene);
                    dbUtils.a(editingScene.items);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // With a picture, message 2 comes from the worker thread instead, so the screen is
                // not closed before the files are written.
                if (!hasTempPicture) {
                    handler.sendEmptyMessage(2);
                }
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected routes to saveScene.
        MenuItem menuItem = menu.add(Menu.NONE, 0, 0, getString(R.string.Save));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Offers two choices, picked by list position: 0 opens the gallery under pickRequestCode, 1
     * opens the camera with temp.jpg in the temp directory as its output under captureRequestCode.
     * The dialog is dismissed after either choice.
     */
    private void showPicturePicker() {
        ArrayList<com.flyco.dialog.a.a> tab = new ArrayList<>();
        tab.add(new com.flyco.dialog.a.a("Local", 0));
        tab.add(new com.flyco.dialog.a.a("Photo", 0));
        final com.flyco.dialog.d.c dialog = new com.flyco.dialog.d.c(this, tab);
        com.flyco.a.a.a animation = new com.flyco.a.a.a();
        com.flyco.a.b.a animation2 = new com.flyco.a.b.a();
        dialog.a(getString(R.string.ChoosePicture)).a(animation).b(animation2).show();
        dialog.a(new com.flyco.dialog.b.b() {
            @Override
            public void a(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, pickRequestCode);
                        break;
                    case 1:
                        Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(DebugLog.getTempPath(SceneEditActivity.this), "temp.jpg")));
                        startActivityForResult(intent2, captureRequestCode);
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for a square 500x500 JPEG crop of the image at uri, written back to the same uri
     * instead of returned as data, under request code 6, whose result calls loadTempPicture. The
     * gallery and camera paths both pass temp.jpg, so the crop replaces it in place.
     */
    public void cropPicture(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 6);
    }

    /**
     * Shows the cropped temp.jpg and marks that saveScene must copy it into the scene's own files.
     */
    private void loadTempPicture() {
        Bitmap bitmap = BitmapUtils.decodeFile(DebugLog.getTempPath(SceneEditActivity.this) + "/temp.jpg");
        sceneImage.setImageBitmap(bitmap);
        hasTempPicture = true;
    }

    /**
     * Range 0–200, starting at currentLamp's lightness; each change is stored on that lamp and
     * sent to it with code 162. It is rebound after every drop so the bar follows the chosen lamp.
     */
    private void setupLightnessBar() {
        lightnessBar.setMax(200);
        lightnessBar.setProgress(currentLamp.getLightness());
        lightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("", "onProgressChanged");
                currentLamp.setLightness(progress);
                DataService.getInstance().send(SceneEditActivity.this, currentLamp.getIp(), 162,
                        currentLamp.getLampId(), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onGetAction(View view, int eventX, int eventY) {
        SceneItem item = (SceneItem) view.getTag(R.string.tag3);
        item.setX(eventX);
        item.setY(eventY);
        currentLamp = LampManager.findLamp(item.getLampId(), item.getMac());
        if (currentLamp != null) {
            applyPixelColor(item, currentLamp, eventX, eventY);
            setupLightnessBar();//设置亮度
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaves without saving; onDestroy clears editingScene.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 0:
                saveScene();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        editingScene = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_edit);
        Log.i("", "Cache.allLamps.size:" + LampManager.allLamps.size());
        int roomId = getIntent().getIntExtra("roomId", -1);
        Log.i("", "roomId:" + roomId);
        lamps = LampManager.getLampsByRoom(roomId);
        currentLamp = lamps.get(0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.MakeScene));
        findViews();
        initScene();
        addItemViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("", "onActivityResult -requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (requestCode) {
            case pickRequestCode:
                if (resultCode == RESULT_OK) {
                    // Decoding and scaling a gallery image runs off the main thread; the dialog is
                    // shown through the handler since this is a worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                            Uri uri = intent.getData();
                            Log.e("uri", uri.toString());
                            ContentResolver cr = getContentResolver();
                            try {
                                InputStream input = cr.openInputStream(uri);
                                Bitmap bitmap = BitmapFactory.decodeStream(input);
                                input.close();
                                // Scaled to fit 800x800 before being written over temp.jpg, which
                                // the crop step then reads.
                                Bitmap scaledImage = BitmapUtils.scaleToFit(bitmap, 800, 800);
                                Log.i("", "处理后的bitmap width:" + scaledImage.getWidth() + " height:" + scaledImage.getHeight());
                                try {
                                    FileOutputStream fos = new FileOutputStream(DebugLog.getTempPath(SceneEditActivity.this) + "/temp.jpg");
                                    scaledImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                    Log.i("", "cache pic 已经保存");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Hides the dialog before the crop screen is started from this
                                // thread.
                                handler.sendEmptyMessage(1);
                                File srcFile = new File(DebugLog.getTempPath(SceneEditActivity.this) + "/temp.jpg");
                                cropPicture(Uri.fromFile(srcFile));
                            } catch (IOException e) {
                                Log.e("Exception", e.getMessage(), e);
                            }
                        }
                    }).start();
                }
                break;
            case captureRequestCode:
                if (resultCode == RESULT_OK) {
                    // The camera already wrote its picture to temp.jpg, so it goes straight to
                    // cropping.
                    File pictureFile = new File(DebugLog.getTempPath(this) + "/temp.jpg");
                    cropPicture(Uri.fromFile(pictureFile));
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    // Request code 5 crops whatever image uri the returned intent carries.
                    cropPicture(intent.getData());
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    // Code 6 is the crop result from cropPicture.
                    loadTempPicture();
                }
                break;
        }
    }

}
