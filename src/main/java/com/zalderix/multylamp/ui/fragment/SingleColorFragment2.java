/*
 * Shows a brightness slider and power switches for the lamps in LampManager.selectedLamps, which
 * must hold at least one lamp because the first lamp seeds every display. Moving the
 * DoubleColorView sends a brightness command to every selected lamp. The logo toggles only the
 * first lamp, and the menu item toggles all of them. Both toggles call invalidateOptionsMenu, so
 * onCreateOptionsMenu redraws the icon from the first lamp's state.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.listener.ProgressListener;
import com.zalderix.multylamp.ui.widget.DoubleColorView;

import java.util.List;

public class SingleColorFragment2 extends Fragment {

    private DoubleColorView doubleColorView;
    private TextView progressTextView;
    /**
     * The same list object as LampManager.selectedLamps, captured in onCreateView so that the
     * slider listener can reach it.
     */
    List<Lamp> lamps;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Lamp lamp = LampManager.selectedLamps.get(0);
        // Item id 200 is the one onOptionsItemSelected handles, and its icon reflects only the
        // first selected lamp.
        menu.add(0, 200, 200, "").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        lamps = LampManager.selectedLamps;

        final Lamp firstLamp = lamps.get(0);
        // Without this call onCreateOptionsMenu is never invoked and the power item does not
        // appear.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_singlecolor2, container, false);
        doubleColorView = (DoubleColorView) view.findViewById(R.id.doubleColorView);
        progressTextView = (TextView) view.findViewById(R.id.progressText);
        final ImageView logoView = (ImageView) view.findViewById(R.id.imageView6);
        logoView.setImageResource(firstLamp.isOn() ? R.drawable.bg_logo_on : R.drawable.bg_logo);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstLamp.setOn(!firstLamp.isOn());
                logoView.setImageResource(firstLamp.isOn() ? R.drawable.bg_logo_on : R.drawable.bg_logo);
                // Command 163 with 0x11 for on and 0x12 for off matches what the menu item sends.
                // The state is flipped locally first, so the logo, the sent value and the redrawn
                // menu icon all agree.
                DataService.getInstance().send(getActivity(), firstLamp.getIp(), 163, firstLamp.getLampId(), firstLamp.isOn() ? 0x11 : 0x12);
                getActivity().invalidateOptionsMenu();
            }
        });

        // The slider runs from 0 to 200 while the label shows a percentage, so value*100/200 turns
        // 150 into 75; integer division truncates, so 1 shows as 0.
        doubleColorView.setProgressMax(200);
        doubleColorView.setOnValueChangedListener(new ProgressListener() {
            @Override
            public void onIndexSelected(int value) {
                for(int i=0;i<lamps.size();i++)
                {
                    Lamp lamp = lamps.get(i);
                    lamp.setLightness(value);
                    // Each lamp stores the new lightness and receives command 162 with the raw 0
                    // to 200 value, not the percentage.
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 162, lamp.getLampId(), value);
                }
                progressTextView.setText((value*100/200)+"");
            }
        });
        // Slider and label are seeded from the first lamp only, although other selected lamps may
        // hold a different lightness.
        doubleColorView.setProgress(firstLamp.getLightness());
        progressTextView.setText((firstLamp.getLightness() * 100 / 200) + "");
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 200:
                List<Lamp> lamps = LampManager.selectedLamps;
                // Every lamp is set to the opposite of the first lamp's state, so a mixed
                // selection ends up uniform rather than each lamp flipping on its own.
                boolean isOn = lamps.get(0).isOn();
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setOn(!isOn);
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 163, lamp.getLampId(), lamp.isOn() ? 0x11 : 0x12);
                }
                ((ImageView) getView().findViewById(R.id.imageView6)).setImageResource(!isOn ? R.drawable.bg_logo_on : R.drawable.bg_logo);
                getActivity().invalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
