package com.zalderix.multylamp.util;

import android.content.Context;

import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.DbManager;

/**
 * Sets up the shared helpers once, when the application starts.
 */
public class AppInitializer {

    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        Context appContext = context.getApplicationContext();
        // The shared handles keep the first context they get: give them the application's.
        DbInstance.getInstance().getDbUtils(appContext);
        DbManager.getBitmapUtils(appContext);
    }
}
