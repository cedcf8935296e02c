/*
 * Tests ServerLock, the lock-screen service, under Robolectric. Each test creates the service and
 * then reaches it the way the phone would, through broadcasts, telephony state, sensor events, and
 * touches and clicks on the views it shows, checking those views and Set. Its windows are read
 * back from the shadow window manager, laid out by hand, and touched with synthetic MotionEvents.
 * Robolectric only records service starts, so deliver passes the next one to the running
 * controller. Several helpers are static and shared with AlarmMemoLogTest.
 */
package com.dorvedor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorvedor.Lockpattern.LockPatternUtils;
import com.dorvedor.Lockpattern.LockPatternView;
import com.dorvedor.advancedlock.R;
import com.dorvedor.fun.GeneralFuntion;
import com.dorvedor.fun.Set;
import com.dorvedor.gview.FloatWindow;
import com.dorvedor.receiver.TickReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The lock-screen service, each job from its own start: broadcasts, touches, clicks. */
@RunWith(RobolectricTestRunner.class)
public class ServerLockTest {
	static final String PATTERN = "00102021"; // top row, then down the middle column
	private Application app;
	private Set set;
	private ServiceController<ServerLock> controller;
	/**
	 * The live service, whose view fields the tests read directly.
	 */
	private ServerLock s;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		set = new Set(app);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		// Runs what destroy posted, so nothing left from one test runs during the next.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start() {
		controller = Robolectric.buildService(ServerLock.class).create();
		s = controller.get();
		idle();
	}

	private void restart() {
		// A fresh service over the same stored preferences and files, to show what survives a
		// restart.
		controller.destroy();
		start();
	}

	/** Hands the service the intent that a receiver or view started it with, as the system does. */
	private Intent deliver() {
		// Idles first so that posted work which starts the service has done so.
		idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("nothing started the service", intent);
		// The start id is always 1 here, since only the intent's handling is checked.
		controller.withIntent(intent).startCommand(0, 1);
		idle();
		return intent;
	}

	private void screenOff() {
		// The screen-off broadcast is what makes the service show its lock window.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
	}

	/**
	 * Views currently added to the window manager, in the order they were added; each shown
	 * floating window appears as its root view.
	 */
	static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/** The shown window that holds the view with this id. */
	static View window(int id) {
		// Returns the first window holding a view with this id, or null, which the tests use to
		// tell that a window has closed.
		for (View w : windows())
			if (w.findViewById(id) != null)
				return w;
		return null;
	}

	/** Lays a window out at the phone's screen size, as the window manager does. */
	static void layout(View v) {
		// Measures exactly at display size and lays out from the origin, so views get the widths
		// and positions that taps and pattern cells are computed from.
		DisplayMetrics screen = v.getResources().getDisplayMetrics();
		v.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, screen.widthPixels, screen.heightPixels);
	}

	public static void touch(View v, int action, float x, float y) {
		// x and y are in v's own coordinates; the event is recycled once v has handled it.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Draws a pattern on the view with the finger, cell by cell. */
	public static void draw(LockPatternView lpv, String pattern) {
		// An empty cell list from the app's own pattern parser, then filled two characters per
		// cell, with the second character given first to Cell.of.
		List<LockPatternView.Cell> cells = LockPatternUtils.stringToPattern("");
		for (int i = 0; i < pattern.length(); i += 2)
			cells.add(LockPatternView.Cell.of(pattern.charAt(i + 1) - '0', pattern.charAt(i) - '0'));
		// The grid is taken as three equal cells across the smaller side; e.g. at 300 px, third is
		// 100 and column 1's centre is x = 150.
		float third = Math.min(lpv.getWidth(), lpv.getHeight()) / 3f;
		// The first cell presses and every later cell moves there, then the finger lifts, so the
		// whole string is drawn as one stroke.
		for (int i = 0; i < cells.size(); i++)
			touch(lpv, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					third * (cells.get(i).getColumn() + 0.5f), third * (cells.get(i).getRow() + 0.5f));
		touch(lpv, MotionEvent.ACTION_UP, 0, 0);
	}

	private static int resId(ImageView v) {
		// The drawable's resource id as Robolectric recorded it on loading, so icons can be
		// compared by resource.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void screenOffShowsTheLockScreenAsTheSettingsSay() {
		// Stored before the service is created: analog clock on, battery tip off, lock button
		// shown, and vibration on locking.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("analog", true)
				.putBoolean("battery_tip", false).putBoolean("show_lock", true)
				.putBoolean("lock_vib", true).commit();
		start();
		// Creating the service shows nothing; only the screen-off does.
		assertTrue(windows().isEmpty());
		screenOff();
		assertTrue(s.lockFV.isShowing());
		// The lock screen is the only window, and it is lockFV's content view.
		assertEquals(Arrays.asList(s.lockFV.mContentView), windows());
		assertEquals(View.VISIBLE, s.analogClock.getVisibility());
		assertEquals(View.GONE, s.timeTv.getVisibility());
		assertEquals(View.GONE, s.batteryIV.getVisibility());
		assertEquals(View.VISIBLE, s.wsd.getVisibility());
		assertEquals(View.VISIBLE, s.lockButton.getVisibility());
		// No pattern is stored, so the lock button shows the inactive pattern icon and the pattern
		// gate stays hidden.
		assertEquals(R.drawable.patter_unactive, resId(s.lockButton));
		assertEquals(GeneralFuntion.formatDate("yyyy-MM-dd EEEE", Calendar.getInstance()),
				s.dateTv.getText().toString());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Showing the lock vibrates with the service's unlock pattern because lock_vib is on.
		assertArrayEquals(ServerUIInit.VIBE_PATTERN_UNLOCK, shadowOf(vibrator).getPattern());
		assertFalse(s.lockV.isShowing());
	}

	@Test
	public void aWindowMadeBySizeShowsTheViewItIsGivenLater() {
		// The window is made from a size alone; the view given later is the one show adds and
		// dismiss removes.
		FloatWindow w = new FloatWindow(200, 100);
		View v = new FrameLayout(app);
		w.setContentView(v);
		w.show();
		idle();
		assertEquals(Arrays.asList(v), windows());
		w.dismiss();
		idle();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void thePatternGateComesUpOnScreenOffAndOpensOnlyForThePattern() {
		// The gate needs both a stored pattern and the use-pattern flag.
		set.setPattern(PATTERN);
		set.setUsePattern(true);
		start();
		screenOff();
		assertTrue(s.lockV.isShowing());
		View gate = window(R.id.lpv);
		layout(gate);
		LockPatternView lpv = (LockPatternView) gate.findViewById(R.id.lpv);
		// A pattern other than the stored one leaves the gate up; the stored one removes it and
		// leaves the lock screen beneath.
		draw(lpv, "0001021222");
		idle();
		assertTrue(s.lockV.isShowing());
		draw(lpv, PATTERN);
		idle();
		assertFalse(s.lockV.isShowing());
		assertTrue(s.lockFV.isShowing());
	}

	@Test
	public void slidingToTheEndUnlocksAndAShortSlideSpringsBack() {
		start();
		screenOff();
		layout(s.lockFV.mContentView);
		Button btn = (Button) s.lockFV.mContentView.findViewById(R.id.btn);
		// end is the furthest the button can travel: its parent's width less its own.
		int end = ((View) btn.getParent()).getWidth() - btn.getWidth();
		assertTrue(end > 0);
		touch(btn, MotionEvent.ACTION_DOWN, 5, 5);
		// Moving half way translates the button by end / 2, within a pixel of rounding; letting go
		// there springs it back to 0 and starts nothing.
		touch(btn, MotionEvent.ACTION_MOVE, 5 + end / 2, 5);
		assertEquals(end / 2, btn.getTranslationX(), 1);
		touch(btn, MotionEvent.ACTION_UP, 5 + end / 2, 5);
		assertEquals(0, btn.getTranslationX(), 0);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(s.lockFV.isShowing());

		touch(btn, MotionEvent.ACTION_DOWN, 5, 5);
		// Dragging 40 px past the end clamps the translation at end, and letting go starts the
		// service with UNLOCK, which closes the lock window and leaves no window shown.
		touch(btn, MotionEvent.ACTION_MOVE, 5 + end + 40, 5);
		assertEquals(end, btn.getTranslationX(), 0);
		touch(btn, MotionEvent.ACTION_UP, 5 + end + 40, 5);
		assertEquals(ServerLock.UNLOCK, deliver().getAction());
		assertFalse(s.lockFV.isShowing());
		assertTrue(windows().isEmpty());
	}

	@Test
	public void theLockButtonTogglesThePattern() {
		start();
		screenOff();
		// With no pattern stored the button still toggles the use-pattern flag, and its icon
		// follows the flag.
		s.lockButton.performClick();
		assertTrue(set.isUsePattern());
		assertEquals(R.drawable.patter_active, resId(s.lockButton));
		s.lockButton.performClick();
		assertFalse(set.isUsePattern());
		assertEquals(R.drawable.patter_unactive, resId(s.lockButton));
	}

	@Test
	public void timeTicksAndBatteryChangesReachTheLockScreen() {
		start();
		set.setStart(true);
		// With is24 off, the delivered UPDATE_TIME puts the 12-hour time of now on the lock
		// screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is24", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		assertEquals(TickReceiver.UPDATE_TIME, deliver().getAction());
		assertEquals(GeneralFuntion.formatTime(false, Calendar.getInstance()), s.timeTv.getText().toString());

		// Each case gives a battery level out of 100, the icon index the service gets as its level
		// extra, and the colour of the percentage text; e.g. 40 gives icon 2 in yellow and 20
		// gives icon 1 in red.
		int[][] cases = { { 50, 3, Color.GREEN }, { 100, 6, Color.GREEN }, { 40, 2, Color.YELLOW },
				{ 20, 1, Color.RED }, { 5, 0, Color.RED } };
		for (int[] c : cases) {
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, c[0]).putExtra(BatteryManager.EXTRA_SCALE, 100));
			assertEquals(c[1], deliver().getIntExtra("level", -1));
			// The text is the percentage with one decimal, so a level of 50 reads 50.0%, and the
			// index picks the icon from batteryIDs.
			assertEquals(c[0] + ".0%", s.rateTv.getText().toString());
			assertEquals(c[2], s.rateTv.getCurrentTextColor());
			assertEquals(s.batteryIDs[c[1]], resId(s.batteryIV));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDrawerOpensTheWindowsAndTheAppButtonUnlocks() {
		start();
		screenOff();
		layout(s.lockFV.mContentView);
		// Each drawer button is at least as wide as its image and ends inside the drawer.
		for (ImageButton b : s.slidButtons)
			assertTrue(b.getWidth() >= b.getDrawable().getIntrinsicWidth() && b.getRight() <= s.wsd.getWidth());
		// The first three drawer buttons open the alarm, memo and log windows, each found by a
		// view it holds.
		int[] shows = { R.id.tp, R.id.add_dp, R.id.entry };
		for (int i = 0; i < 3; i++) {
			s.slidButtons[i].performClick();
			idle();
			assertNotNull(window(shows[i]));
		}
		// Opening the drawer swaps the handle image; the app button closes it again, unlocks and
		// opens a store page.
		s.wsd.open();
		assertEquals(R.drawable.handle_in, resId(s.handle));
		s.slidButtons[ServerUIInit.BUTTON_MY_APP].performClick();
		idle();
		assertEquals(R.drawable.handle_out, resId(s.handle));
		assertFalse(s.lockFV.isShowing());
		Intent store = shadowOf(app).getNextStartedActivity();
		// Other activities started along the way, such as the system lock settings, are skipped
		// until the store's VIEW intent.
		while (!Intent.ACTION_VIEW.equals(store.getAction()))
			store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=com.dorvedor.applocker", store.getDataString());
	}

	/** Contacts as the phone's contacts provider answers a phone-number lookup. */
	public static class Contacts extends ContentProvider {
		/**
		 * Answers only the lookup for the test's ringing number, with one row holding the name;
		 * the row has one value, so the query must ask for one column, and any other number gets
		 * an empty cursor.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// The number looked up is the URI's last path segment.
			if (uri.getLastPathSegment().equals("5551234"))
				c.addRow(new Object[] { "Alice" });
			return c;
		}

		/**
		 * The remaining methods change nothing and return empty results.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aCallShowsItsTipAndAMissedCallItsIcon() {
		// Registered under the contacts authority, so the service's contact lookup reaches this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		start();
		screenOff();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing shows the call tip with the number and the looked-up name, and cut hides it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals(View.VISIBLE, s.callTip.getVisibility());
		assertEquals("5551234", s.number.getText().toString());
		assertEquals("Alice", s.name.getText().toString());
		s.cut.performClick();
		assertEquals(View.GONE, s.callTip.getVisibility());
		// Ringing, then off-hook, then idle is an answered call, so no missed-call icon appears.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
		idle();
		assertEquals(View.GONE, s.iconIVs[3].getVisibility());

		// An unknown number shows no name; ringing straight to idle is a missed call, shown by
		// icon 3, and an incoming SMS shows icon 4.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
		assertEquals("", s.name.getText().toString());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550000");
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle();
		assertEquals(View.VISIBLE, s.iconIVs[3].getVisibility());
		assertEquals(View.VISIBLE, s.iconIVs[4].getVisibility());
		// Unlocking clears both icons.
		s.unLock();
		idle();
		assertEquals(View.GONE, s.iconIVs[3].getVisibility());
		assertEquals(View.GONE, s.iconIVs[4].getVisibility());
	}

	private void shake(ShadowSensorManager sensors, float force) {
		// SystemClock.sleep under Robolectric moves its clock on rather than waiting, so
		// successive shakes are 1.5 s apart.
		SystemClock.sleep(1500);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The reading puts the force on x and gravity on z, as for a phone lying flat that is
		// jerked sideways.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { force, 0, SensorManager.GRAVITY_EARTH }).build());
		idle();
	}

	@Test
	public void aShakeLocksAndUnlocksButNotThroughTheGate() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// Gives the sensor manager an accelerometer for the service to listen to.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shake_lock_unlock", true).commit();
		start();
		// A force of 5 is ignored; 40 locks, and 40 again unlocks.
		shake(sensors, 5);
		assertFalse(s.lockFV.isShowing());
		shake(sensors, 40);
		assertTrue(s.lockFV.isShowing());
		shake(sensors, 40);
		assertFalse(s.lockFV.isShowing());

		set.setPattern(PATTERN);
		set.setUsePattern(true);
		// With the pattern on, a shake brings up the gate, and a further shake leaves the lock
		// screen shown rather than opening it.
		shake(sensors, 40);
		assertTrue(s.lockV.isShowing());
		shake(sensors, 40);
		assertTrue(s.lockFV.isShowing());

		// unreg_shake removes the service's sensor listener.
		controller.withIntent(new Intent("unreg_shake")).startCommand(0, 2);
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void backgroundsAreShownAndKeptAcrossRestarts() throws Exception {
		start();
		// No background image is shown until one is chosen.
		assertNull(s.bgIV.getDrawable());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("chose_bg", "1").commit();
		// Both the stored choice and the service command are given, as the settings screen does;
		// the image stays after a restart because the choice is stored.
		controller.withIntent(new Intent("change_background").putExtra("index", 1)).startCommand(0, 2);
		assertEquals(R.drawable.bg1, resId(s.bgIV));
		restart();
		assertEquals(R.drawable.bg1, resId(s.bgIV));

		// A three-byte file, handed over by its file Uri as a picked image.
		File picked = new File(app.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		controller.withIntent(new Intent("custom_background", Uri.fromFile(picked))).startCommand(0, 3);
		assertFalse(set.isUseDefBk());
		// The service copies the picked file into its own files as custom_bg, keeping all 3 bytes.
		File kept = new File(app.getFilesDir(), "custom_bg");
		assertEquals(3, kept.length());
		restart();
		Bitmap shown = ((BitmapDrawable) s.bgIV.getDrawable()).getBitmap();
		// After a restart the background is decoded from the kept copy, as Robolectric records the
		// file a bitmap came from.
		assertEquals(kept.getPath(), shadowOf(shown).getCreatedFromPath());
	}
}
