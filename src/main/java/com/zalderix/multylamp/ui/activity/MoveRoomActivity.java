/*
 * Lists the stored rooms for moving one lamp, given by the extras lampId and mac. A tap puts the
 * lamp into that room, outside any group there, saves it and returns RESULT_OK to HomeFragment.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.MoveLampAdapter;
import com.zalderix.multylamp.ui.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class MoveRoomActivity extends BaseActivity {

    /**
     * Filled once by loadRooms before the adapter is made; the adapter and the click handler index
     * this same list by position.
     */
    private List<Room> rooms = new ArrayList<>();

    /**
     * Reads every stored room; a null result or a DbException, which is only printed, leaves the
     * list empty, so the screen shows no rooms.
     */
    private void loadRooms() {
        DbUtils dbUtils = DbInstance.getInstance().getDbUtils(this);
        try {
            List<Room> storedRooms = dbUtils.findAll(Room.class);
            if (storedRooms != null) {
                rooms.addAll(storedRooms);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void moveLamp(Room room) {
        // The lamp is found in LampManager by the extras lampId and mac; a missing lampId reads as
        // 0.
        Lamp lamp = LampManager.findLamp(getIntent().getIntExtra("lampId", 0), getIntent().getStringExtra("mac"));
        lamp.setRoomId(room.getId());
        // Groups belong to a room, so the lamp starts ungrouped in its new room.
        lamp.setOuterGroupId(0);
        // Group name index 0 goes with the group id 0 set above.
        lamp.setOuterGroupName(DataService.GROUP_NAMES[0]);
        try {
            // Passes the changed lamp to a of the database helper; a DbException is only printed,
            // and the screen still returns RESULT_OK.
            DbInstance.getInstance().getDbUtils(this).a(lamp);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The result is set before finish, so HomeFragment receives RESULT_OK when this screen
        // closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_room);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.Move));

        // Rooms are loaded before the adapter is created, so the list shows them from its first
        // layout.
        loadRooms();
        RecyclerView roomList = (RecyclerView) findViewById(R.id.recycler_view);
        roomList.setLayoutManager(new LinearLayoutManager(this));
        roomList.setAdapter(new MoveLampAdapter(rooms, new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                moveLamp(rooms.get(position));
            }
        }));
    }
}
