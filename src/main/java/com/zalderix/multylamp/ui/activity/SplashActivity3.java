/*
 * Re-entry point: it brings the app's existing task forward when lamp data is still loaded, and
 * otherwise starts SplashActivity anew; either way it always finishes itself.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalderix.multylamp.core.LampManager;

import java.util.List;

public class SplashActivity3 extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bringExistingTaskToFront(this);

        finish();
    }

    private void bringExistingTaskToFront(Context context) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Up to 100 tasks are scanned, and the first whose top activity belongs to this package
        // decides. An empty LampManager.allLamps there is taken as lost state, so the loop breaks
        // to a fresh start.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo rti : taskList) {

            if (rti.topActivity.getPackageName().equals(context.getPackageName())) {
                Log.i("", "找到之前的进程");

                if(LampManager.allLamps.size() != 0) {

                    Log.i("", "一切正常，moveTaskToFront");
                    am.moveTaskToFront(rti.id, 0);
                    return;
                }else {
                    Log.i("", "数据被清除，重新打开APP");
                    break;
                }
            }
        }

        Log.i("", "重新启动APP");
        Intent resultIntent = new Intent(context, SplashActivity.class);
        // Reached both when no matching task was found and when the task had no lamps; NEW_TASK
        // starts SplashActivity in a new task.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(resultIntent);

    }

}
