/*
 * Full-screen alarm prompt that keeps the screen on, vibrates and/or loops a ringtone according to
 * the Set settings, and offers snooze or dismiss. Snooze schedules a broadcast to CallAlarm with
 * action ALARM_SNOOZE_EVENT after the configured number of minutes. If nobody answers within 60
 * seconds, a timer snoozes for one minute instead. Every exit path finishes the activity, and
 * onDestroy stops the sound, the vibration and the timer.
 */
package com.dorvedor.advancedlock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorvedor.fun.Set;
import com.dorvedor.receiver.CallAlarm;
import com.mobclick.android.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmEvent extends Activity {

	private LinearLayout alarmTip;
	private Button snooze, dismiss;
	private Vibrator vibrator;
	private MediaPlayer alarmRT ;
	private AlarmManager am;
	private PendingIntent soonzeSender;
	private Set set;
	/**
	 * Off/on durations in ms: wait 1 s, buzz 2 s, pause 1 s, buzz 2 s; the repeat index 0 used in
	 * onStart loops this until cancel().
	 */
	private static final long[] VIBE_PATTERN_ALARM = { 1000, 2000, 1000, 2000 };
	private Timer time;
	private TimerTask tt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		time = new Timer();
		// Runs on the Timer thread; soonzeSender is read only when the task fires, long after
		// onCreate has assigned it below.
		tt = new TimerTask(){

			@Override
			public void run() {
				// No response within a minute: snooze for one minute
				am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ 60 * 1000, soonzeSender);
				AlarmEvent.this.finish();
			}
			
		};
		time.schedule(tt, 60*1000);
		set = new Set(this);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// create returns null when the ringtone cannot be opened, which is why every later use of
		// alarmRT checks for null.
		alarmRT = MediaPlayer.create(this, Uri.parse(set.getAlarmUri()));
		if (alarmRT != null)
			alarmRT.setLooping(true);
		Intent soonze = new Intent(this, CallAlarm.class);
		soonze.setAction("ALARM_SNOOZE_EVENT");
		// Request code 1 with the ALARM_SNOOZE_EVENT action; the timer path and the snooze button
		// share this one PendingIntent.
		soonzeSender = PendingIntent.getBroadcast(this, 1, soonze, 0);

		setContentView(R.layout.alarmevent);
		alarmTip = (LinearLayout) findViewById(R.id.alarmtip);
		snooze = (Button) alarmTip.findViewById(R.id.snooze);
		dismiss = (Button) alarmTip.findViewById(R.id.dismiss);

		snooze.setOnClickListener(alarmListener);
		dismiss.setOnClickListener(alarmListener);

		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
	}

	@Override
	protected void onStart() {
		if (set.isAlarmVibTip())
			vibrator.vibrate(VIBE_PATTERN_ALARM, 0);
		if (set.isAlarmSoundTip()&&alarmRT != null)
			alarmRT.start();
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		if (set.isAlarmVibTip())
			vibrator.cancel();
		if (set.isAlarmSoundTip()&& alarmRT != null && alarmRT.isPlaying())
			alarmRT.stop();
		if (alarmRT != null)
			alarmRT.release();
		time.cancel();
		tt.cancel();
		super.onDestroy();
	}
		
	private View.OnClickListener alarmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == snooze) {
				am = (AlarmManager) getSystemService(ALARM_SERVICE);
				// The delay is getAlarmDelay() minutes converted to ms, e.g. 5 gives 300000.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ set.getAlarmDelay() * 60 * 1000, soonzeSender);

			}
			AlarmEvent.this.finish();

		}

	};
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Leaving the screen counts as dismiss: finish leads to onDestroy, which cancels the timer, so
	 * no automatic snooze follows.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// 关闭当前的画面
		AlarmEvent.this.finish();
	}
}
