/*
 * Drives the launcher activity and the floating-window service under Robolectric, then checks the
 * window manager's views and the stored preferences. The helpers must run in order: store before
 * open, open before startWindow, and startWindow before window() or assertWindow. A value stored
 * after the service starts reaches the window only when the service reapplies it.
 */
package com.dalraria.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalraria.floatwindow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The settings screen and the floating window, started as the manifest joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
	private final SysApplicationImpl app = SysApplicationImpl.getInstance();

	private ActivityController<MainActivity> open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the package's launch intent stops pointing at MainActivity.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/** Clicks the startWindow button and creates the service it starts. */
	private ServiceController<FxService> startWindow(MainActivity activity) {
		activity.findViewById(R.id.startWindow).performClick();
		// The click only records the start intent, because Robolectric does not run services by
		// itself; create() then builds FxService from that intent and runs its onCreate.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FxService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(FxService.class, started).create();
	}

	/** The floating buttons among the windows, beside the settings screen's own. */
	private List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<View> buttons = new ArrayList<View>();
		for (View view : wm.getViews()) {
			if (view.getId() == R.id.float_id) {
				buttons.add(view);
			}
		}
		return buttons;
	}

	private View window() {
		List<View> views = windows();
		// Requires exactly one button, so a second button from a repeated start fails the test.
		assertEquals(1, views.size());
		return views.get(0);
	}

	private static WindowManager.LayoutParams params(View window) {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	private int color(int index) {
		// FConst.colors holds drawable resource ids; the index picks one, and its ColorDrawable
		// color is the expected value.
		return ((ColorDrawable) app.getResources().getDrawable(FConst.colors[index])).getColor();
	}

	/**
	 * In these tests a seek-bar progress p gives a scale of 0.5 + p/100, so 0 gives 0.5, 50 gives
	 * 1 and 100 gives 1.5. The expected pixels are the title dimension times that scale, truncated
	 * by the int cast.
	 */
	private void assertWindow(int x, int y, double widthScale, double heightScale, int colorIndex) {
		View window = window();
		assertEquals(x, params(window).x);
		assertEquals(y, params(window).y);
		assertEquals((int) (app.getResources().getDimension(R.dimen.title_width) * widthScale), params(window).width);
		assertEquals((int) (app.getResources().getDimension(R.dimen.title_height) * heightScale), params(window).height);
		assertEquals(color(colorIndex), ((ColorDrawable) window.getBackground()).getColor());
	}

	/**
	 * getPreference() returns the same values as an array indexed x, y, width, height, color, and
	 * the later tests read it that way.
	 */
	private void store(int x, int y, int width, int height, int color) {
		app.setPreference(FConst.KEY_X, x);
		app.setPreference(FConst.KEY_Y, y);
		app.setPreference(FConst.KEY_WIDTH, width);
		app.setPreference(FConst.KEY_HEIGHT, height);
		app.setPreference(FConst.KEY_COLOR, color);
	}

	@Test
	public void settingsScreenShowsStoredValues() {
		// Width and height are stored as seek-bar progress and the color as an index into
		// FConst.colors, so the controls show them unchanged.
		store(0, 0, 30, 70, 1);
		MainActivity activity = open().get();
		assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekbar_width)).getProgress());
		assertEquals(70, ((SeekBar) activity.findViewById(R.id.seekbar_height)).getProgress());
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_color);
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals(FConst.colors.length, spinner.getCount());
	}

	@Test
	public void freshInstallShowsHalfSizeDarkGrayWindowAtTopLeft() {
		MainActivity activity = open().get();
		// With nothing stored, the color defaults to index 2 and the window opens at 0,0 with both
		// scales 0.5.
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_color)).getSelectedItemPosition());
		startWindow(activity);
		assertWindow(0, 0, 0.5, 0.5, 2);
	}

	@Test
	public void startWindowAddsButtonAtStoredPlaceSizeAndColor() {
		store(10, 20, 50, 0, 0);
		startWindow(open().get());
		// Width progress 50 gives scale 1, and height progress 0 gives 0.5.
		assertWindow(10, 20, 1, 0.5, 0);
	}

	@Test
	public void changedSettingsAreStoredAndRedrawRunningWindow() {
		store(10, 20, 50, 50, 0);
		MainActivity activity = open().get();
		startWindow(activity);
		((SeekBar) activity.findViewById(R.id.seekbar_width)).setProgress(100);
		((SeekBar) activity.findViewById(R.id.seekbar_height)).setProgress(0);
		((Spinner) activity.findViewById(R.id.spinner_color)).setSelection(1);
		// Idling the main looper lets any callbacks the controls posted run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		int[] stored = app.getPreference();
		assertEquals(100, stored[2]);
		assertEquals(0, stored[3]);
		assertEquals(1, stored[4]);
		// Width 100 gives scale 1.5 and height 0 gives 0.5, while the stored place 10,20 is kept.
		assertWindow(10, 20, 1.5, 0.5, 1);
	}

	@Test
	public void draggedWindowKeepsItsPlaceForTheNextStart() {
		MainActivity activity = open().get();
		ServiceController<FxService> service = startWindow(activity);
		View button = window();
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
		// After the move, the button is expected to be centered horizontally under the finger with
		// its bottom edge at it: x = 200 - width/2 and y = 300 - height.
		int x = 200 - button.getMeasuredWidth() / 2;
		int y = 300 - button.getMeasuredHeight();
		assertEquals(x, params(button).x);
		assertEquals(y, params(button).y);
		// Moving alone stores nothing; the x preference keeps its default 0 until the up event
		// writes the new place.
		assertEquals(0, app.getPreference()[0]);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 300, 0));
		assertEquals(x, app.getPreference()[0]);
		assertEquals(y, app.getPreference()[1]);

		// A new service instance places the button from the stored values, not from the old view.
		service.destroy();
		startWindow(activity);
		assertEquals(x, params(window()).x);
		assertEquals(y, params(window()).y);
	}

	@Test
	public void configurationChangeReappliesStoredPositionAndSize() {
		FxService service = startWindow(open().get()).get();
		store(40, 60, 100, 100, 2);
		// Preferences changed behind the running service take effect only when a configuration
		// change makes it reapply them; progress 100 gives scale 1.5.
		service.onConfigurationChanged(new Configuration());
		assertWindow(40, 60, 1.5, 1.5, 2);
	}

	@Test
	public void removeWindowAndClosingTheScreenStopTheService() {
		ActivityController<MainActivity> screen = open();
		ServiceController<FxService> service = startWindow(screen.get());
		// The removeWindow click only records a stop request. Destroying the service, as the
		// system would, must then remove the button and unregister its FBroadCaseReceiver.
		screen.get().findViewById(R.id.removeWindow).performClick();
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(FxService.class.getName(), stopped.getComponent().getClassName());
		service.destroy();
		assertTrue(windows().isEmpty());
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			assertTrue(!(wrapper.getBroadcastReceiver() instanceof FxService.FBroadCaseReceiver));
		}

		screen.destroy();
		// Destroying the settings screen also asks for the service to stop.
		assertNotNull(shadowOf(app).getNextStoppedService());
	}
}
