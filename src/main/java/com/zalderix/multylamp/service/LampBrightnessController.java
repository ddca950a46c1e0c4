/*
 * Changes the brightness or on/off state of a set of lamps, both in the shared Lamp objects and on
 * the devices through DataService. Each method picks its targets the same way:
 * LampManager.selectedLamps if it holds any lamp, else LampManager.allLamps. Each lamp is updated
 * in memory first, then its new value is sent to the lamp's IP.
 */
package com.zalderix.multylamp.service;

import android.content.Context;
import android.util.Log;

import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

import java.util.List;

public class LampBrightnessController {

    /**
     * 调亮度，如果有选中的灯则只针对选中的灯操作，未选中则对全部灯操作
     * @param context
     */
    public static void brighten(Context context) {
        // The static list itself is used, not a copy, so the loop edits the same Lamp objects the
        // rest of the app sees; if both lists are empty the loop simply runs zero times.
        List<Lamp> lamps = LampManager.selectedLamps;
        if (lamps.size() == 0) {
            lamps = LampManager.allLamps;
        }
        for (int i = 0; i < lamps.size(); i++) {
            Lamp l = lamps.get(i);
            int lightness = l.getLightness();
            lightness += 20;
            // Caps the step at 200: a lamp at 190 becomes 210, which is clamped to 200, and one
            // already at 200 stays there.
            if (lightness >= 200) {
                lightness = 200;
            }
            l.setLightness(lightness);
            // The value sent is read back from the lamp after setLightness, so the device gets the
            // clamped number; dim uses the same code 162.
            DataService.getInstance().send(context, l.getIp(), 162, l.getLampId(), l.getLightness());
        }
    }

    /**
     * 调暗亮度，如果有选中的灯则只针对选中的灯操作，未选中则对全部灯操作
     * @param context
     */
    public static void dim(Context context) {
        List<Lamp> lamps = LampManager.selectedLamps;
        if (lamps.size() == 0) {
            lamps = LampManager.allLamps;
        }
        for (int i = 0; i < lamps.size(); i++) {
            Lamp l = lamps.get(i);
            int lightness = l.getLightness();
            lightness -= 20;
            // Floors the step at 0: a lamp at 15 becomes -5, which is clamped to 0.
            if (lightness <= 0) {
                lightness = 0;
            }
            l.setLightness(lightness);
            DataService.getInstance().send(context, l.getIp(), 162, l.getLampId(), l.getLightness());
        }
    }

    /**
     * 开关灯，如果有选中的灯则只针对选中的灯操作，未选中则对全部灯操作
     * @param context
     */
    public static void togglePower(Context context) {
        List<Lamp> lamps = LampManager.selectedLamps;
        if (lamps.size() == 0) {
            lamps = LampManager.allLamps;
        }
        // This second check is needed here because lamps.get(0) is read next, while brighten and
        // dim only loop.
        if (lamps.size() == 0) {
            Log.e("", "lamps size is 0 !!!");
            return;
        }
        // 如果是开则关，如果关则开，这里只读取第一个灯的状态
        if (lamps.get(0).isOn()) {
            for (int i = 0; i < lamps.size(); i++) {
                Lamp l = lamps.get(i);
                DataService.getInstance().send(context, l.getIp(), 163, l.getLampId(), 18);
                l.setOn(false);
            }
        } else {
            for (int i = 0; i < lamps.size(); i++) {
                Lamp l = lamps.get(i);
                DataService.getInstance().send(context, l.getIp(), 163, l.getLampId(), 17);
                l.setOn(true);
            }
        }
    }

}
