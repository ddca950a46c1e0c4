/*
 * Controls the brightness and power of the lamps in LampManager.selectedLamps; the first lamp is
 * read without a check in both onCreateView and onCreateOptionsMenu, so that list must be
 * non-empty. A circular seek bar runs from 0 to 200, and on release it sends command 162 with the
 * raw value to every selected lamp and caches it on each lamp, while a label shows the value as a
 * percentage. A menu switch sets all lamps to the opposite of the first lamp's state with command
 * 163, then rebuilds the menu so the icon follows.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.CircularSeekBar;

import java.util.ArrayList;
import java.util.List;

public class SingleColorFragment extends Fragment {

    private CircularSeekBar brightnessSeekBar;
    /**
     * Replaced in onCreateView by LampManager.selectedLamps itself, so it refers to that shared
     * list rather than to a copy.
     */
    private List<Lamp> lamps = new ArrayList<>();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Lamp lamp = LampManager.selectedLamps.get(0);
        // The switch icon reflects only the first selected lamp's on state.
        menu.add(0, 200, 200, "").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lamps = LampManager.selectedLamps;
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_control_s, container, false);
        final TextView progressText = (TextView) view.findViewById(R.id.progressText);
        brightnessSeekBar = (CircularSeekBar) view.findViewById(R.id.seek_bar);

        // Progress runs from 0 to 200 and the label shows progress*100/200, so 150 displays as
        // 75%.
        brightnessSeekBar.setMax(200);
        brightnessSeekBar.setProgress(lamps.get(0).getLightness());
        progressText.setText(((int) brightnessSeekBar.getProgress()) * 100 / 200 + "%");

        brightnessSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                Log.d("Main", String.format("Progress changed to %.2f, fromUser %s", progress, fromUser));
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                Log.d("Main", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                Log.d("Main", "onStopTrackingTouch");
                // The value is sent only when the touch ends, not on every change, and each lamp
                // caches the same value.
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 162, lamp.getLampId(), (int) seekBar.getProgress());
                    lamp.setLightness((int) seekBar.getProgress());
                }
                // After sending, progress at or below 2 is raised to 2 on the bar, so the label
                // shows at least 1%; the lamps keep the value already sent.
                if (seekBar.getProgress() <= 2) seekBar.setProgress(2);
                progressText.setText(((int) seekBar.getProgress()) * 100 / 200 + "%");
            }

        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 200:
                List<Lamp> lamps = LampManager.selectedLamps;
                // All lamps take the inverse of the first lamp's state rather than each flipping
                // its own; 17 is sent when a lamp is turned on and 18 when it is turned off.
                boolean isOn = lamps.get(0).isOn();
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setOn(!isOn);
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 163, lamp.getLampId(), lamp.isOn() ? 17 : 18);
                }
                // Rebuilds the menu so onCreateOptionsMenu picks the icon from the new state.
                getActivity().invalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
