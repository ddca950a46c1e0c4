/*
 * Toggles power for a group of lamps when a notification button sends its id in the
 * "JellyfishButtonId" extra. Id 11 picks every lamp, and 12 to 14 pick rooms 1 to 3. Every lamp in
 * the group is set to the opposite of the first lamp's state, then command 163 is sent with 17 for
 * on or 18 for off.
 */
package com.zalderix.multylamp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

import java.util.ArrayList;
import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which like any unlisted id falls to default and leaves the list
        // empty, so nothing is sent.
        int buttonId = intent.getIntExtra("JellyfishButtonId", 0);
        Log.i("", "NotificationReceiver-buttonId:" + buttonId);
        List<Lamp> roomLamps = new ArrayList<>();
        switch (buttonId) {
            case 11:
                roomLamps = LampManager.allLamps;
                break;
            case 12:
                roomLamps = LampManager.getLampsByRoom(1);
                break;
            case 13:
                roomLamps = LampManager.getLampsByRoom(2);
                break;
            case 14:
                roomLamps = LampManager.getLampsByRoom(3);
                break;
            default:
        }
        Log.i("", "rooLamps.size:" + roomLamps.size());
        if (roomLamps.size() != 0) {
            // Using the first lamp's state for all lamps puts a mixed group into one common state,
            // not flipping each lamp on its own.
            boolean targetStatus = !roomLamps.get(0).isOn();
            for (int i = 0; i < roomLamps.size(); i++) {
                Lamp lamp = roomLamps.get(i);
                lamp.setOn(targetStatus);
                // setOn runs before the send, so isOn already holds the target state that picks 17
                // or 18.
                DataService.getInstance().send(context, lamp.getIp(), 163, lamp.getLampId(), lamp.isOn() ? 17 : 18);
            }
        }
    }
}
