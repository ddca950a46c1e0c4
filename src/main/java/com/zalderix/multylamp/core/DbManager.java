/*
 * Lazily creates one shared BitmapUtils. initDb creates it if needed and then calls its a() and
 * then its c(), in that order.
 */
package com.zalderix.multylamp.core;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class DbManager {
	
	private static BitmapUtils bitmapUtils;
	
	
	/**
	 * Each later call returns the first instance, whatever Context it is given.
	 */
	public static BitmapUtils getBitmapUtils(Context context){
		if(bitmapUtils==null)
			bitmapUtils=new BitmapUtils(context);
		return bitmapUtils;
	}
	
	public static void initDb(Context context){
		BitmapUtils cache=getBitmapUtils(context);
		
		cache.a();
		cache.c();
	}

}
