/*
 * Shows a small popup with a brightness bar that drives a group of lamps. showAt takes the lamp
 * list, picks an arrow background from the parent view's tags and opens the popup either below the
 * parent or, when the parent's bottom reaches the stored screen height, above it. Each change of
 * the bar writes the value into every lamp and sends one DataService message per lamp. showAt and
 * the bar share one Handler and dismissTask, so every interaction pushes the automatic close back
 * to two seconds later.
 */
package com.zalderix.multylamp.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;

import java.util.ArrayList;
import java.util.List;

public class LightnessPopup extends PopupWindow {
    private View contentView;
    private final SeekBar lightnessBar;
    private Handler handler;
    private Runnable dismissTask;
    /**
     * Pixel height subtracted when the popup opens above its parent; it is a fixed value, not one
     * measured from the layout.
     */
    private final int popupHeight = 163;
    private List<Lamp> lamps = new ArrayList<Lamp>();
    private Context context;

    public LightnessPopup(final Activity activity) {
        context = activity;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_lightness, null);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable, so the window beneath keeps key input, while touches outside the popup
        // are still allowed.
        setFocusable(false);
        setOutsideTouchable(true);
        update();
        // A transparent window background, so only the arrow background that showAt puts on the
        // content view is visible.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);
        setAnimationStyle(R.style.AnimationPreview);

        lightnessBar = (SeekBar)contentView.findViewById(R.id.bar_lightness);
        ImageView img = (ImageView)contentView.findViewById(R.id.edit);
        // Progress runs from 0 to 200 and is passed unchanged as each lamp's lightness.
        lightnessBar.setMax(200);
        lightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.i("","onProgressChanged");
                Lamp lamp;
                for(int j=0;j<lamps.size();j++){
                    lamp = lamps.get(j);
                    lamp.setLightness(i);
                    DataService.getInstance().send(activity, lamp.getIp(), 162, lamp.getLampId(), i);
                }
                // Removing the pending close before posting it again keeps the popup open while
                // the bar is dragged; it closes 2000 ms after the last change.
                handler.removeCallbacks(dismissTask);
                handler.postDelayed(dismissTask,2000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Bound to the looper of the thread that builds the popup, so dismissTask runs on that
        // thread.
        handler = new Handler();
        dismissTask = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };
    }

    /**
     * Works as a toggle: a call while the popup is visible closes it. The parent needs Integer
     * tags, both the plain tag and the one under R.string.tag2, because unboxing a missing tag
     * throws.
     */
    public void showAt(View parent,int lightness,List<Lamp> lamps){
        if (!isShowing()) {
            this.lamps = lamps;
            int parentTop = parent.getTop();
            int parentHeight = parent.getHeight();
            int screenH = (Integer)parent.getTag(R.string.tag2);
            Log.i("","parentTop:"+parentTop);
            Log.i("","parentHeight:"+parentHeight);
            Log.i("","screenH:"+screenH);
            // The parent's tag tells which column it sits in; pick the matching arrow background
            switch ((Integer) parent.getTag()) {
                case 0:
                if ((parentTop + parentHeight) >= screenH) {
                    contentView.setBackgroundResource(R.drawable.bg_pop_left_down);
                }else {
                    contentView.setBackgroundResource(R.drawable.bg_pop_left);
                }
                break;
                case 1:
                if ((parentTop + parentHeight) >= screenH) {
                    contentView.setBackgroundResource(R.drawable.bg_pop_center_down);
                }else {
                    contentView.setBackgroundResource(R.drawable.bg_pop_center);
                }
                break;
                case 2:
                if ((parentTop + parentHeight) >= screenH) {
                    contentView.setBackgroundResource(R.drawable.bg_pop_right_down);
                }else {
                    contentView.setBackgroundResource(R.drawable.bg_pop_right);
                }

                break;
            }
            // With an empty lamp list the bar keeps its previous position.
            if(lamps.size()>0){
                lightnessBar.setProgress(lightness);
            }
            // With parentHeight 100 the y offset is -100 - 163 - 18 = -281, which lifts the popup
            // above the parent; otherwise it sits 18 px below.
            if((parentTop + parentHeight) >= screenH){
                this.showAsDropDown(parent, 0,-parentHeight - popupHeight- 6 * 3);
            }else{
                this.showAsDropDown(parent, 0, 6 * 3);
            }
        }else {
            dismiss();
        }
        // Auto-dismiss two seconds after the last interaction
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask,2000);
    }
}
