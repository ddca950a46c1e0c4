package com.zalderix.multylamp.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtils {

    /**
     * Sends the app to the background by bringing the home screen forward; the activity keeps
     * running.
     */
    public static void closeActivity(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }
}
