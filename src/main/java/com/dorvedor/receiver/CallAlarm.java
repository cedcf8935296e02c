/*
 * Each broadcast is handled once: the snooze actions only reopen their screen, and any other
 * action, null included, runs the alarm check and, at one exact minute, the log check.
 */
package com.dorvedor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvedor.advancedlock.AlarmEvent;
import com.dorvedor.advancedlock.LogEvent;
import com.dorvedor.db.AlarmDB;
import com.dorvedor.db.LogDB;
import com.dorvedor.fun.Set;

import java.util.Calendar;

/**
 * The per-minute broadcast of ServerLock (no action): rings the alarm set for this minute, and at
 * 20:30 reminds of the daily log when today has no entry. ALARM_SNOOZE_EVENT and
 * LOG_SNOOZE_EVENT come back from the snoozes of AlarmEvent and LogEvent.
 */
public class CallAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("ALARM_SNOOZE_EVENT".equals(action)) {
			start(context, AlarmEvent.class);
		} else if ("LOG_SNOOZE_EVENT".equals(action)) {
			start(context, LogEvent.class);
		} else {
			Set set = new Set(context);
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			AlarmDB alarmDB = new AlarmDB(context);
			// The database is opened for reading only around the single query and closed before
			// any screen starts.
			alarmDB.openForRead();
			boolean ring = alarmDB.checkTimeUP(set, now.get(Calendar.DAY_OF_WEEK), hour, minute);
			alarmDB.close();
			if (ring)
				start(context, AlarmEvent.class);

			// Hour and minute must both match, so only the broadcast that runs at 20:30 checks the
			// log.
			if (set.isLogTip() && hour == 20 && minute == 30) {
				// the day stamp of LogView and ServerUIInit.logCheck
				now.set(Calendar.HOUR_OF_DAY, 1);
				now.set(Calendar.MINUTE, 0);
				now.set(Calendar.SECOND, 0);
				now.set(Calendar.MILLISECOND, 0);
				LogDB logDB = new LogDB(context);
				logDB.openForRead();
				boolean added = logDB.isAddLog(now.getTimeInMillis());
				logDB.close();
				if (!added)
					start(context, LogEvent.class);
			}
		}
	}

	private void start(Context context, Class<?> activity) {
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context, which
		// has no task of its own.
		context.startActivity(new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
