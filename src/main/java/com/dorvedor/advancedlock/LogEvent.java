/*
 * Reminder prompt built like AlarmEvent but driven by the log settings of Set: it keeps the screen
 * on, vibrates and/or loops the log ringtone, and waits for an answer. Ok asks the ServerLock
 * service to show its log view through the SHOW_LOG_VIEW action. No, or 20 seconds without an
 * answer, schedules a LOG_SNOOZE_EVENT broadcast to CallAlarm ten minutes later. Each path
 * finishes the activity, and onDestroy releases the sound, the vibration and the timer.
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
import com.dorvedor.service.ServerLock;
import com.mobclick.android.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class LogEvent extends Activity {

	private LinearLayout logTip;
	private Button ok, no;
	private Vibrator vibrator;
	private MediaPlayer logRT ;
	private AlarmManager am;
	private PendingIntent soonzeSender;
	private Set set;
	private static final long[] VIBE_PATTERN_ALARM = { 1000, 2000, 1000, 2000 };
	private Timer time;
	private TimerTask tt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		time = new Timer();
		tt = new TimerTask(){

			@Override
			public void run() {
				// No response in time: remind again in ten minutes
				am = (AlarmManager) getSystemService(ALARM_SERVICE);
				// 600 * 1000 ms is ten minutes, the same delay the No button uses.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ 600 * 1000, soonzeSender);
				LogEvent.this.finish();
			}
			
		};
		set = new Set(this);
		// The timeout is 20 seconds here, against 60 in AlarmEvent.
		time.schedule(tt, 20*1000);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		logRT = MediaPlayer.create(this, Uri.parse(set.getLogUri()));
		if (logRT != null)
			logRT.setLooping(true);
		Intent soonze = new Intent(this, CallAlarm.class);
		soonze.setAction("LOG_SNOOZE_EVENT");
		// Uses request code 1 like AlarmEvent, but its action differs, so the two PendingIntents
		// stay separate and one snooze does not replace the other.
		soonzeSender = PendingIntent.getBroadcast(this, 1, soonze, 0);

		setContentView(R.layout.logevent);
		logTip = (LinearLayout) findViewById(R.id.logtip);
		ok = (Button) logTip.findViewById(R.id.log_ok);
		no = (Button) logTip.findViewById(R.id.log_no);

		ok.setOnClickListener(logListener);
		no.setOnClickListener(logListener);

		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
	}

	@Override
	protected void onStart() {
		if (set.isLogVibTip())
			vibrator.vibrate(VIBE_PATTERN_ALARM, 0);
		if (set.isLogSoundTip()&&logRT != null)
			logRT.start();
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		if (set.isLogVibTip())
			vibrator.cancel();
		if (set.isLogSoundTip()&& logRT != null && logRT.isPlaying())
			logRT.stop();
		if (logRT != null)
			logRT.release();
		time.cancel();
		tt.cancel();
		super.onDestroy();
	}
		
	private View.OnClickListener logListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ok schedules nothing, so a later reminder only comes from the No button or the
			// timeout.
			if (v == ok) {
				Intent service = new Intent(LogEvent.this,ServerLock.class);
				service.setAction("SHOW_LOG_VIEW");
				startService(service);
			}else if (v == no) {
				am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ 10 * 60 * 1000, soonzeSender);

			}
			LogEvent.this.finish();

		}

	};
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Finishing on pause means any interruption ends the prompt without a reminder, since
	 * onDestroy cancels the pending timer.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// 关闭当前的画面
		LogEvent.this.finish();
	}
}
