/*
 * Lets the user pick a colour from temp.jpg in the external cache directory and applies it live to
 * every selected lamp. The picture, scaled to fit 500x500, is shown in a SelfView that reports
 * touched colours to onColorChanged, which sends them to each lamp and keeps the last one in
 * selectedColor; a seek bar sets lightness for all selected lamps. Every exit goes through
 * finishWithResult, which returns the colour, the first lamp's lightness and an isCancel flag.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.flyco.dialog.b.a;
import com.flyco.dialog.d.b_2;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.SelfView;
import com.zalderix.multylamp.util.BitmapUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelfColorActivity extends BaseActivity implements SelfView.OnGetColorListener {
    /**
     * Taken from LampManager.selectedLamps; the first lamp supplies both the starting and the
     * returned lightness.
     */
    private List<Lamp> lamps;
    private View colorView;
    /**
     * Becomes true on the first colour callback; until then Save shows the reminder again instead
     * of finishing.
     */
    private boolean colorPicked;
    /**
     * Last colour sent; onCreate starts it at red 255, and it is the single entry returned in
     * jcolorList.
     */
    JColor selectedColor = new JColor();

    /**
     * Shows the reminder asking the user to pick a colour; both callbacks only dismiss it.
     */
    private void showPickColorReminder() {
        final b_2 dialog = new b_2(SelfColorActivity.this);
        dialog.a(getString(R.string.KindlyReminder))
                .b(getString(R.string.PleasePickColor))
                .a("", getString(R.string.OK));
        dialog.a(new a() {
            @Override
            public void a() {
                dialog.dismiss();
            }
        }, new a() {
            @Override
            public void a() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_color007);
        colorView = findViewById(R.id.view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.menu_close);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.SelfDefine));
        lamps = LampManager.selectedLamps;
        FrameLayout parent = (FrameLayout) findViewById(R.id.parent);
        FileInputStream fis = null;
        try {
            // Reads temp.jpg from getExternalCacheDir directly.
            fis = new FileInputStream(getExternalCacheDir().getAbsolutePath() + "/temp.jpg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            if (fis != null) fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without the picture there is nothing to pick from, so the screen closes as cancelled.
        if (bitmap == null) {
            finishWithResult(true);
            return;
        }
        Log.i("", "处理前的bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
        Bitmap scaledImage = BitmapUtils.scaleToFit(bitmap, 500, 500);
        SelfView selfView = new SelfView(this, scaledImage);
        selfView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        selfView.setOngetColorListener(this);
        parent.addView(selfView);
        SeekBar lightnessBar = (SeekBar) findViewById(R.id.bar_lightness);
        // Range 0–200, starting at the first lamp's lightness; each change sets lightness on every
        // selected lamp and sends it with code 162.
        lightnessBar.setMax(200);
        lightnessBar.setProgress(lamps.get(0).getLightness());
        lightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("", "onProgressChanged");
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setLightness(progress);
                    DataService.getInstance().send(SelfColorActivity.this, lamp.getIp(), 162,
                            lamp.getLampId(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        selectedColor.setR(255);
        showPickColorReminder();
    }

    @Override
    public void onColorChanged(int r, int g, int b) {
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            DataService.getInstance().send(this, lamp.getIp(), 161,
                    lamp.getLampId(), r, g, b);
            lamp.setModeId(0);
            selectedColor.setR(r);
            selectedColor.setG(g);
            selectedColor.setB(b);
        }
        colorView.setBackgroundColor(Color.argb(255, r, g, b));
        colorPicked = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(1, 1, 1, getString(R.string.Save));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult(true);
                break;
            case 1:
                if (colorPicked) {
                    finishWithResult(false);
                } else {
                    showPickColorReminder();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press is turned into a cancelled result instead of the default finish, and
        // consumed by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithResult(true);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Always sets RESULT_OK; the caller tells cancel from save by the isCancel extra, and gets the
     * first lamp's lightness and selectedColor as a one-element list.
     */
    private void finishWithResult(boolean isCancel) {
        Intent intent = new Intent(this, ControlActivity.class);
        intent.putExtra("isCancel", isCancel);
        intent.putExtra("lightness", lamps.get(0).getLightness());
        intent.putExtra("groupControlling", LampManager.groupControlling);
        ArrayList<JColor> list = new ArrayList<>();
        list.add(selectedColor);
        intent.putParcelableArrayListExtra("jcolorList", list);
        setResult(RESULT_OK, intent);
        finish();
    }
}
