/*
 * Adds the system hooks to ServerUIInit: onCreate registers receivers, a call-state listener, the
 * optional shake sensor and a repeating minute alarm, and onDestroy removes them. Receivers
 * forward their work as service intents back to onStartCommand, which dispatches on the action.
 * Missed calls and messages reach evenHandle as codes 3 and 4, with a visibility in arg1. lock and
 * unLock are the shared state changes, reached from screen-off, shakes and those intents.
 */
package com.dorvedor.service;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.dorvedor.advancedlock.R;
import com.dorvedor.receiver.BatteryReceiver;
import com.dorvedor.receiver.TickReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * The lock-screen service: locks on screen-off (with the pattern gate when use-pattern is on),
 * feeds ServerUIInit the time, battery, calls, messages and the per-minute CallAlarm broadcast,
 * and keeps the chosen background.
 */
public class ServerLock extends ServerUIInit {
	public static final String UNLOCK = "unlock";
	static final String SHOW_LOG_VIEW = "SHOW_LOG_VIEW";
	static final int[] backgrounds = { R.drawable.bg0, R.drawable.bg1, R.drawable.bg2 };
	/**
	 * 2.5 g; onSensorChanged compares squared magnitudes, so a device at rest, at about 1 g, never
	 * reaches it.
	 */
	static final float SHAKE = 2.5f * SensorManager.GRAVITY_EARTH;

	private final TickReceiver tick = new TickReceiver();
	private final BatteryReceiver battery = new BatteryReceiver();
	private TelephonyManager tm;
	private SensorManager sm;
	private File customBg;
	private long lastShake;

	private final BroadcastReceiver screenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			lock();
		}
	};

	private final BroadcastReceiver sms = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			evenHandle.sendMessage(evenHandle.obtainMessage(4, View.VISIBLE, 0));
		}
	};

	private final PhoneStateListener callState = new PhoneStateListener() {
		// Remembers that the last state was ringing, to tell a missed call from an answered one.
		private boolean ringing;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				ringing = true;
				number.setText(incomingNumber);
				name.setText(contactName(incomingNumber));
				callTip.setVisibility(View.VISIBLE);
			} else {
				// Off-hook after ringing clears the flag, so the idle state that follows reports
				// nothing; only ringing followed directly by idle shows the missed-call icon.
				callTip.setVisibility(View.GONE);
				// a ring that ends without being answered is a missed call
				if (ringing && state == TelephonyManager.CALL_STATE_IDLE)
					evenHandle.sendMessage(evenHandle.obtainMessage(3, View.VISIBLE, 0));
				ringing = false;
			}
		}
	};

	private final SensorEventListener shake = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			long now = SystemClock.elapsedRealtime();
			// Shakes within a second of the last accepted one are ignored, and elapsedRealtime
			// keeps this unaffected by clock changes.
			if (x * x + y * y + z * z < SHAKE * SHAKE || now - lastShake < 1000)
				return;
			lastShake = now;
			// While the pattern gate shows, neither branch runs, so a shake never gets past the
			// pattern.
			if (!lockFV.isShowing())
				lock();
			else if (!lockV.isShowing())
				unLock();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		customBg = new File(getFilesDir(), "custom_bg");
		registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		IntentFilter time = new IntentFilter(Intent.ACTION_TIME_TICK);
		time.addAction(Intent.ACTION_TIME_CHANGED);
		time.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(tick, time);
		registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(sms, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		// CallAlarm every minute, at the start of the minute
		Calendar next = Calendar.getInstance();
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// From 14:03:27.5 the first run is 14:04:00.000, then every 60 000 ms; RTC_WAKEUP fires
		// even while the device sleeps.
		next.add(Calendar.MINUTE, 1);
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), 60 * 1000, sender);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(callState, PhoneStateListener.LISTEN_CALL_STATE);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (set.isShake())
			registerShake();
		// With the default background and chose_bg unset at -1, showBackground sets no image.
		if (set.isUseDefBk())
			showBackground(set.getBkIndex());
		else
			bgIV.setImageBitmap(BitmapFactory.decodeFile(customBg.getPath()));
		checkAlarm();
		checkMemo();
		logCheck();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service may get a null intent; then the action is null and no branch runs.
		String action = intent == null ? null : intent.getAction();
		if (UNLOCK.equals(action))
			unLock();
		else if (SHOW_LOG_VIEW.equals(action))
			logV.showView();
		else if ("change_background".equals(action))
			showBackground(intent.getIntExtra("index", 0));
		else if ("custom_background".equals(action))
			saveBackground(intent.getData());
		else if ("reg_shake".equals(action))
			registerShake();
		else if ("unreg_shake".equals(action))
			sm.unregisterListener(shake);
		else if (TickReceiver.UPDATE_TIME.equals(action)) {
			// the alarm and log icons follow the day and the hour
			checkAlarm();
			logCheck();
		}
		// Every intent, handled here or not, also goes to super.onStartCommand, whose result is
		// returned.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Everything registered in onCreate is unregistered here, and the views are hidden before
		// super.onDestroy.
		unregisterReceiver(screenOff);
		unregisterReceiver(tick);
		unregisterReceiver(battery);
		unregisterReceiver(sms);
		tm.listen(callState, PhoneStateListener.LISTEN_NONE);
		sm.unregisterListener(shake);
		alarmV.hideView();
		memoV.hideView();
		logV.hideView();
		lockV.hideView();
		lockFV.dismiss();
		super.onDestroy();
	}

	/** Locks as screen-off does: the lock screen, and the pattern gate over it when in use. */
	private void lock() {
		lockUp();
		if (set.isUsePattern())
			lockV.showView();
	}

	/** The call and message icons are seen at unlock, so they go. */
	@Override
	protected void unLock() {
		// super.unLock runs first; the two messages then hide the missed-call and message icons by
		// sending GONE where the listeners sent VISIBLE.
		super.unLock();
		evenHandle.sendMessage(evenHandle.obtainMessage(3, View.GONE, 0));
		evenHandle.sendMessage(evenHandle.obtainMessage(4, View.GONE, 0));
	}

	private void registerShake() {
		// SENSOR_DELAY_UI gives a moderate sampling rate, enough for shake detection.
		sm.registerListener(shake, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	private void showBackground(int index) {
		// Indices outside the table leave the current image as it is.
		if (index >= 0 && index < backgrounds.length)
			bgIV.setImageResource(backgrounds[index]);
	}

	/** Keeps a copy of the picked image, so that it is there when the service restarts. */
	private void saveBackground(Uri image) {
		try {
			InputStream in = getContentResolver().openInputStream(image);
			// Copies in 4 KB chunks until read reports the end; the setting turns to custom only
			// after the copy succeeds, so a failed copy leaves it unchanged.
			OutputStream out = new FileOutputStream(customBg);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			out.close();
			set.setUseDefBk(false);
			bgIV.setImageBitmap(BitmapFactory.decodeFile(customBg.getPath()));
		} catch (Exception e) {
			Log.e("ServerLock", "custom background", e);
		}
	}

	private String contactName(String number) {
		Cursor c = null;
		try {
			c = getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			// The first matching contact's display name, or an empty string when none matches or
			// the query fails; the cursor is closed in every case.
			return c != null && c.moveToFirst() ? c.getString(0) : "";
		} catch (Exception e) {
			return "";
		} finally {
			if (c != null)
				c.close();
		}
	}
}
