/*
 * Keeps a list of found devices for a RecyclerView, with no two entries sharing an address, and
 * turns a tap on a row into a launch of SplashActivity2 that carries the row's ip and address.
 * Callers add entries through addDevice, and each real addition refreshes the whole list. A tap
 * also finishes the screen that hosts the list.
 */
package com.zalderix.multylamp.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.DeviceInfo;
import com.zalderix.multylamp.ui.activity.SplashActivity2;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    /**
     * Rows keep the order in which they were added, and nothing here removes an entry.
     */
    private List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Public flag set by any row tap so that outside code can tell a row was chosen; nothing here
     * resets it.
     */
    public boolean itemClicked = false;

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView, addressView;
        public final View itemView;

        public DeviceViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.tv_devName);
            addressView = (TextView) view.findViewById(R.id.tv_devAddress);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater in = LayoutInflater.from(parent.getContext());
        View view = in.inflate(R.layout.item_list, parent, false);
        return new DeviceViewHolder(view);
    }

    /**
     * Compares addresses one by one, so a repeat address is dropped without a refresh; adding a
     * device at address A when A is already listed leaves the size unchanged.
     */
    public void addDevice(DeviceInfo deviceInfo) {
        boolean exists = false;
        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo info = devices.get(i);
            if (info.getAddress().equals(deviceInfo.getAddress())) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            devices.add(deviceInfo);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
        // The name view is given the address and the address view is given the ip.
        holder.nameView.setText(devices.get(position).getAddress());
        holder.addressView.setText(devices.get(position).getIp());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClicked = true;
                Intent intent = new Intent(holder.itemView.getContext(), SplashActivity2.class);
                intent.putExtra("ip", devices.get(position).getIp());
                intent.putExtra("address", devices.get(position).getAddress());
                holder.itemView.getContext().startActivity(intent);
                ((Activity) holder.itemView.getContext()).finish();
            }
        });
    }


    @Override
    public int getItemCount() {
        return devices.size();
    }
}
