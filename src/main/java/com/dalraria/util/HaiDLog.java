/*
 * Sends log lines and stack traces to the Android log under one tag, but only while the
 * application reports debug mode.
 */
package com.dalraria.util;

import android.util.Log;

import com.dalraria.floatingwindow.SysApplicationImpl;

public class HaiDLog {
	
	private final static String TAG = "HaiDLog";

	public static void i(String mes){
		if(SysApplicationImpl.getInstance().isDebug())
			Log.i(TAG,mes);
	}
	
	public static void e(String mes){
		if(SysApplicationImpl.getInstance().isDebug())
			Log.e(TAG,mes);
	}
	
	public static void e(Throwable e){
		if(SysApplicationImpl.getInstance().isDebug()){
			// Each stack frame goes out as its own error line; the throwable's own message is not
			// written.
			StackTraceElement[] st =  e.getStackTrace();
			for(StackTraceElement el : st)
				Log.e(TAG,el.toString());
		}else
			return;
	}
}
