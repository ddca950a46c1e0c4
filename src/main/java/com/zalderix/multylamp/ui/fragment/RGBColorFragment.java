package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.activity.ImageSliderActivity;
import com.zalderix.multylamp.ui.widget.SelfView;

import java.util.List;

public class RGBColorFragment extends Fragment implements View.OnClickListener, SelfView.OnGetColorListener{
    private SeekBar lightnessBar;
    private ImageView lightnessBackground;
    private TextView modeLabel;
    private ImageButton upButton;
    private ImageView dotWhite,dotBlue,dotCyan,dotOrange,dotGreen,dotRed,dotMagenta;
    /**
     * Same list object as LampManager.selectedLamps, assigned in onCreateView before anything
     * reads it.
     */
    List<Lamp> lamps;

    /**
     * Start and latest Y of a touch on upButton, compared to detect an upward swipe.
     */
    float touchStartY=0,touchCurrentY=0;
    /**
     * Static, so the last chosen color outlives this fragment and initSeekBar shows it again when
     * the view is rebuilt; 0, the default, means no color chosen yet.
     */
    private static int currentColor;

    /**
     * A color of 0 leaves the swatch as it is, while the label is always refreshed from the first
     * selected lamp.
     */
    private void updateColorDisplay(int color){
        if (color!=0){
            lightnessBackground.setImageDrawable(new ColorDrawable(color));
        }

        Lamp lamp = LampManager.selectedLamps.get(0);
        if (lamp.isOn()){
            if (lamp.getModeId()>=11 && lamp.getModeId()<=18){
                //闪变潜变模式，显示Speed
                modeLabel.setText(getString(R.string.Speed));
            }else{
                modeLabel.setText(getString(R.string.Light));
            }
        }else{
            modeLabel.setText(getString(R.string.Light));
        }
    }

