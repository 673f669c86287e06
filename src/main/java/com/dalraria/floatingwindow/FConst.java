/*
 * Constants shared by the settings activity and the overlay service: a log tag, preference keys,
 * colour resources and the refresh broadcast action.
 */
package com.dalraria.floatingwindow;

public class FConst {
	public final static String TAG="FxService";
	 /**
	  * Indexed by the stored colour value, so that value must be 0, 1 or 2.
	  */
	 public final static int[] colors = new int[]{android.R.color.black,android.R.color.white,android.R.color.darker_gray} ;
	 public final static String KEY_X="KEY_X";
	 public final static String KEY_Y="KEY_Y";
	 public final static String KEY_WIDTH="KEY_WIDTH";
	 public final static String KEY_HEIGHT="KEY_HEIGHT";
	 public final static String KEY_COLOR="KEY_COLOR";
	 public final static String BROADCASE_RECEIVER_ACTION="BROADCASE_RECEIVER_ACTION";
}
