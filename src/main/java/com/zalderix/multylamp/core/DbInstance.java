/*
 * Keeps one DbUtils object for the whole process in a static field: getDbUtils builds it on first
 * use and returns that same object afterwards. release() drops it, so the next getDbUtils call
 * builds a new one.
 */
package com.zalderix.multylamp.core;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;

public class DbInstance {
	   private static DbUtils dbUtils;
	   public static String sdCardPath=Environment.getExternalStorageDirectory().getAbsolutePath();   
		public static String dbName="lamp.db";
		
		private static DbInstance instance=new DbInstance();
		
		public static DbInstance getInstance(){
			return instance;
		}
		
		public static void release(){
			if(dbUtils!=null) dbUtils=null;
			
		}
		
		/**
		 * Callers can pass any Context. The application context is taken from it, so the cached
		 * object does not keep an Activity alive after that Activity is destroyed.
		 */
		public  DbUtils getDbUtils(Context context){
			if(dbUtils!=null)
				return dbUtils;
				
			else{
				dbUtils=DbUtils.a(context.getApplicationContext());
	    		dbUtils.b(true);
	    		dbUtils.a(true);
				return dbUtils;
			}
		}
		
		

}
