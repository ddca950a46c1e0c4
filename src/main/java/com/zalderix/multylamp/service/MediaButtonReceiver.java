/*
 * Turns headset and media-button key presses into lamp commands through LampBrightnessController.
 * Play, pause and hook keys toggle lamp power, previous dims and next brightens. The static
 * lastDownTime carries the time of a press from one broadcast to the next. A play-type press
 * within 1000 ms of the stored press toggles again, then wakes and unlocks the screen and brings
 * MainActivity forward.
 */
package com.zalderix.multylamp.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.zalderix.multylamp.ui.activity.MainActivity;

import java.util.List;

/**
 * 耳机盒按键广播接收
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Down time of the press that last took the slow branch, in the uptime milliseconds of
     * KeyEvent.getDownTime. A fast repeat does not overwrite it, so each press within 1000 ms of
     * that first press takes the fast branch.
     */
    private static long lastDownTime = 0;
    private static String logTag = "MediaButtonReceiver";




    // 唤醒手机
    private void wakeUpScreen(Context context) {
        // Disables the keyguard first, so the screen lit by the wake lock below is not left behind
        // a lock screen.
        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        kl.disableKeyguard();
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, so the lock can be released
        // at once without undoing the wake-up.
        wl.acquire();
        wl.release();
    }

    // 把 MainActivity 拉到前台
    private void bringAppToFront(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 100 tasks for one whose top activity belongs to this package and reuses the
        // first such task it finds.
        List<ActivityManager.RunningTaskInfo> running = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo task : running) {
            String packageName = task.topActivity.getPackageName();
            if (packageName.equals(context.getPackageName())) {
                // Returning here skips the fallback start, so an existing task is never
                // duplicated.
                activityManager.moveTaskToFront(task.id, 0);
                return;
            }
        }
        // 若没有已经在任务队列里时，再次启动
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because a receiver's context is not an Activity, and SINGLE_TOP
        // reuses MainActivity if it already sits on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        KeyEvent event = intent
                .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press comes as a down and an up event with the same down time: only the down counts.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 获取 Action
            Log.i(logTag, "Action ---->" + intentAction + "  KeyEvent----->"
                    + event.toString());

            // 获取按键码
            int keyCode = event.getKeyCode();

            // 线控的Code，代表同一个东西
            if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode || KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
                Log.i("", "按下了耳机按键");
                // Example: a first press at 5000 after lastDownTime 0 gives 5000, the slow branch,
                // and stores 5000. A press at 5600 gives 600, the fast branch. A press at 5900 is
                // still fast, and one at 6200 is slow again.
                long thisDownTime = event.getDownTime();
                Log.i("", "thisDownTime:" + thisDownTime);
                Log.i("", "preDownTime:" + lastDownTime);
                // 若同连续按下
                if ((thisDownTime - lastDownTime) < 1000) {
                    Log.i("", "执行唤醒功能");
                    // The first press already toggled power in the slow branch, so a quick second
                    // press toggles it back before waking the phone.
                    LampBrightnessController.togglePower(context);
                    wakeUpScreen(context);
                    bringAppToFront(context);
                } else {
//                    发送开关状态命令
                    lastDownTime = thisDownTime;
                    Log.i("", "发送开关状态命令");

                    // A single press toggles power and starts a new 1000 ms window.
                    LampBrightnessController.togglePower(context);
                }
            } else if(KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode){
                // Previous and next do not touch lastDownTime, so they never open or close the
                // double-press window.
                LampBrightnessController.dim(context);
            } else if(KeyEvent.KEYCODE_MEDIA_NEXT == keyCode){
                LampBrightnessController.brighten(context);
            }
        }
    }
}
