/*
 * Tests the drawer's alarm, memo and log windows and the per-minute alarm broadcast, with
 * ServerLock running under Robolectric and its windows found through ServerLockTest's helpers. The
 * real clock can't be set, so clockAt moves the JVM's default time zone until local time reads a
 * chosen hour and minute, and tearDown puts the zone back. Cases are set up by writing rows
 * straight into AlarmDB, MemoDB and LogDB, and the windows' own buttons and list rows then change
 * them. minute() fires the scheduled per-minute alarm by hand and reports which activity it
 * started, while tickAndLock stands in for a time tick followed by a screen-off.
 */
package com.dorvedor.service;

import static com.dorvedor.service.ServerLockTest.draw;
import static com.dorvedor.service.ServerLockTest.idle;
import static com.dorvedor.service.ServerLockTest.layout;
import static com.dorvedor.service.ServerLockTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvedor.Lockpattern.LockPatternView;
import com.dorvedor.advancedlock.AlarmEvent;
import com.dorvedor.advancedlock.LogEvent;
import com.dorvedor.advancedlock.R;
import com.dorvedor.db.AlarmDB;
import com.dorvedor.db.LogDB;
import com.dorvedor.db.MemoDB;
import com.dorvedor.fun.DateItem;
import com.dorvedor.fun.Set;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** The drawer's alarm, memo and log windows, and the alarms and reminders that CallAlarm starts. */
@RunWith(RobolectricTestRunner.class)
public class AlarmMemoLogTest {
	/**
	 * Milliseconds in a day, used to take the UTC time of day from epoch milliseconds.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Repeat flags indexed by Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday; no weekday
	 * indexes slot 0 here, so it stays 0.
	 */
	static final byte[] EVERY_DAY = { 0, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Captured per test before any clockAt, so tearDown can undo the JVM-wide zone change.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private Set set;
	private ServiceController<ServerLock> controller;
	private ServerLock s;
	/**
	 * Records the alarms set through AlarmManager; peekNextScheduledAlarm leaves an alarm queued,
	 * while getNextScheduledAlarm removes it.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		set = new Set(app);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		// Runs the work that destroy posted before the zone is restored.
		idle();
		TimeZone.setDefault(zone);
	}

	/** Puts the phone's local time at hour:minute, by its time zone, with 5 s or more to go. */
	static void clockAt(int hour, int minute) throws InterruptedException {
		// Epoch milliseconds modulo a day give the UTC time of day, e.g. 79,200,000 at 22:00 UTC.
		long utc = Calendar.getInstance().getTimeInMillis() % DAY;
		// With under 5 s left in the minute it waits for the next one, so the chosen local minute
		// holds for at least 5 s after this returns.
		if (utc % 60000 > 55000) {
			Thread.sleep(60000 - utc % 60000);
			utc += 60000 - utc % 60000;
		}
		// Minutes to add to UTC, folded into -720..719: for 7:15 (435) at 22:00 UTC (1320), 435 -
		// 1320 = -885, and (-885 + 1440 + 720) % 1440 - 720 = 555, so the zone becomes GMT+09:15
		// and 22:00 + 9:15 reads 7:15 the next day.
		long m = ((hour * 60 + minute - utc / 60000) % 1440 + 1440 + 720) % 1440 - 720;
		// A custom GMT+hh:mm ID gives a zone with that fixed offset and no daylight saving.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				m < 0 ? "-" : "+", Math.abs(m) / 60, Math.abs(m) % 60)));
	}

	static long today(int days) {
		// Gives 01:00:00.000 local time on the day that lies days away from today in the current
		// default zone, so call it after clockAt if "today" must match the shifted clock.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, 1);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private void start() {
		// Only onCreate runs here; later starts reach the service through
		// controller.withIntent(...).startCommand.
		controller = Robolectric.buildService(ServerLock.class).create();
		s = controller.get();
		idle();
	}

	/** The drawer button, and the window that it opened. */
	private View open(int button, int idInWindow) {
		// Idling lets the window be added before it is looked for, and layout gives its views the
		// sizes that tap relies on.
		s.slidButtons[button].performClick();
		idle();
		View w = window(idInWindow);
		layout(w);
		return w;
	}

	private static void click(View w, int id) {
		w.findViewById(id).performClick();
		idle();
	}

	private static ListView list(View w) {
		return (ListView) w.findViewById(R.id.container);
	}

	private static View row(View w, int i) {
		// A fresh row view from the adapter, built with no view to reuse, so it shows the current
		// data; performClick on it reaches only listeners the adapter attached, not the ListView's
		// item click.
		return list(w).getAdapter().getView(i, null, list(w));
	}

	/** The per-minute broadcast that ServerLock schedules, as the alarm manager sends it. */
	private Class<?> minute() throws Exception {
		// peek keeps the repeating alarm queued, so each call fires the same per-minute
		// PendingIntent again.
		alarms.peekNextScheduledAlarm().operation.send();
		idle();
		// Takes the started activity off the queue, so a call returns null when this firing
		// started nothing.
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : Class.forName(started.getComponent().getClassName());
	}

	private long addAlarm(int hour, int min, byte[] days, int active) {
		AlarmDB db = new AlarmDB(app).open();
		// Written straight to the table, where the service's next read finds it; the returned id
		// lets a test delete the row again.
		long id = db.insertTitle(new DateItem(0, hour, min, days, 0, 1, active, false));
		db.close();
		return id;
	}

	/** A time tick and a screen-off, as the phone sends them to the running service. */
	private void tickAndLock() {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		// Robolectric only records the service start that the tick causes, so it is handed to the
		// live controller here.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// Taking it off the queue keeps minute() from mistaking it for an activity that an alarm
		// started.
		shadowOf(app).getNextStartedActivity(); // the system's lock settings that lockUp opens
	}

	/** A finger's tap on v, given to the window that holds it at v's centre. */
	private static void tap(View window, View v) {
		// v's centre, moved into the window's coordinates by adding each view's offset up the
		// parent chain; v must lie inside window, or the walk runs past the top.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		for (View p = v; p != window; p = (View) p.getParent()) {
			x += p.getLeft();
			y += p.getTop();
		}
		// Dispatching to the window lets the normal touch routing find v, as a finger's tap would.
		ServerLockTest.touch(window, MotionEvent.ACTION_DOWN, x, y);
		ServerLockTest.touch(window, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theAlarmWindowSeedsAddsTogglesAndDeletes() throws Exception {
		start();
		// an alarm for tomorrow's weekday only: its icon comes with the midnight tick
		clockAt(23, 59);
		byte[] tomorrow = new byte[8];
		tomorrow[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1] = 1;
		long id = addAlarm(7, 0, tomorrow, 1);
		tickAndLock();
		// No alarm rings today, so after the tick the alarm icon stays hidden.
		assertEquals(View.GONE, s.iconIVs[0].getVisibility());
		// One more minute of offset moves the local clock to 00:00 of the next day, so the same
		// alarm is now today's and the next tick shows its icon.
		TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 60000, "next"));
		tickAndLock();
		assertEquals(View.VISIBLE, s.iconIVs[0].getVisibility());
		AlarmDB db = new AlarmDB(app).open();
		db.deleteTitle(id);
		db.close();

		View w = open(ServerUIInit.BUTTON_ALARM_ID, R.id.tp);
		// With the test's own alarm deleted, the two rows left are the ones the app seeded.
		assertEquals(2, list(w).getCount());
		assertEquals("08:00", ((TextView) row(w, 0).findViewById(R.id.time)).getText().toString());
		assertEquals("22:00", ((TextView) row(w, 1).findViewById(R.id.time)).getText().toString());
		click(w, R.id.main_add);
		assertEquals(View.VISIBLE, w.findViewById(R.id.sub).getVisibility());
		((android.widget.TimePicker) w.findViewById(R.id.tp)).setCurrentHour(6);
		((android.widget.TimePicker) w.findViewById(R.id.tp)).setCurrentMinute(45);
		layout(w);
		// The day toggles are tapped through the window so that they go through touch handling;
		// with Sunday and Saturday added, the new alarm is saved as every day.
		tap(w, w.findViewById(R.id.sun));
		tap(w, w.findViewById(R.id.sat));
		// This click turns ringing off for the new alarm, which is then saved with ring 0 and vib
		// 1.
		click(w, R.id.ring);
		click(w, R.id.sub_ok);
		assertEquals(3, list(w).getCount());
		// The click on row 0 and the checkbox on row 1 leave the 08:00 alarm active and the 22:00
		// one marked, and the delete removes it.
		row(w, 0).performClick();
		row(w, 1).findViewById(R.id.chosie).performClick();
		click(w, R.id.main_del);
		click(w, R.id.main_back);
		// Back closes the window, so no shown window holds the time picker any more.
		assertNull(window(R.id.tp));

		List<DateItem> saved = new ArrayList<DateItem>();
		db = new AlarmDB(app).openForRead();
		db.getAll(saved);
		db.close();
		// Read back from the table in stored order: the 08:00 alarm first, then the new one.
		assertEquals(2, saved.size());
		assertEquals(8, saved.get(0).hour);
		assertEquals(1, saved.get(0).active);
		DateItem added = saved.get(1);
		assertEquals(6 * 60 + 45, added.hour * 60 + added.min);
		assertEquals(0, added.ring);
		assertEquals(1, added.vib);
		assertEquals(1, added.active);
		assertEquals(new String(EVERY_DAY), new String(added.repeat));
		// An active every-day alarm keeps the icon shown.
		assertEquals(View.VISIBLE, s.iconIVs[0].getVisibility());
	}

