/*
 * Subclass of Activity that adds no behaviour of its own.
 */
package com.dalraria.floatingwindow;

import android.app.Activity;

public class BaseActivity extends Activity{
}
