/*
 * Runs the app-wide initializer when the process starts, passing the application context rather
 * than an Activity.
 */
package com.zalderix.multylamp.core;

import android.app.Application;

import com.zalderix.multylamp.util.AppInitializer;

public class MyApplication extends Application{

	@Override
	public void onCreate() {	
		super.onCreate();
		AppInitializer.getInstance().init(getApplicationContext());
	}
	
	

}