	@Test
	public void theMinuteBroadcastRingsOnlyAnActiveAlarmOfThisDayAndMinute() throws Exception {
		// Three alarms that must not ring at 7:15: one for the next minute, one with no days set,
		// and one inactive.
		clockAt(7, 15);
		addAlarm(7, 16, EVERY_DAY, 1);
		addAlarm(7, 15, new byte[8], 1);
		addAlarm(7, 15, EVERY_DAY, 0);
		start();
		// The service repeats this broadcast every minute, starting on a whole minute of epoch
		// time.
		ShadowAlarmManager.ScheduledAlarm perMinute = alarms.peekNextScheduledAlarm();
		assertEquals(60 * 1000, perMinute.interval);
		assertEquals(0, perMinute.triggerAtTime % (60 * 1000));
		// Nothing rings until a matching alarm exists; the one added after start is still found,
		// so the table is read again on each broadcast.
		assertNull(minute());
		addAlarm(7, 15, EVERY_DAY, 1);
		assertEquals(AlarmEvent.class, minute());
		// The defaults Set reports for an alarm's tips: sound off, vibration on.
		assertFalse(set.isAlarmSoundTip());
		assertTrue(set.isAlarmVibTip());
	}

	@Test
	public void anAlarmSnoozesForTheSetDelayOrIsDismissed() throws Exception {
		// Stored as a string, as a list preference keeps it; 10 here gives a ten-minute snooze.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_delay", "10").commit();
		set.setAlarmVibTip(true);
		ActivityController<AlarmEvent> ringing = Robolectric.buildActivity(AlarmEvent.class).setup();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// With the vibration tip on, the alarm activity vibrates as soon as it is shown.
		assertTrue(shadowOf(vibrator).isVibrating());
		long before = System.currentTimeMillis();
		click(ringing.get().getWindow().getDecorView(), R.id.snooze);
		assertTrue(ringing.get().isFinishing());
		// No service runs in this test, so the only queued alarm is the snooze, which is taken off
		// the queue here.
		ShadowAlarmManager.ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
		assertEquals("ALARM_SNOOZE_EVENT", shadowOf(snooze.operation).getSavedIntent().getAction());
		// Measured from just before the click, allowing 5 s either way.
		assertEquals(10 * 60 * 1000, snooze.triggerAtTime - before, 5000);
		ringing.destroy();
		// Destroying the activity stops the vibration, and firing the snooze brings the alarm
		// activity back.
		assertFalse(shadowOf(vibrator).isVibrating());
		snooze.operation.send();
		idle();
		assertEquals(AlarmEvent.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ringing = Robolectric.buildActivity(AlarmEvent.class).setup();
		click(ringing.get().getWindow().getDecorView(), R.id.dismiss);
		assertTrue(ringing.get().isFinishing());
		// Dismiss finishes the activity without queueing anything.
		assertNull(alarms.peekNextScheduledAlarm());
		ringing.destroy();
	}

	/**
	 * event picks one of the add panel's three radio buttons by position, 0 to 2.
	 */
	private void addMemo(View w, int event, String subject) {
		click(w, R.id.main_add);
		click(w, new int[] { R.id.add_radio0, R.id.add_radio1, R.id.add_radio2 }[event]);
		((EditText) w.findViewById(R.id.add_sub)).setText(subject);
		click(w, R.id.sub_ok);
	}

	@Test
	public void memosAreAddedEditedDeletedAndTodaysShowAsTips() {
		start();
		View w = open(ServerUIInit.BUTTON_MEMO_ID, R.id.add_dp);
		addMemo(w, 0, "Dentist");
		addMemo(w, 1, "Gym");
		addMemo(w, 2, "Rent");
		assertEquals(3, list(w).getCount());
		// Clicking a row opens the edit panel holding its subject, and apply saves the change.
		row(w, 0).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.subb).getVisibility());
		assertEquals("Dentist", ((EditText) w.findViewById(R.id.update_sub)).getText().toString());
		((EditText) w.findViewById(R.id.update_sub)).setText("Dentist at 9");
		click(w, R.id.subb_apply);
		// Row 1's checkbox marks the second memo for the delete.
		row(w, 1).findViewById(R.id.choose).performClick();
		click(w, R.id.main_del);
		assertEquals(2, list(w).getCount());

