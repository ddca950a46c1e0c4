package com.zalderix.multylamp.core;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class DbManager {
	
	private static BitmapUtils dbUtils;
	
	
	/**
	 * Created on first call and shared after that; the context of the first call is the one kept.
	 */
	public static BitmapUtils getDbUtils(Context context){
		if(dbUtils==null)
			dbUtils=new BitmapUtils(context);
		return dbUtils;
	}
	
	public static void initDb(Context context){
		BitmapUtils db=getDbUtils(context);
		
		// Calls made once on every initDb.
		db.a();
		db.c();
	}

}
