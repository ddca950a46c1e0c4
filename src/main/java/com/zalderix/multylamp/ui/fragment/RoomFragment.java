/*
 * Shows the rooms in a horizontal gallery and lets the user select, add, rename, delete,
 * re-picture and switch the lamps of a room. Selecting a room stores its id in currentRoomId,
 * which the switch button and updateSwitchState read to find that room's lamps through
 * LampManager. Replacing a picture is a chain of activity results: the room is kept in the room
 * field, a gallery pick (102) or camera capture (103) ends as a temp.jpg file, that file is
 * cropped (106), and changeRoomPic copies it into storage and saves the room. A Handler shows and
 * hides a progress dialog while a picked image is decoded on a background thread.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.flyco.dialog.d.a_2;
import com.flyco.dialog.d.c;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.util.BitmapUtils;
import com.zalderix.multylamp.util.DebugLog;
import com.zalderix.multylamp.util.PermissionUtils;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.DbManager;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.RoomGalleryAdapter;
import com.zalderix.multylamp.ui.dialog.NameInputDialog;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

public class RoomFragment extends Fragment {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, and crop
     * results come back under 106.
     */
    final int pickImageRequestCode=102;
    final int captureImageRequestCode=103;
    private RoomGalleryAdapter roomAdapter;
    private RoomChangeListener roomChangeListener;
    private SwitchListener switchListener;
    /**
     * Id of the room selected in the gallery; starts at 0 and is read by the switch button and
     * updateSwitchState.
     */
    private int currentRoomId=0;
    private ImageButton switchButton;
    private ImageView lampLightingView;
    /**
     * Single shared fragment from getInstance; because the same object is reused, fields such as
     * currentRoomId keep their values when the view is created again.
     */
    private static RoomFragment instance;
    /**
     * Room whose picture is being replaced; set by the replace-picture option, then read and
     * cleared by changeRoomPic once the crop returns.
     */
    private Room room;
    /**
     * Created by the handler on the first message 0 and reused for later messages.
     */
    private ProgressDialog progressDialog;
    public static RoomFragment getInstance(){
        if(null==instance){
            instance=new RoomFragment();
        }
        return instance;
    }
    private void showPicturePicker(Context context) {
        // Entry order fixes the positions handled below: 0 opens the local gallery, 1 the camera.
        final ArrayList<com.flyco.dialog.a.a> items = new ArrayList<com.flyco.dialog.a.a>();
        items.add(new com.flyco.dialog.a.a(getString(R.string.Local), 0));
        items.add(new com.flyco.dialog.a.a(getString(R.string.Photo), 0));
        final c dialog = new c(context, items);
        com.flyco.a.a.a showAnim = new com.flyco.a.a.a();
        com.flyco.a.b.a dismissAnim=new com.flyco.a.b.a();
        dialog.a(getString(R.string.ChoosePicture)).a(showAnim).b(dismissAnim).show();
        // Either choice dismisses the dialog after starting its activity, or after the permission
        // toast for the camera; results arrive in onActivityResult under 102 or 103.
        dialog.a(new com.flyco.dialog.b.b() {
            @Override
            public void a(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Picks any image type from external media; the chosen Uri arrives as the
                        // data of the result intent.
                        Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
                        innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(innerIntent, pickImageRequestCode);
                        break;
                    case 1:
                        launchCamera();
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    public RoomFragment() {
        currentRoomId=0;
    }

    private void showRoomOptions(final Context context,final Room room){
        // Array order gives the positions in the listener: 0 rename, 1 replace picture, 2 delete.
        String[] items=new String[]{getString(R.string.Rename),getString(R.string.ReplacePicture),getString(R.string.Delete)};
       final a_2 dialog=new a_2(context,items,null);
            dialog.a(getString(R.string.PleaseChoose));
            dialog.a(false);
            dialog. b(getString(R.string.Cancel));
            dialog.setCanceledOnTouchOutside(false);
            dialog.a(new com.flyco.dialog.b.b() {
                @Override
                public void a(AdapterView<?> parent, View view, int position, long id) {
                    if(position==0){
                        //重命名
                        dialog.dismiss();
                        // The room object is renamed in place and the adapter refreshed before it
                        // is stored, so the gallery shows the new name even if the database call
                        // throws; a DbException is only printed.
                        new NameInputDialog(getActivity(), new NameInputDialog.TextConfirmListener() {
                            @Override
                            public void onConfirm(String name) {
                                room.setName(name);
                                roomAdapter.notifyDataSetChanged();
                                com.lidroid.xutils.DbUtils dbUtils= DbInstance.getInstance().getDbUtils(getActivity());
                                try {
                                    dbUtils.a(room);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                    }else if(position==1){
                        //更换图片
                        dialog.dismiss();
                        // Keeps the room for changeRoomPic, which runs only after the picker and
                        // crop activities return.
                        RoomFragment.this.room=room;
                        showPicturePicker(context);
                    }else if(position==2) {
                        //删除房间
                        dialog.dismiss();
                        deleteRoom(room);
                    }
                }
            });
            dialog.show();
    }
    private void deleteRoom(Room room){
        // Deletion is refused while any lamp belongs to the room; the user only gets a toast and
        // nothing is removed.
        List<Lamp> lampsInRoom=LampManager.getLampsByRoom(room.getId());
        if(lampsInRoom.size()>0){
            Toast.makeText(getActivity(),getString(R.string.MakeSureNoLampInRoom),Toast.LENGTH_SHORT).show();
        }else{
            //删除房间的自定义背景文件
            File file=new File(room.getPicPath());
            // Files whose name starts with "default", such as the defaultScene9 path given to new
            // rooms, are kept; a per-room copy such as pic_room_id_5 written by changeRoomPic is
            // deleted.
            if(!file.getName().startsWith("default")){
                file.delete();
            }
            com.lidroid.xutils.DbUtils dbUtils = DbInstance.getInstance().getDbUtils(getActivity());
            try {
                //删除这个房间
                dbUtils.d(room);
                // For each scene found by roomId, its items are looked up by sceneId and passed to
                // the database before the scene list itself.
                List<Scene> scenes=dbUtils.findAll(Selector.from(Scene.class).where("roomId", "=", room.getId()));
                List<SceneItem> sceneItems;
                for (int i=0;i<scenes.size();i++){
                    sceneItems=dbUtils.findAll(Selector.from(SceneItem.class).where("sceneId","=",scenes.get(i).getSceneId()));
                    dbUtils.c(sceneItems);
                }

                dbUtils.c(scenes);
            } catch (DbException e) {
                e.printStackTrace();
            }
            //更新适配器数据
            roomAdapter.loadRooms(getActivity());
            roomAdapter.notifyDataSetChanged();
            //更新DbManager里面的值
            DbManager.getBitmapUtils(getActivity().getApplicationContext()).c();
            DbManager.getBitmapUtils(getActivity().getApplicationContext()).a();
            DbManager.getBitmapUtils(getActivity().getApplicationContext()).b();
        }
    }

    private void launchCamera() {
        // Without camera permission only a toast is shown and no capture is started.
        if(!PermissionUtils.hasCameraPermission(getActivity())){
            Toast.makeText(getActivity(),getString(R.string.ConfigPermission),Toast.LENGTH_SHORT).show();
        }else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to "temp.jpg" in the external cache dir. The capture result
            // handler then crops "temp.jpg" in DebugLog.getTempPath, so the two paths need to
            // point at the same file.
            File temp=new File(getActivity().getExternalCacheDir().getAbsolutePath(), "temp.jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(temp));
            startActivityForResult(intent, captureImageRequestCode);
        }
    }
    private void changeRoomPic(){
        //设置房间图片
        String picPath=DebugLog.getStoragePath(getActivity())+"/pic_room_id_"+room.getId();
        File destFile=new File(picPath);
        // temp.jpg holds the crop output, because cropImage writes back to the Uri it was given
        // and both the pick and capture paths crop this file.
        File srcFile=new File(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
        DebugLog.copyFile(srcFile,destFile,true);
        room.setPicPath(picPath);
        Log.i("","changePic:"+room.getPicPath());
        com.lidroid.xutils.DbUtils dbUtils= DbInstance.getInstance().getDbUtils(getActivity());
        try {
            dbUtils.a(room);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Cleared once the picture is stored; the next replacement sets it again through
        // showRoomOptions.
        room=null;
        //更新房间
        DbManager.initDb(getActivity());
        roomAdapter.notifyDataSetChanged();
    }
    public void cropImage(Uri uri) {
        // Uses the system crop action; the 3:2 aspect matches the 600 by 400 output, since 600/400
        // = 3/2.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");// uri是已经选择的图片Uri
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 3);// 裁剪框比例
        intent.putExtra("aspectY", 2);
        intent.putExtra("outputX", 600);// 输出图片大小
        intent.putExtra("outputY", 400);
        // With return-data false the cropped image is not sent back in the intent but written to
        // EXTRA_OUTPUT, here the same Uri as the source, overwriting it.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  // 也可以是 PNG
        // The result returns under 106, where changeRoomPic copies the cropped file.
        startActivityForResult(intent, 106);
    }
    public void setOnRoomChangeListener(RoomChangeListener listener){
        this.roomChangeListener=listener;
    }
    public void setOnSwitchListener(SwitchListener listener){
        this.switchListener=listener;
    }
    /**
     * Follows the first lamp of the current room: on shows switch_on and the lighting overlay, off
     * hides the overlay; a room with no lamps leaves both views as they were.
     */
    public void updateSwitchState(){
        List<Lamp> lampsInRoom=LampManager.getLampsByRoom(currentRoomId);
        if(lampsInRoom.size()>0){
            if(lampsInRoom.get(0).isOn()){
                switchButton.setImageResource(R.drawable.switch_on);
                lampLightingView.setVisibility(View.VISIBLE);
            }else {
                switchButton.setImageResource(R.drawable.switch_off);
                lampLightingView.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Told the selected room id each time the gallery selection changes.
     */
    interface RoomChangeListener{
        void onRoomChanged(int roomId);
    }
    /**
     * Told the new on/off state after the switch button toggles a room.
     */
    interface SwitchListener{
        void onSwitchChanged(boolean isOn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(RoomFragment.class.getSimpleName(),"onActivityResult -requestCode:"+requestCode+" resultCode:"+resultCode);
        switch (requestCode) {
            case pickImageRequestCode:
                // Cancelled picks fall through without any change.
                if (resultCode == Activity.RESULT_OK) {
                    final Intent intent = data;
                    // Decoding, scaling and writing run off the main thread; progress is shown
                    // through handler messages 0 (show) and 1 (hide).
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("", "开始处理图片");
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessage(msg);
                            Uri originalUri = intent.getData();
                            Log.e("uri", originalUri.toString());
                            ContentResolver resolver = getActivity().getContentResolver();
                            try {
                                InputStream input = resolver.openInputStream(originalUri);
                                Bitmap originalBitmap = BitmapFactory.decodeStream(input);
                                input.close();
                                // Not a picture: the dialog is hidden and nothing is cropped.
                                if (originalBitmap == null) {
                                    // A stream that does not decode to an image hides the dialog
                                    // and stops without cropping.
                                    handler.sendEmptyMessage(1);
                                    return;
                                }
                                originalBitmap = BitmapUtils.scaleBitmap(originalBitmap, 800, 800);
                                Log.i("", "处理后的bitmap width:" + originalBitmap.getWidth() + " height:" + originalBitmap.getHeight());
                                //保存图片
                                FileOutputStream fout = null;
                                try {
                                    fout = new FileOutputStream(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
                                    // The scaled bitmap is written in PNG format despite the .jpg
                                    // name; PNG ignores the quality value of 100.
                                    originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                                    fout.flush();
                                    fout.close();
                                    Log.i("", "cache pic 已经保存");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(1);
                                    return;
                                }
                                // The dialog is hidden before the crop starts; a failed write
                                // hides it and crops nothing.
                                msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                                File cacheFile = new File(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
                                // The crop overwrites this same temp file, which changeRoomPic
                                // later copies into storage.
                                cropImage(Uri.fromFile(cacheFile));
                            } catch (IOException e) {
                                Log.e("Exception", e.getMessage(), e);
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }).start();

                }
                break;
            case captureImageRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                   // The capture result is read from the temp path rather than from data, since
                   // the camera was given an output file.
                   cropImage(Uri.fromFile(new File(DebugLog.getTempPath(getActivity()) + "/temp.jpg")));
                }
                break;
            case 105:
                if (resultCode == Activity.RESULT_OK) {
                    // Crops whatever Uri the result intent carries.
                    cropImage(data.getData());
                }
                break;
            case 106:
                if (resultCode == Activity.RESULT_OK) {
                   // A successful crop finishes the picture replacement started from
                   // showRoomOptions.
                   changeRoomPic();
                }
            break;
        }

    }
    /**
     * Bound to the looper of the thread that created the fragment, it lets the background decoder
     * show the progress dialog with 0 and dismiss it with 1.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    if(null==progressDialog){
                        progressDialog=new ProgressDialog(getActivity());
                        // Not cancelable, so it stays on screen until message 1 arrives.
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_room,container,false);
        EcoGallery gallery=(EcoGallery) view.findViewById(R.id.gallery);
        lampLightingView=(ImageView) view.findViewById(R.id.bg_lamp_lighting);
        // The adapter's last position is the add-room entry; the click and long-click listeners
        // below treat it differently from real rooms.
        roomAdapter =new RoomGalleryAdapter(getActivity());
        gallery.setAdapter(roomAdapter);

        gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                // The shared selected-lamp list and the switch are updated before the listener is
                // told, so the listener sees both already set for the new room.
                currentRoomId= roomAdapter.getRoom(position).getId();
                LampManager.selectedLamps=LampManager.getLampsByRoom(currentRoomId);
                roomAdapter.setSelectedIndex(position);
                updateSwitchState();
                if(null!=roomChangeListener){
                    Log.i("","RoomChanged--roomId:"+currentRoomId);
                    roomChangeListener.onRoomChanged(currentRoomId);
                }
            }
        });
        gallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                //自定义房间
                if(position==roomAdapter.getCount()-1){
                    new NameInputDialog(getActivity(), new NameInputDialog.TextConfirmListener() {
                        @Override
                        public void onConfirm(String name) {
                            Room room=new Room();
                            room.setName(name);
                            // New rooms use the defaultScene9 picture; its "default" prefix keeps
                            // deleteRoom from removing that shared file.
                            room.setPicPath(DebugLog.getStoragePath(getActivity())+"/defaultScene9");
                            com.lidroid.xutils.DbUtils dbUtils= DbInstance.getInstance().getDbUtils(getActivity());
                            try {
                                dbUtils.c(room);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            //在数据库里面创建默认场景
                            LampManager.createDefaultScenes(getActivity(),room);
                            // Reloads after the room and its default scenes exist so the new entry
                            // shows up in the gallery.
                            roomAdapter.loadRooms(getActivity());
                            roomAdapter.notifyDataSetChanged();
                        }
                    }).show();
                }
            }
        });
        /**
         * 房间的长按事件，弹出选项对话框，包括改名、更换图片、删除操作
         */
        gallery.setOnItemLongClickListener(new EcoGalleryAdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                // Long presses on the add-room entry open no options; true is returned in every
                // case, so the press counts as handled.
                if(position!=roomAdapter.getCount()-1) {
                    Room room=roomAdapter.getRooms().get(position);
                    showRoomOptions(getActivity(),room);
                }
                return true;
            }
        });
        switchButton=(ImageButton) view.findViewById(R.id.imageButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Lamp> lampsInRoom=LampManager.getLampsByRoom(currentRoomId);
                if(0==lampsInRoom.size()){
                    Toast.makeText(getActivity(),getString(R.string.NoLampInRoom),Toast.LENGTH_SHORT).show();
                }else {
                    // The whole room follows the first lamp: every lamp is set to the opposite of
                    // lamp 0, so a room with lamp 0 on and lamp 1 off ends with both off.
                    boolean isOn=lampsInRoom.get(0).isOn();
                    for (int i=0;i<lampsInRoom.size();i++){
                        Lamp lamp=lampsInRoom.get(i);
                        lamp.setOn(!isOn);
                        // Each lamp is sent 17 when it is now on and 18 when it is now off,
                        // addressed by its ip and lamp id.
                        DataService.getInstance().send(getActivity(),lamp.getIp(),163,lamp.getLampId(),lamp.isOn()?17:18);
                    }
                    // The button image is set from the new state of lamp 0, the same rule
                    // updateSwitchState uses.
                    if(lampsInRoom.get(0).isOn()){
                        switchButton.setImageResource(R.drawable.switch_on);
                        lampLightingView.setVisibility(View.VISIBLE);
                    }else {
                        switchButton.setImageResource(R.drawable.switch_off);
                        lampLightingView.setVisibility(View.INVISIBLE);
                    }
                    if(switchListener!=null){
                        switchListener.onSwitchChanged(lampsInRoom.get(0).isOn());
                    }
                }
            }
        });
        // Applies the current room's state when the view is built; currentRoomId is 0 on a new
        // instance or the last selected room on the reused singleton.
        updateSwitchState();
        return view;
    }
}
