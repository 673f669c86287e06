/*
 * Shows a button as an overlay window above other apps, and keeps its position, size and
 * background in step with stored preferences. onCreate reads the base dimensions, inflates the
 * button and adds it through the WindowManager. It then applies the stored settings through
 * initAndFresh and registers a receiver for the refresh broadcast. Dragging the button moves the
 * window and saves the new position when the finger lifts. The refresh broadcast and configuration
 * changes both re-read the preferences and apply them again. The window manager, layout params and
 * button are static fields shared by all these callbacks.
 */
package com.dalraria.floatingwindow;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.dalraria.floatwindow.R;
import com.dalraria.util.HaiDLog;

public class FxService extends Service {
	private static WindowManager mWindowManager;
	private static WindowManager.LayoutParams wmParams;
	private static Button mFloatLayout;
	/**
	 * Base width and height in pixels from dimension resources; initAndFresh scales them by the
	 * stored width and height values.
	 */
	float w;
	float h;
	private LayoutInflater inflater; 
	private FBroadCaseReceiver receiver;
	@Override
	public void onCreate() {
		super.onCreate();  
		inflater = LayoutInflater.from(getApplication());
		w=getResources().getDimension(R.dimen.title_width);
		h=getResources().getDimension(R.dimen.title_height);
		receiver=new FBroadCaseReceiver();
		// Must follow the reads of w and h, because createFloatView calls initAndFresh, which
		// scales those values.
		createFloatView(); 
		registerListener();
	}  
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is only started and stopped, never bound.
		return null;
	}
	private void registerListener(){ 
		IntentFilter filter = new IntentFilter();  
		filter.addAction(FConst.BROADCASE_RECEIVER_ACTION);  
		registerReceiver(receiver, filter);  
	}
	 
	private void createFloatView() {  
		wmParams = new WindowManager.LayoutParams();  
	    mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);  
	    wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;   //设置window type  
	    wmParams.format = PixelFormat.RGBA_8888;   //设置图片格式，效果为背景透明  
	    // A non-focusable window does not take key input, so keys keep going to the app
	    // underneath.
	    wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; //设置Window flag  
	  
	    // With top-left gravity, wmParams.x and y are offsets from the screen's top-left corner,
	    // the same origin as the raw touch coordinates used below.
	    wmParams.gravity = Gravity.LEFT | Gravity.TOP;   // 调整悬浮窗口至左上角  
	    
	    // The layout's root must be a Button, or this cast fails.
	    mFloatLayout = (Button) inflater.inflate(R.layout.float_layout, null);  
	    // 添加mFloatLayout  
	    mWindowManager.addView(mFloatLayout, wmParams);  
	    initAndFresh();
	    // Measuring with UNSPECIFIED gives the button's natural size, which the touch handler uses
	    // to place it under the finger; this size can differ from the stored wmParams.width.
	    mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View  
	            .MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

	    //setOnTouchListener 设定控件监听时事件  
	    mFloatLayout.setOnTouchListener(new View.OnTouchListener() {  
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {  
	            // getRawX是触摸位置相对于屏幕的坐标，getX是相对于按钮的坐标  
	            wmParams.x = (int) event.getRawX() - mFloatLayout.getMeasuredWidth()/2;  
	            wmParams.y = (int) event.getRawY() - mFloatLayout.getMeasuredHeight();
	          
	          // Saves the position only when the finger lifts, so moves during a drag do not each
	          // write to preferences synchronously.
	          if(event.getAction()==MotionEvent.ACTION_UP){
	        	   SysApplicationImpl.getInstance().setPreference(FConst.KEY_X, wmParams.x);
	        	   SysApplicationImpl.getInstance().setPreference(FConst.KEY_Y, wmParams.y);
	          }
	            // Runs for every touch action, down and move included, so the window follows the
	            // finger while it drags.
	            mWindowManager.updateViewLayout(mFloatLayout, wmParams);  //刷新显示  
	            // Consuming every event stops the button's own touch handling, so it never
	            // receives clicks.
	            return true;  
	        }  
	    });  
	}  
	/**
	 * Reads the stored settings and applies position, scaled size and background colour to the
	 * attached window.
	 */
	private void initAndFresh(){ 
		HaiDLog.i("initAndFresh");
		 int[] data = SysApplicationImpl.getInstance().getPreference();
		 wmParams.x=data[0];
		 wmParams.y=data[1];
		 // A stored value of 50 keeps the full base size, 0 halves it and 100 gives 1.5 times;
		 // with w=200 and a stored 30, the width is 200*(1-0.2)=160. The height uses the same
		 // formula.
		 final double with=w*(1-(50-data[2])/100.0);
		 final double heigh=h*(1-(50-data[3])/100.0);
		 HaiDLog.i(" data[2]=="+data[2]+"   with="+(int) with+" data[3]=="+data[3]+" heigh"+(int) heigh);
		 wmParams.width=(int) with;
		 wmParams.height=(int) heigh;
	    // The stored colour selects an entry of FConst.colors; it defaults to 2 when nothing is
	    // stored.
	    mFloatLayout.setBackgroundResource(FConst.colors[data[4]] );
	    mWindowManager.updateViewLayout(mFloatLayout, wmParams); 
	  }  
	@Override 
	public void onDestroy() {  
	    super.onDestroy();  
	    // mFloatLayout is null only if createFloatView did not get as far as inflating the button.
	    if (mFloatLayout != null) {  
	        //移除悬浮窗口  
	        mWindowManager.removeView(mFloatLayout);  
	    }  
	    unregisterReceiver(receiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		HaiDLog.i("onConfigurationChanged");
		initAndFresh();
	}
	 /**
	  * Inner receiver that calls the outer initAndFresh; it is registered in registerListener and
	  * unregistered in onDestroy.
	  */
	 public class FBroadCaseReceiver extends BroadcastReceiver { 
	        @Override
	        public void onReceive(Context context, Intent intent) { 
	        	HaiDLog.i("FBroadCaseReceiver");
	            String action = intent.getAction();  
	            if(action.equals(FConst.BROADCASE_RECEIVER_ACTION)) {
	            	initAndFresh();
	            }  
	        }  
	    }  
}