		// a past one-time memo goes once auto-delete is on
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("memo_autodel", true).commit();
		// With auto-delete on, a one-time memo dated yesterday and written straight to the table
		// is gone once the window opens again, so the count stays 2.
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DATE, -1);
		MemoDB db = new MemoDB(app).open();
		db.insertTitle(new DateItem(0, past.get(Calendar.YEAR), past.get(Calendar.MONTH),
				past.get(Calendar.DATE), "Old", past.getTimeInMillis(), 0, 1, false));
		db.close();
		click(w, R.id.main_back);
		w = open(ServerUIInit.BUTTON_MEMO_ID, R.id.add_dp);
		assertEquals(2, list(w).getCount());
		click(w, R.id.main_back);

		// Both remaining memos show as today's tips in the service's container, in list order.
		assertEquals(View.VISIBLE, s.iconIVs[1].getVisibility());
		assertEquals(2, s.container.getChildCount());
		View first = s.container.getChildAt(0), second = s.container.getChildAt(1);
		assertEquals("Dentist at 9", ((TextView) first.findViewById(R.id.subject)).getText().toString());
		assertEquals("Rent", ((TextView) second.findViewById(R.id.subject)).getText().toString());
		// Closing a tip that has not been touched only hides it; once touch has ticked it, close
		// takes the tip out of the container.
		click(first, R.id.close);
		assertEquals(View.GONE, first.getVisibility());
		click(second, R.id.touch);
		assertEquals(R.drawable.check, shadowOf(((android.widget.ImageView) second.findViewById(R.id.hide)).getDrawable()).getCreatedFromResId());
		click(second, R.id.close);
		assertEquals(1, s.container.getChildCount());
	}

	@Test
	public void theLogOpensOnThePatternAndKeepsOlderDaysReadOnly() throws Exception {
		// At 21:00 with no log for today, the log icon is shown from the start.
		clockAt(21, 0);
		set.setPattern(ServerLockTest.PATTERN);
		LogDB db = new LogDB(app).open();
		// An entry for yesterday at 01:00, made through today(-1).
		db.insertTitle(new DateItem(0, today(-1), "Yesterday", "old", false));
		db.close();
		start();
		assertEquals(View.VISIBLE, s.iconIVs[2].getVisibility());
		View w = open(ServerUIInit.BUTTON_LOG_ID, R.id.entry);
		LockPatternView lpv = (LockPatternView) w.findViewById(R.id.lpv);
		// A wrong pattern keeps the entry gate up; the stored pattern opens the list.
		draw(lpv, "0001021222");
		assertEquals(View.VISIBLE, w.findViewById(R.id.entry).getVisibility());
		draw(lpv, ServerLockTest.PATTERN);
		assertEquals(View.VISIBLE, w.findViewById(R.id.loglist).getVisibility());
		// The list has a row for today even though no entry was saved for it, plus yesterday's
		// row.
		assertEquals(2, list(w).getCount());
		assertEquals("Today", ((TextView) row(w, 0).findViewById(R.id.date)).getText().toString());

		row(w, 0).performClick();
		// Today's entry is editable and its save changes the subject; yesterday's is read-only, so
		// its save keeps the old subject.
		assertTrue(w.findViewById(R.id.subject).isEnabled());
		((EditText) w.findViewById(R.id.subject)).setText("Good day");
		click(w, R.id.save);
		assertEquals("Good day", ((TextView) row(w, 0).findViewById(R.id.subj)).getText().toString());
		row(w, 1).performClick();
		assertFalse(w.findViewById(R.id.content).isEnabled());
		((EditText) w.findViewById(R.id.subject)).setText("Changed");
		click(w, R.id.save);
		assertEquals("Yesterday", ((TextView) row(w, 1).findViewById(R.id.subj)).getText().toString());
		row(w, 1).findViewById(R.id.choose).performClick();
		// Deleting yesterday leaves only today's row; after the window closes, today's saved entry
		// keeps the icon hidden.
		click(w, R.id.del);
		assertEquals(1, list(w).getCount());
		click(w, R.id.back);
		assertNull(window(R.id.entry));
		assertEquals(View.GONE, s.iconIVs[2].getVisibility());
	}

	@Test
	public void theEveningReminderComesOnlyWithoutTodaysLog() throws Exception {
		// One minute before the reminder time the icon is hidden; the clock is then moved on to
		// 20:30.
		clockAt(20, 29);
		start();
		assertEquals(View.GONE, s.iconIVs[2].getVisibility());
		clockAt(20, 30);
		tickAndLock();
		// At 20:30 with no log for today, the minute broadcast starts the reminder and the tick
		// shows the icon.
		assertEquals(LogEvent.class, minute());
		assertEquals(View.VISIBLE, s.iconIVs[2].getVisibility());
		LogDB db = new LogDB(app).open();
		// Once today has an entry, the next broadcast starts nothing and the tick hides the icon.
		db.insertTitle(new DateItem(0, today(0), "", "", false));
		db.close();
		assertNull(minute());
		tickAndLock();
		assertEquals(View.GONE, s.iconIVs[2].getVisibility());
	}

	@Test
	public void theReminderOpensTheLogOrComesBackInTenMinutes() {
		start();
		// Drops the service's per-minute alarm from the queue, so the next alarm taken is the
		// reminder's.
		alarms.getNextScheduledAlarm();
		ActivityController<LogEvent> reminder = Robolectric.buildActivity(LogEvent.class).setup();
		long before = System.currentTimeMillis();
		// Declining queues LOG_SNOOZE_EVENT ten minutes on, allowing 5 s either way.
		click(reminder.get().getWindow().getDecorView(), R.id.log_no);
		ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
		assertEquals("LOG_SNOOZE_EVENT", shadowOf(again.operation).getSavedIntent().getAction());
		assertEquals(10 * 60 * 1000, again.triggerAtTime - before, 5000);
		reminder.destroy();

		reminder = Robolectric.buildActivity(LogEvent.class).setup();
		click(reminder.get().getWindow().getDecorView(), R.id.log_ok);
		assertTrue(reminder.get().isFinishing());
		// Accepting finishes the reminder and starts the service with SHOW_LOG_VIEW, and handing
		// that intent on opens the log window.
		Intent show = shadowOf(app).getNextStartedService();
		assertEquals("SHOW_LOG_VIEW", show.getAction());
		controller.withIntent(show).startCommand(0, 1);
		idle();
		assertNotNull(window(R.id.entry));
		reminder.destroy();
	}
}