    private void initDotView(View view){
        dotWhite = (ImageView) view.findViewById(R.id.dot_white);
        dotBlue = (ImageView) view.findViewById(R.id.dot_blue);
        dotCyan = (ImageView) view.findViewById(R.id.dot_cyan);
        dotOrange = (ImageView) view.findViewById(R.id.dot_orange);
        dotGreen = (ImageView) view.findViewById(R.id.dot_green);
        dotRed = (ImageView) view.findViewById(R.id.dot_red);

        ImageView[] dots = new ImageView[]{dotWhite,dotBlue,dotCyan,dotOrange,dotGreen,dotRed,dotMagenta};
        // Row i holds the red, green and blue values for dots[i].
        final int[][] rgb = new int[][]{{255,255,255},{0,0,255},{51,241,48},{253,160,53},{0,255,0},{255,0,0},{255,52,232}};
        for (int i=0;i<dots.length;i++){
            final int finalI = i;
            dots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap writes the preset to every selected lamp and sends it with 0xa1. It
                    // also resets the mode to 0, so the bar controls lightness again.
                    for (int j=0;j<lamps.size();j++){
                        Lamp lamp = lamps.get(j);
                        lamp.setR(rgb[finalI][0]);
                        lamp.setG(rgb[finalI][1]);
                        lamp.setB(rgb[finalI][2]);
                        DataService.getInstance().send(getActivity(),lamp.getIp(),0xa1,lamp.getLampId(),rgb[finalI][0],rgb[finalI][1],rgb[finalI][2]);
                        lamp.setModeId(0);
                    }
                }
            });
        }
    }

    /**
     * Reuses the six color-dot views as mode buttons, replacing each image with a mode icon.
     */
    private void initModeView(View view){
        dotWhite = (ImageView) view.findViewById(R.id.dot_white);
        dotBlue = (ImageView) view.findViewById(R.id.dot_blue);
        dotCyan = (ImageView) view.findViewById(R.id.dot_cyan);
        dotOrange = (ImageView) view.findViewById(R.id.dot_orange);
        dotGreen = (ImageView) view.findViewById(R.id.dot_green);
        dotRed = (ImageView) view.findViewById(R.id.dot_red);

        ImageView[] dots = new ImageView[]{dotWhite,dotBlue,dotCyan,dotOrange,dotGreen,dotRed};
        // Each row is {icon, mode id}; the dots map in order to modes 12, 13, 14, 16, 17 and 18.
        final int[][] modes = new int[][]{{R.drawable.mode_2,12},{R.drawable.mode_3,13},{R.drawable.mode_4,14},{R.drawable.mode_6,16},{R.drawable.mode_7,17},{R.drawable.mode_8,18}};
        for (int i=0;i<dots.length;i++){
            dots[i].setImageResource(modes[i][0]);
            final int finalI = i;
            dots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Lamp> lamps = LampManager.selectedLamps;
                    // The choice is made from the first lamp for all lamps. Tapping the mode
                    // the first lamp already runs while it is on returns every lamp to mode 0;
                    // otherwise every lamp takes the tapped mode. Example: first lamp on in
                    // mode 14, tapping the third button gives mode 0.
                    boolean backToColor = lamps.get(0).getModeId()==modes[finalI][1] && lamps.get(0).isOn();
                    for (int j=0;j<lamps.size();j++){
                        Lamp lamp = lamps.get(j);
                        if (backToColor){
                            //当前模式是点击模式
                            lamp.setModeId(0); //设置为颜色选择模式
                            // setProgress fires the bar listener, which writes the value to every
                            // selected lamp's lightness and sends it. Each lamp's command is
                            // chosen from its mode and power at that moment.
                            lightnessBar.setProgress(lamp.getLightness());
                        }else{
                            lamp.setModeId(modes[finalI][1]);
                            // A newly started mode puts the bar at 100, the middle of its 0-200
                            // range.
                            lightnessBar.setProgress(100);
                        }
                        lamp.setOn(true);
                        DataService.getInstance().send(getActivity(),lamp.getIp(),0xa5,lamp.getLampId(),modes[finalI][1]);
                        getActivity().invalidateOptionsMenu();
                    }
                    // Redraws the label for the new mode; currentColor is passed only so a stored
                    // color stays painted.
                    updateColorDisplay(currentColor);
                }
            });
        }
    }

    private void initSeekBar(View view){
        // Reads the first lamp, so lamps must already be set and non-empty.
        final Lamp lamp = lamps.get(0);
        lightnessBar = (SeekBar) view.findViewById(R.id.bar_lightness);
        lightnessBackground = (ImageView) view.findViewById(R.id.seekBar_bg);
        modeLabel = (TextView) view.findViewById(R.id.lightOrSpeed);
        if (currentColor!=0){
            updateColorDisplay(currentColor);
        }

        if (lamp.isOn()){
            if (lamp.getModeId()>=11 && lamp.getModeId()<=18){
                //闪变潜变模式，显示Speed
                modeLabel.setText(getString(R.string.Speed));
            }else{
                modeLabel.setText(getString(R.string.Light));
            }
        }else{
            modeLabel.setText(getString(R.string.Light));
        }
        // Range 0 to 200; the raw progress is sent to the lamps unchanged.
        lightnessBar.setMax(200);
        lightnessBar.setProgress(lamp.getLightness());
        lightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("","onProgressChanged");

                for (int i = 0; i < lamps.size(); i++){
                    Lamp lamp = lamps.get(i);
                    lamp.setLightness(progress);
                    // Same rule as the label: speed command 0xa4 only when the lamp is on and in
                    // modes 11 to 18, otherwise lightness 0xa2. Either way the value is stored as
                    // lightness.
                    int command = 0xa2;
                    if (lamp.isOn()){
                        if (lamp.getModeId() >=11 && lamp.getModeId()<=18){
                            command = 0xa4;
                        }
                    }
                    DataService.getInstance().send(getActivity(),lamp.getIp(),command,lamp.getLampId(),progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initView(View view){
        upButton = (ImageButton) view.findViewById(R.id.btn_up);
        upButton.setOnClickListener(this);
        upButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    touchStartY = motionEvent.getY();
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                    touchCurrentY = motionEvent.getY();
                    // A move more than 2 pixels above the press point opens ImageSliderActivity.
                    // Returning false lets the click listener still receive the touch.
                    if(touchStartY - touchCurrentY >2){
                        Intent intent = new Intent(getActivity(), ImageSliderActivity.class);
                        startActivity(intent);
                    }
                }
                return false;
            }
        });
        // Hidden, so neither the swipe nor the click can fire while it stays gone.
        upButton.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must be set before initSeekBar, which reads lamps.get(0) and whose listener iterates
        // this list.
        lamps = LampManager.selectedLamps;
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_rgb,container,false);
        SelfView selfView = (SelfView) view.findViewById(R.id.selfView);
        selfView.setOngetColorListener(this);
        selfView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.seek_rgb));


        // Runs before initModeView because the mode buttons move lightnessBar.
        initSeekBar(view);

        initModeView(view);
        initView(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Lamp lamp = LampManager.selectedLamps.get(0);
        menu.add(0, 200, 200, "").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 200:
                List<Lamp> lamps = LampManager.selectedLamps;
                // The new state is the opposite of the first lamp's and is applied to every
                // selected lamp.
                boolean isOn = lamps.get(0).isOn();
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setOn(!isOn);
                    if (lamp.isOn()){
                        //开灯
                        DataService.getInstance().send(getActivity(),lamp.getIp(),0xa3,lamp.getLampId(),0x11);
                        int r=0,g=0,b=0;
                        // no stored color yet: fall back to red
                        if (lamp.getR()==0 && lamp.getG()==0 && lamp.getB()==0){
                            r=255;
                        }else{
                            r=lamp.getR();
                            g=lamp.getG();
                            b=lamp.getB();
                        }
                        DataService.getInstance().send(getActivity(),lamp.getIp(),0xa1,lamp.getLampId(),r,g,b);
                        // Alpha is forced to 0xFF; the red fallback gives 0xFFFF0000, which is
                        // nonzero, so updateColorDisplay paints the swatch.
                        currentColor = Color.argb(0xFF, r,g,b);
                        updateColorDisplay(currentColor);
                    }else{
                        //关灯
                        DataService.getInstance().send(getActivity(),lamp.getIp(),0xa3,lamp.getLampId(),0x12);
                    }
                }
                // Redraws the switch icon from the first lamp's new state.
                getActivity().invalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onColorChanged(int r, int g, int b) {
        // SelfView calls this with the picked color. Every selected lamp takes it, drops any mode
        // for mode 0 and is marked on.
        for (int i=0;i<lamps.size();i++){
            Lamp lamp = lamps.get(i);
            lamp.setR(r);
            lamp.setG(g);
            lamp.setB(b);
            DataService.getInstance().send(getActivity(),lamp.getIp(),0xa1,lamp.getLampId(),r,g,b);
            lamp.setModeId(0);
            lamp.setOn(true); //选色时，如果开关状态为close，改变成open
            // Example: r,g,b of 255,128,0 gives 0xFFFF8000.
            currentColor = Color.argb(0xFF, r,g,b);
            updateColorDisplay(currentColor);
        }
        // Turns the menu icon to on when picking a color switched the lamps on.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // A plain tap opens ImageSliderActivity, the same target as the swipe.
            case R.id.btn_up:
                Intent intent = new Intent(getActivity(), ImageSliderActivity.class);
                startActivity(intent);

                break;
        }
    }
}
