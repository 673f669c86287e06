/*
 * Application subclass that exposes itself through a static getInstance and keeps the window's
 * integer settings in the private "CWApplication" SharedPreferences file. getInstance returns null
 * until onCreate has run setApp.
 */
package com.dalraria.floatingwindow;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SysApplicationImpl extends Application {

	private static SysApplicationImpl app;

	public SysApplicationImpl() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setApp(this);

	}

	public synchronized static SysApplicationImpl getInstance() {
		return app;
	}

	public void setApp(SysApplicationImpl app) {
		SysApplicationImpl.app = app;
	}
	/**
	 * Always false, so the callers' catch blocks never print stack traces.
	 */
	public  boolean isDebug(){
		return false;
	}
	public void setPreference(String key,int value){

		// commit writes synchronously before returning.
		SharedPreferences setting = getSharedPreferences("CWApplication", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	/**
	 * Defaults are 0 for position, width and height, and 2 for the colour index.
	 */
	public int[] getPreference(){
		SharedPreferences setting = getSharedPreferences("CWApplication", Context.MODE_PRIVATE);
		int[] data=new int[5];
		data[0]=setting.getInt(FConst.KEY_X, 0);
		data[1]=setting.getInt(FConst.KEY_Y, 0);
		data[2]=setting.getInt(FConst.KEY_WIDTH, 0);
		data[3]=setting.getInt(FConst.KEY_HEIGHT, 0);
		data[4]=setting.getInt(FConst.KEY_COLOR, 2);
		return data;
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives
		// 4.5+0.5=5.0, so 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
