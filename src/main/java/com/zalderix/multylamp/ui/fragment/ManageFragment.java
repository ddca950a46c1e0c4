/*
 * Shows one tab per saved room, each backed by a GroupFragment page. onCreateView reads every Room
 * from the database into the rooms list. initViewPager then turns that list into matching page and
 * title lists for a LampPagerAdapter and binds the TabLayout to the ViewPager. The rooms list is
 * the only shared state, so it must be filled before the pager is built.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.adapter.LampPagerAdapter;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class ManageFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Kept as one list across loads: loadRooms clears and refills it rather than replacing the
     * reference.
     */
    private List<Room> rooms = new ArrayList<>();

    /**
     * titles and fragmentList are filled in the same loop, so tab i always names the page built
     * for rooms.get(i); with no rooms the pager has no pages.
     */
    private void initViewPager(View view){
        List<String> titles = new ArrayList<>();
        List<Fragment> fragmentList = new ArrayList<>();
        for (int i=0;i<rooms.size();i++){
            titles.add(rooms.get(i).getName());
            GroupFragment groupFragment = new GroupFragment();
            // Each page learns its room through the "roomId" argument, which the page reads back
            // from its arguments.
            Bundle bundle = new Bundle();
            bundle.putInt("roomId", rooms.get(i).getId());
            groupFragment.setArguments(bundle);
            fragmentList.add(groupFragment);
        }
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // The child fragment manager is used because the pages are nested inside this fragment.
        LampPagerAdapter adapter = new LampPagerAdapter(getChildFragmentManager(), fragmentList, titles);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);
        // Scrollable tabs keep a long room list from being squeezed into the screen width.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i("","viewpager position:"+position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * If findAll returns null or throws a DbException, the list stays empty after the clear, and
     * the pager then shows no tabs.
     */
    public void loadRooms(Context context){
        rooms.clear();
        DbUtils dbUtils = DbInstance.getInstance().getDbUtils(context);
        try {
            List<Room> mRooms = dbUtils.findAll(Room.class);
            if(mRooms!=null){
                rooms.addAll(mRooms);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage, container,false);
        // Must run before initViewPager, which builds its pages from rooms.
        loadRooms(getActivity());
        initViewPager(view);
        return view;
    }
}
