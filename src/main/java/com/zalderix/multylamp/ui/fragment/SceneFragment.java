/*
 * Shows the current room's scenes in a grid and applies a tapped scene to that room's lamps by
 * sending command 161 with a colour and command 162 with a brightness through DataService. A child
 * RoomFragment calls back into onRoomChanged, which stores roomId and reloads the adapter, so
 * every later action works on that room. A long press opens a menu to rename, edit or delete the
 * scene. For scenes where isAddFromControlSide() is true, the menu replaces the picture instead of
 * editing. That picture flow goes from pick or capture to crop and back through onActivityResult.
 * pendingScene carries the scene across these activity round trips, and temp.jpg in the cache path
 * holds the image between steps.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.flyco.dialog.b.b;
import com.flyco.dialog.d.a_2;
import com.flyco.dialog.d.c;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.DbManager;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.SceneListAdapter;
import com.zalderix.multylamp.ui.activity.SceneEditActivity;
import com.zalderix.multylamp.ui.dialog.NameInputDialog;
import com.zalderix.multylamp.ui.widget.LightnessPopup;
import com.zalderix.multylamp.util.BitmapUtils;
import com.zalderix.multylamp.util.DebugLog;
import com.zalderix.multylamp.util.PermissionUtils;
import com.zalderix.multylamp.util.PrefsUtils;
import com.zalderix.multylamp.util.VersionUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SceneFragment extends Fragment implements RoomFragment.RoomChangeListener, RoomFragment.SwitchListener {

    private GridView sceneGrid;//场景列表
    private SceneListAdapter sceneAdapter;//场景的adapter
    /**
     * Stays -1 until RoomFragment reports a room through onRoomChanged; every lamp lookup and
     * adapter reload in this fragment uses whatever value it holds.
     */
    private int roomId = -1;
    private LightnessPopup brightnessPopup; //亮度选择popup

    /**
     * Built lazily the first time message 0 arrives and reused for every later show.
     */
    private ProgressDialog progressDialog;
    /**
     * Request codes tell onActivityResult which flow came back; codes 5 and 6 are written inline
     * further down, and 6 is always the crop result started by cropPhoto.
     */
    private final int editRequestCode = 100;
    final int pickRequestCode = 2;
    final int captureRequestCode = 3;
    final int cancelRequestCode = 4;
    /**
     * Holds the scene whose picture is being replaced; it is set before the picture-source dialog
     * and read only when the crop result (request 6) returns, because the scene itself does not
     * travel through the pick, capture and crop intents.
     */
    private Scene pendingScene;

    /**
     * Lets the decoding thread in onActivityResult show (what 0) and hide (what 1) the progress
     * dialog on the thread that created this handler, since that worker thread cannot touch views
     * itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.PleaseWait));
                    }
                    progressDialog.show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs and adds the Add item.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_scene, container, false);

        // This fragment registers as both listeners before RoomFragment is added as a child, so
        // the room callbacks reach onRoomChanged.
        final RoomFragment roomFragment = RoomFragment.getInstance();
        roomFragment.setOnRoomChangeListener(this);
        roomFragment.setOnSwitchListener(this);
        getChildFragmentManager().beginTransaction().add(R.id.frame_room, roomFragment).commit();

        sceneGrid = (GridView) view.findViewById(R.id.gridView_scene);
        sceneAdapter = new SceneListAdapter(getActivity());
        sceneGrid.setAdapter(sceneAdapter);

        // A single popup is reused for every tap; the click handler dismisses it before showing it
        // again at the new cell.
        brightnessPopup = new LightnessPopup(getActivity());

        sceneGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //设置颜色
                view.setTag(position % 3);
                if (brightnessPopup.isShowing()) {
                    brightnessPopup.dismiss();
                }
                // Stores the grid height on the cell under key R.string.tag2, next to the plain
                // tag set above.
                view.setTag(R.string.tag2, sceneGrid.getHeight());
                List<Lamp> list = LampManager.getLampsByRoom(roomId);

                //加载场景类
                Scene scene = sceneAdapter.getScene(position);
                Log.i("", "scene:" + scene);
                // A scene with no items turns every lamp in the room on and sends each one the
                // scene's single default colour and brightness. Otherwise each item is sent only
                // to the lamp it names, with that item's own on state, colour and brightness.
                if (scene.items == null || scene.items.size() == 0) {
                    for (int i = 0; i < list.size(); i++) {
                        Lamp lamp = list.get(i);
                        lamp.setOn(true);
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 161, lamp.getLampId(), scene.getDefaultR(), scene.getDefaultG(), scene.getDefaultB());
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 162, lamp.getLampId(), scene.getDefaultLightness());
                        lamp.setLightness(scene.getDefaultLightness());
                    }
                } else {
                    for (int i = 0; i < scene.items.size(); i++) {
                        // Items are matched by lamp id and MAC; an item whose lamp is not found is
                        // skipped and nothing is sent for it.
                        Lamp lamp = LampManager.findLamp(scene.items.get(i).getLampId(), scene.items.get(i).getMac());
                        if (lamp != null) {
                            lamp.setOn(scene.items.get(i).isOn());
                            DataService.getInstance().send(getActivity(), lamp.getIp(), 161, lamp.getLampId(), scene.items.get(i).getR(), scene.items.get(i).getG(), scene.items.get(i).getB());
                            DataService.getInstance().send(getActivity(), lamp.getIp(), 162, lamp.getLampId(), scene.items.get(i).getLightness());
                            // Keeps the lamp's cached brightness the same as the value just sent.
                            lamp.setLightness(scene.items.get(i).getLightness());
                        }
                    }
                }

                // The popup opens at the first room lamp's brightness, or at 100 when the room has
                // no lamps, so an empty room opens it at 100.
                int lightness = list != null && list.size() > 0 ? list.get(0).getLightness() : 100;
                // The loops above changed the lamps' on flags, so the room switch is refreshed
                // before the popup appears.
                roomFragment.updateSwitchState();
                brightnessPopup.showAt(view, lightness, list);
            }
        });

        sceneGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Scene scene = sceneAdapter.getScene(position);
                showSceneMenu(scene);
                // Returning true consumes the long press, so the normal item click does not also
                // fire and send the scene.
                return true;
            }
        });

        showOperationGuide();
        return view;
    }

    @Override
    public void onRoomChanged(int roomId) {
        this.roomId = roomId;
        sceneAdapter.loadRoom(roomId);
    }

    @Override
    public void onSwitchChanged(boolean isOn) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 0 is the id that onOptionsItemSelected checks for.
        menu.add(0, 0, 0, getString(R.string.Add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            // Publishes the room's lamps as LampManager.selectedLamps for SceneEditActivity to
            // read; a room with no lamps gets a toast instead of the editor.
            LampManager.selectedLamps = LampManager.getLampsByRoom(roomId);
            if (LampManager.selectedLamps.size() != 0) {
                Intent intent = new Intent(getActivity(), SceneEditActivity.class);
                intent.putExtra("roomId", roomId);
                startActivityForResult(intent, editRequestCode);
            } else {
                Toast.makeText(getActivity(), getString(R.string.NoLampToSet), Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful save from SceneEditActivity, whether from Add or from the menu's Edit,
        // reloads the grid; this check runs before the switch, which handles only the picture
        // requests.
        if (requestCode == editRequestCode && resultCode == Activity.RESULT_OK) {
            Log.i("", "get save success code!");
            sceneAdapter.loadRoom(roomId);
        }

        switch (requestCode) {
            case pickRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    final Intent newIntent = data;
                    // Decoding and rescaling run off the UI thread, so the progress dialog is
                    // shown and hidden by posting to handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                            Uri pickedUri = newIntent.getData();
                            Log.e("uri", pickedUri.toString());
                            ContentResolver resolver = getActivity().getContentResolver(); //获取当前application的资源
                            try {
                                InputStream input = resolver.openInputStream(pickedUri);
                                Bitmap bitmap = BitmapFactory.decodeStream(input);
                                input.close();
                                // Not a picture: the dialog is hidden and nothing is cropped.
                                if (bitmap == null) {
                                    handler.sendEmptyMessage(1);
                                    return;
                                }
                                // The picked image goes through BitmapUtils.scaleToFit with 800 by
                                // 800, and the result is written to temp.jpg in the cache path,
                                // the file the capture and crop steps also use.
                                Bitmap scaledBitmap = BitmapUtils.scaleToFit(bitmap, 800, 800);
                                Log.i("", "处理后的bitmap width:" + scaledBitmap.getWidth() + " height:" + scaledBitmap.getHeight());
                                try {
                                    FileOutputStream outputStream = new FileOutputStream(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
                                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                    outputStream.flush();
                                    outputStream.close();
                                    Log.i("", "cache pic 已经保存");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(1);
                                    return;
                                }
                                // Hides the dialog, then hands the cached file's URI to cropPhoto;
                                // a failed write hides it and crops nothing.
                                handler.sendEmptyMessage(1);
                                File file = new File(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
                                cropPhoto(Uri.fromFile(file));

                            } catch (IOException e) {
                                Log.e("Exception", e.getMessage(), e);
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }).start();
                }
                break;

            case captureRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    // Crops temp.jpg from DebugLog's cache path; the result intent itself is not
                    // read for a capture.
                    File file = new File(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
                    cropPhoto(Uri.fromFile(file));
                }
                break;

            case cancelRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    boolean isCancel = data.getBooleanExtra("isCancel", false);
                    if (isCancel) {

                    }
                }
                break;

            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    // Request 5 crops whatever URI the result intent carries.
                    cropPhoto(data.getData());
                }
                break;

            case 6:
                // Crop result: this does nothing unless a scene is pending. The cropped temp.jpg
                // is copied to an app-path file named from the scene's room and scene ids, so room
                // 2 with scene 5 gives sceneComeFromControl2-5 and each scene keeps its own
                // picture. The path is set on the scene and passed to dbUtils.b, then
                // DbManager.initDb runs and the grid reloads.
                if (resultCode == Activity.RESULT_OK && pendingScene != null) {
                    String pathInApp = DebugLog.getAppPath(getActivity()) + "/sceneComeFromControl" + pendingScene.getRoomId() + "-" + pendingScene.getSceneId();
                    DebugLog.copyFile(new File(DebugLog.getTempPath(getActivity()) + "/temp.jpg"), new File(pathInApp), true);
                    pendingScene.setStringPath(pathInApp);
                    DbUtils dbUtils = DbInstance.getInstance().getDbUtils(getActivity());
                    try {
                        dbUtils.b(pendingScene);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    DbManager.initDb(getActivity());
                    sceneAdapter.loadRoom(roomId);
                }
                break;
        }
    }

    private void showSceneMenu(final Scene scene) {
        // Scenes added from the control side offer ReplacePicture at index 1 instead of Edit. Both
        // arrays keep Rename at 0 and Delete at 2, which the click handler relies on.
        final String[] stringItems = scene.isAddFromControlSide() ? new String[]{getString(R.string.Rename), getString(R.string.ReplacePicture), getString(R.string.Delete)} : new String[]{getString(R.string.Rename), getString(R.string.Edit), getString(R.string.Delete)};
        final a_2 dialog = new a_2(getActivity(), stringItems, null);
        dialog.a(getString(R.string.PleaseChoose));
        dialog.a(false);
        dialog.b(getString(R.string.Cancel));
        // Touching outside the dialog does not close it; only a choice or the cancel button does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.a(new b() {
            @Override
            public void a(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    dialog.dismiss();
                    //重命名
                    renameScene(scene);
                } else if (position == 1) {
                    dialog.dismiss();
                    //编辑
                    if (scene.isAddFromControlSide()) {
                        // Remembers the scene for request 6, because the picture flow returns to
                        // onActivityResult rather than to this method.
                        pendingScene = scene;
                        showPictureSourceDialog();
                    } else {
                        // Editing needs lamps in the room; with none, only a toast is shown.
                        if (LampManager.getLampsByRoom(roomId).size() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.NoLampInRoom), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(getActivity(), SceneEditActivity.class);
                            // The scene reaches the editor through the static
                            // SceneEditActivity.editingScene, not through the intent; only roomId
                            // goes in the extras.
                            SceneEditActivity.editingScene = scene;
                            intent.putExtra("roomId", roomId);
                            startActivityForResult(intent, editRequestCode);
                        }
                    }
                } else if (position == 2) {
                    dialog.dismiss();
                    deleteScene(scene);
                } else if (position == 3) {
                    dialog.dismiss();
                    DbUtils instance = DbInstance.getInstance().getDbUtils(getActivity());
                    sceneAdapter.loadRoom(roomId);
                }
            }
        });
        dialog.show();
    }

    private void showPictureSourceDialog() {
        final ArrayList<com.flyco.dialog.a.a> menuItems = new ArrayList<>();
        // Index 0 (Local) opens the gallery with request 2, and index 1 (Photo) starts the camera
        // with request 3; the dialog is dismissed after either choice.
        menuItems.add(new com.flyco.dialog.a.a(getString(R.string.Local), 0));
        menuItems.add(new com.flyco.dialog.a.a(getString(R.string.Photo), 0));
        final c dialog = new c(getActivity(), menuItems);
        com.flyco.a.a.a animIn = new com.flyco.a.a.a();
        com.flyco.a.b.a animOut = new com.flyco.a.b.a();
        dialog.a(getString(R.string.ChoosePicture)).a(animIn).b(animOut).show();

        dialog.a(new b() {
            @Override
            public void a(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, pickRequestCode);
                        break;

                    case 1:
                        launchCamera();
                        break;
                }

                dialog.dismiss();
            }
        });
    }

    private void deleteScene(Scene scene) {
        // The scene and its items are deleted and the grid reloads even if a DbException was
        // thrown and logged.
        DbUtils dbUtils = DbInstance.getInstance().getDbUtils(getActivity());
        try {
            dbUtils.c(scene.items);
            dbUtils.d(scene);
        } catch (DbException e) {
            e.printStackTrace();
        }
        sceneAdapter.loadRoom(roomId);
    }

    private void launchCamera() {
        // Without the permission, only a toast is shown and no camera intent is started.
        if (!PermissionUtils.hasCameraPermission(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.ConfigPermission), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera to write temp.jpg into the external cache directory instead
        // of returning the image in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getActivity().getExternalCacheDir().getAbsolutePath(), "temp.jpg")));
        startActivityForResult(intent, captureRequestCode);
    }

    /**
     * Starts the system crop activity with request 6 for a square 1:1 crop scaled to 100 by 100,
     * returned as JPEG.
     */
    public void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1); // 裁剪框宽高比为1:1
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", false);
        // With return-data false, the cropped image is written back to the input URI rather than
        // returned in the intent; for the pick and capture flows that file is temp.jpg, which
        // request 6 then copies.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        startActivityForResult(intent, 6);
    }

    private void renameScene(final Scene scene) {
        // Sets the new name on the same Scene object the adapter handed out, passes it to
        // dbUtils.a, then reloads the grid from the room.
        NameInputDialog dialog = new NameInputDialog(getActivity(), new NameInputDialog.TextConfirmListener() {
            @Override
            public void onConfirm(String value) {
                scene.setName(value);
                DbUtils dbUtils = DbInstance.getInstance().getDbUtils(getActivity());
                try {
                    dbUtils.a(scene);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                sceneAdapter.loadRoom(roomId);
            }
        });
        dialog.show();
    }

    private void showOperationGuide() {
        // The guide shows once per app version. The version stored under OPERATION_SHOW2 is
        // compared with the current version name, and it is written only when the image is tapped,
        // so closing the dialog any other way leaves the guide to show again next time.
        String localVersion = PrefsUtils.getString(getActivity(), "OPERATION_SHOW2");
        String currentVersion = VersionUtils.getVersionName(getActivity());
        if (currentVersion.equals(localVersion)) return;

        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_operation);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.operation_click3);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsUtils.putString(getActivity(), "OPERATION_SHOW2", VersionUtils.getVersionName(getActivity()));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
