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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;

import java.util.List;

public class ModeFragment extends Fragment {

    private GridView modeGrid;

    private void initView(View view){
        modeGrid = (GridView) view.findViewById(R.id.gridView_mode);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The icon shows only the first selected lamp's power state, even when several lamps are
        // selected.
        Lamp lamp = LampManager.selectedLamps.get(0);
        menu.add(0, 200, 200, "").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Required so the framework calls this fragment's menu callbacks at all.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_mode_d, container, false);
        initView(view);
        ModeAdapter modeAdapter = new ModeAdapter();
        modeGrid.setAdapter(modeAdapter);
        modeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<Lamp> lamps = LampManager.selectedLamps;
                for (int i = 0; i < lamps.size(); i++){
                    Lamp lamp = lamps.get(i);
                    // Grid position becomes the mode id by adding 11: position 0 sends 11 and
                    // position 7 sends 18, the range RGBColorFragment treats as speed-controlled
                    // modes.
                    DataService.getInstance().send(getActivity(),lamp.getIp(),0xa5,lamp.getLampId(),position+11);
                    // Starting a mode implies the lamp is on, so the local state is set to match
                    // before the menu is redrawn.
                    lamp.setOn(true);
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 200:
                List<Lamp> lamps = LampManager.selectedLamps;
                // The new state comes from the first lamp and is applied to all, so a mix of on
                // and off lamps ends up uniform: if lamps[0] is on, every lamp is switched off.
                boolean isOn = lamps.get(0).isOn();
                for (int i = 0; i < lamps.size(); i++){
                    Lamp lamp = lamps.get(i);
                    lamp.setOn(!isOn);
                    // The argument is computed after setOn, so 0x11 goes with a switch to on and
                    // 0x12 with a switch to off.
                    DataService.getInstance().send(getActivity(),lamp.getIp(),0xa3,lamp.getLampId(),lamp.isOn()?0x11:0x12);
                }
                getActivity().invalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 模式适配器
     */
    class ModeAdapter extends BaseAdapter{
        /**
         * Indexes line up with modeNames and with the grid position that becomes mode id
         * position+11; getCount uses this array's length, so both arrays must stay eight long.
         */
        private int[] modeIcons = new int[]{R.drawable.mode_d_1,R.drawable.mode_d_2,
                R.drawable.mode_d_3,R.drawable.mode_d_4,R.drawable.mode_d_5,R.drawable.mode_d_6,
                R.drawable.mode_d_7,R.drawable.mode_d_8};

        /**
         * Built with getString when the adapter is constructed, which needs the fragment attached;
         * that holds because the adapter is created in onCreateView.
         */
        private String[] modeNames = new String[]{getString(R.string.Sunrise),getString(R.string.Sunset),
                getString(R.string.Romantic),getString(R.string.Party),getString(R.string.Love),getString(R.string.Dinner),
                getString(R.string.Passion),getString(R.string.Bright)};

        @Override
        public int getCount() {
            return modeIcons.length;
        }

        /**
         * getItem and getItemId carry no data; the click handler works from the position alone.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_mode, parent,false);
            ImageView modeIcon = (ImageView) view.findViewById(R.id.image);
            TextView modeName = (TextView) view.findViewById(R.id.name);
            modeIcon.setImageResource(modeIcons[position]);
            modeName.setText(modeNames[position]);
            // Names are set but hidden, so the grid shows icons only.
            modeName.setVisibility(View.INVISIBLE);
            return view;
        }
    }
}
