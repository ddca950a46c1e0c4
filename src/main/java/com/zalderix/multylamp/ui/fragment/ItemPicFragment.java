/*
 * Lists lighting modes in a RecyclerView and lets the user build a custom mode from a picture. The
 * add button leads through a chain of activity results: a gallery pick or camera shot, a square
 * 500 by 500 crop (request code 6), then SelfColorActivity, whose colours and lightness become an
 * ImageSelfDefine007 appended to the adapter. Gallery images are decoded on a worker thread that
 * drives a progress dialog through uiHandler. The options menu holds a power switch that toggles
 * every lamp in LampManager.selectedLamps and sends the matching command through DataService. Both
 * the menu and the toggle read selectedLamps.get(0), so that list must not be empty.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.flyco.dialog.a.a;
import com.flyco.dialog.b.b;
import com.flyco.dialog.d.c;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.activity.SelfColorActivity;
import com.zalderix.multylamp.ui.adapter.ModeListAdapter;
import com.zalderix.multylamp.util.BitmapUtils;
import com.zalderix.multylamp.util.DebugLog;
import com.zalderix.multylamp.util.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ItemPicFragment extends Fragment {
    private ModeListAdapter imageAdapter;
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    private ProgressDialog progressDialog;
    /**
     * Mode sent to a lamp that is switched on while its modeId is outside 1 to 8; it is public
     * static, so other code can change it for all instances.
     */
    public static int defaultModeId = 1;

    /**
     * Request codes for the gallery, the camera and the colour picker; the crop uses the literal
     * 6.
     */
    final int pickPhotoRequestCode = 2;
    final int capturePhotoRequestCode = 3;
    final int colorPickRequestCode = 4;

    /**
     * Created on the main thread, so the worker in onActivityResult posts here to reach the
     * progress dialog: what 0 shows it, creating it on first use, and what 1 hides it and scrolls
     * to the last item.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false); // 设置是否可以通过点击Back键取消
                        progressDialog.setMessage("please waiting");
                    }
                    progressDialog.show();

                    break;
                case 1:
                    progressDialog.dismiss();
                    recyclerView.scrollToPosition(imageAdapter.getItemCount() - 1);
                    break;
            }
        }
    };

    private void showImageSourceDialog() {
        ArrayList<a> mMenuItems = new ArrayList<>();
        // Position 0 opens the gallery and position 1 the camera; the dialog is dismissed after
        // either choice.
        mMenuItems.add(new a("Local", 0));
        mMenuItems.add(new a("Photo", 0));
        final c dialog = new c(getActivity(), mMenuItems);
        dialog.a(getString(R.string.ChoosePicture)).a(new com.flyco.a.a.a()).b(new com.flyco.a.b.a()).show();
        dialog.a(new b() {
            @Override
            public void a(AdapterView<?> parent, View view, int position, long l) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "image/*");
                        startActivityForResult(intent, pickPhotoRequestCode);
                        break;
                    case 1:
                        takePhoto();
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    private void takePhoto() {
        // If the permission check fails, only a toast is shown and the camera is not opened.
        if (!PermissionUtils.hasCameraPermission(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.ConfigPermission), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getActivity().getExternalCacheDir().getAbsolutePath(), "temp.jpg")));//指定存储路径，这样就可以保存原图了
        startActivityForResult(intent, capturePhotoRequestCode);
    }

    private void openColorPicker() {
        Intent intent = new Intent(getActivity(), SelfColorActivity.class);
        startActivityForResult(intent, colorPickRequestCode);
    }

    /**
     * Requests a 1:1 crop scaled to 500 by 500 and, with return-data false, writes the result back
     * over the same uri; the answer arrives as request code 6.
     */
    public void cropImage(Uri uri) {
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, which has already looked up recyclerView and addButton.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView
                .getContext()));
        imageAdapter = new ModeListAdapter(getActivity());
        recyclerView.setAdapter(imageAdapter);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("", "onActivityResult -requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (requestCode) {
            case pickPhotoRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    //打开一个进度条
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uiHandler.sendEmptyMessage(0);
                            Uri uri = data.getData();//原图的Uri
                            Log.e("uri", uri.toString());
                            //得到bitmap
                            ContentResolver contentResolver = getActivity().getContentResolver();
                            try {
                                InputStream input = contentResolver.openInputStream(uri);
                                Bitmap originBitmap = BitmapFactory.decodeStream(input);
                                input.close();
                                // Not a picture: the dialog is hidden and nothing is cropped.
                                if (originBitmap == null) {
                                    uiHandler.sendEmptyMessage(1);
                                    return;
                                }
                                // Scaled with bounds of 800 by 800, then written to temp.jpg in
                                // the temp directory with PNG compression, for which the quality
                                // argument of 100 has no effect.
                                Bitmap resultBitmap = BitmapUtils.scaleToFit(originBitmap, 800, 800);
                                Log.i("","处理后的bitmap width:"+resultBitmap.getWidth()
                                +" height:"+resultBitmap.getHeight());
                                try {
                                    FileOutputStream outStream = new FileOutputStream(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
                                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                    outStream.flush();
                                    outStream.close();
                                    Log.i("", "cache pic 已经保存");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    uiHandler.sendEmptyMessage(1);
                                    return;
                                }
                                // The progress dialog is hidden before the crop starts; a failed
                                // write hides it and crops nothing.
                                uiHandler.sendEmptyMessage(1);
                                File file = new File(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
                                // Called from the worker thread; cropImage only builds an Intent
                                // and starts the crop activity.
                                cropImage(Uri.fromFile(file));
                            } catch (IOException e) {
                                Log.e("Exception", e.getMessage(), e);
                                uiHandler.sendEmptyMessage(1);
                            }
                        }
                    }).start();

                }
                break;
            case capturePhotoRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result is cropped from temp.jpg in the DebugLog temp directory.
                    recyclerView.scrollToPosition(imageAdapter.getItemCount() - 1);
                    File file = new File(DebugLog.getTempPath(getActivity()) + "/temp.jpg");
                    cropImage(Uri.fromFile(file));

                }
                break;
            case 5:
            {
                if (resultCode == Activity.RESULT_OK) {

                    cropImage(data.getData());

                }
                break;
            }

            case 6:
            {
                if (resultCode == Activity.RESULT_OK) {
                    // A finished crop leads straight to the colour picker.
                    openColorPicker();
                }
                break;
            }
            case colorPickRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    // A result marked isCancel adds nothing; otherwise the colour list, lightness
                    // and group flag form a new custom mode that is appended at the end and
                    // scrolled to.
                    boolean isCancel = data.getBooleanExtra("isCancel", false);
                    if (!isCancel) {
                        ArrayList jcolorList = data.getParcelableArrayListExtra("jcolorList");
                        int r = data.getIntExtra("r", 0);
                        int g = data.getIntExtra("g", 0);
                        int b = data.getIntExtra("b", 0);
                        int lightness = data.getIntExtra("lightness", 0);
                        boolean isGroup = data.getBooleanExtra("groupControlling", false);
                        Log.i("", "Get color r:" + r + " g:" + g + " b:" + b);

                        ImageSelfDefine007 customMode = new ImageSelfDefine007();
                        customMode.setJColors(jcolorList);
                        customMode.setLightness(lightness);
                        customMode.setGroupControlling(isGroup);
                        imageAdapter.addSelfDefineMode(customMode);
                        recyclerView.scrollToPosition(imageAdapter.getItemCount() - 1);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The switch icon reflects only the first selected lamp; invalidateOptionsMenu after a
        // toggle rebuilds it.
        Lamp lamp = LampManager.selectedLamps.get(0);
        MenuItem item= menu.add(0, 200, 200, "");
        if (lamp.isOn()) {
            item.setIcon(R.drawable.ic_switch_on);
        } else {
            item.setIcon(R.drawable.ic_switch_off);
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("","ItemPicFragment onCreateView");
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.info_details_fragment,
                container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 200: {
                List<Lamp> items = LampManager.selectedLamps;
                // Every selected lamp is set to the opposite of the first lamp's state, so mixed
                // states become uniform: if the first is on and the second off, both end up off.
                boolean on = items.get(0).isOn();
                for (int i = 0; i < items.size(); i++) {
                    Lamp lamp = items.get(i);
                    lamp.setOn(!on);
                    if (lamp.isOn()) {
                        // A lamp switched on with modeId 1 to 8 gets command 0xA3 with 17; any
                        // other modeId gets 0xA5 with defaultModeId, which also becomes its
                        // modeId, e.g. modeId 12 becomes 1 by default.
                        if (lamp.getModeId() >= 1 && lamp.getModeId() <= 8) {
                            DataService.getInstance().send(getActivity(), lamp.getIp(), 0xA3, lamp.getLampId(), 17);
                        } else {
                            DataService.getInstance().send(getActivity(), lamp.getIp(), 0xA5, lamp.getLampId(), defaultModeId);
                            lamp.setModeId(defaultModeId);
                        }
                    } else {
                        // Switching off always sends 0xA3 with 18, whatever the mode.
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xA3, lamp.getLampId(), 18);
                    }
                }
                imageAdapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the list each time the page becomes visible; the null check covers calls made
        // before onActivityCreated has built the adapter.
        if (isVisibleToUser) {
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
        }
    }
}
