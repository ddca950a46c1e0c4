/*
 * Controls the currently selected lamps from one screen. A power image and a menu item toggle
 * them, a circular seek bar sets each lamp's lightness_d, and a straight seek bar sends a split
 * value pair. Every handler loops over LampManager.selectedLamps and sends through DataService,
 * while the first lamp in that list decides the toggle direction and what the widgets show. That
 * list must hold at least one lamp whenever the view is built, the menu is created or the page
 * becomes visible.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.CircularSeekBar;

import java.util.List;

public class DoubleColorFragment extends Fragment {

    /**
     * Shared by every instance, this holds the last lightness set on the circular bar (0..200).
     * The menu toggle writes it back to all selected lamps; it starts at 50.
     */
    private static int lastLightness = 50;

    /**
     * This is the same list object as LampManager.selectedLamps, not a copy, so later changes to
     * that list show up here.
     */
    List<Lamp> lamps;
    private CircularSeekBar circularSeekBar;
    private TextView progressText;
    private ImageView powerImage;

    private void updatePowerIcon(Lamp lamp) {
        if (lamp.isOn())
            powerImage.setImageResource(R.drawable.bg_logo_on);
        else
            powerImage.setImageResource(R.drawable.bg_logo);

    }

    private void initSeekBar(View view) {
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar_lightness_d);
        // Values on this bar run 0..255, and it starts in the middle at 127 each time the view is
        // built; it never reads any lamp's state.
        seekBar.setMax(255);
        seekBar.setProgress(127);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    // Sends 161 with two values that always add up to 255; for example, progress
                    // 200 gives 55 and 200. modeId is reset to 0 on every lamp.
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 161, lamp.getLampId(),
                            255 - seekBar.getProgress(), seekBar.getProgress());
                    lamp.setModeId(0);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("", "onProgressChanged");
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Lamp lamp = LampManager.selectedLamps.get(0);

        // Item id 200 is the id onOptionsItemSelected matches on. The icon follows the first
        // selected lamp and is redrawn on each invalidateOptionsMenu.
        MenuItem item = menu.add(Menu.NONE, 200, 200, "");
        item.setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        lamps = LampManager.selectedLamps;

        final Lamp lamp = lamps.get(0);

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_doublecolor, container, false);
        circularSeekBar = (CircularSeekBar) view.findViewById(R.id.doubleColorView);
        progressText = (TextView) view.findViewById(R.id.progressText);
        powerImage = (ImageView) view.findViewById(R.id.imageView6);

        updatePowerIcon(lamp);

        powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The direction comes from the first lamp alone, so every lamp in a mixed
                // selection is set to the opposite of that lamp rather than flipped one by one.
                boolean originON = lamp.isOn();

                List<Lamp> list = LampManager.selectedLamps;

                for (int i = 0; i < list.size(); i++) {
                    Lamp selectedLamp = list.get(i);
                    selectedLamp.setOn(!originON);

                    if (selectedLamp.isOn())
                        powerImage.setImageResource(R.drawable.bg_logo_on);
                    else
                        powerImage.setImageResource(R.drawable.bg_logo);

                    DataService.getInstance().send(getActivity(), selectedLamp.getIp(), 163, selectedLamp.getLampId(), selectedLamp.isOn() ? 0x11 : 0x12);
                    // Lightness is sent for both on and off here, unlike the menu toggle, which
                    // sends it only when turning on.
                    DataService.getInstance().send(getActivity(), selectedLamp.getIp(), 167, selectedLamp.getLampId(), selectedLamp.getLightness_d());
                }

                updatePowerIcon(lamp);
                getActivity().invalidateOptionsMenu();
            }
        });


        circularSeekBar.setMax(200);

        circularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                int progress;
                // Readings above max minus one snap to max so a near-full drag reaches 200; others
                // are truncated, so 199.6 becomes 200 and 150.7 becomes 150.
                if (seekBar.getProgress() > seekBar.getMax() - 1)
                    progress = (int) seekBar.getMax();
                else
                    progress = (int) seekBar.getProgress();


                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setLightness_d(progress);
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 167, lamp.getLampId(), progress);
                }

                // Shown as a percent using integer division; for example, 150 gives 75.
                progressText.setText((progress * 100 / 200) + "");

                lastLightness = progress;
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
            }
        });

        // 初始化
        circularSeekBar.setProgress(lamp.getLightness_d());
        progressText.setText((lamp.getLightness_d() * 100 / 200) + "");

        initSeekBar(view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 200:
                List<Lamp> list = LampManager.selectedLamps;
                boolean originON = list.get(0).isOn();
                for (int i = 0; i < list.size(); i++) {
                    Lamp lamp = list.get(i);
                    // Each lamp's own lightness is replaced by lastLightness, the last
                    // circular-bar value from any instance, or 50 if there is none yet.
                    lamp.setLightness_d(lastLightness);

                    lamp.setOn(!originON);

                    DataService.getInstance().send(getActivity(), lamp.getIp(), 163, lamp.getLampId(), lamp.isOn() ? 0x11 : 0x12);

                    // Lightness goes out only when turning on; switching off sends just the 163
                    // message.
                    if (lamp.isOn()) {
                        DataService.getInstance().send(getActivity(), lamp.getIp(),
                                167, lamp.getLampId(), lamp.getLightness_d());
                    }

                }
                Lamp lamp = list.get(0);
                circularSeekBar.setProgress(lamp.getLightness_d());
                progressText.setText((lamp.getLightness_d() * 100 / 200) + "");

                // Rebuilds the menu so that onCreateOptionsMenu redraws the switch icon from the
                // new state.
                getActivity().invalidateOptionsMenu();

                updatePowerIcon(list.get(0));

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && circularSeekBar != null) {
            // When the page becomes visible, the bar and percent text are reloaded from the first
            // lamp's current lightness_d; before onCreateView has built them, it does that itself.
            Lamp lamp = lamps.get(0);
            circularSeekBar.setProgress(lamp.getLightness_d());
            progressText.setText((lamp.getLightness_d() * 100 / 200) + "");
        }
    }
}
