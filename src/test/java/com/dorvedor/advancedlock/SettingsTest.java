/*
 * Exercises the app's preference screens under Robolectric by tapping each preference's row as the
 * list would. It then checks the outcome where the app puts it: in what Set reads back, in the
 * service and activity intents the app starts, in toasts and in files on disk. open keeps the
 * activity's controller in screen so tearDown can destroy it, and a test that moves to another
 * screen must destroy the old one before replacing it. click and pick are static so other tests
 * can drive preference screens the same way. The last test calls the date and time helpers
 * directly, with no screen open.
 */
package com.dorvedor.advancedlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.dorvedor.fun.GeneralFuntion;
import com.dorvedor.fun.Set;
import com.dorvedor.receiver.TickReceiver;
import com.dorvedor.service.ServerLock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, each preference clicked in its list as a finger would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private Set set;
	/**
	 * The open screen's controller, or null when the test opened none; tearDown destroys only the
	 * one held last.
	 */
	private ActivityController<? extends PreferenceActivity> screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		set = new Set(app);
	}

	@After
	public void tearDown() {
		if (screen != null)
			screen.destroy();
	}

	private PreferenceActivity open(Class<? extends PreferenceActivity> activity) {
		// setup() takes the activity through create, start and resume, so the preference list
		// exists and can be clicked when this returns.
		screen = Robolectric.buildActivity(activity).setup();
		return screen.get();
	}

	/**
	 * Matches rows by identity against the preference found by key and hands the match to the root
	 * screen's item-click handler, the route a real tap takes, so the preference's own click and
	 * change logic runs; a key with no row on this screen clicks nothing and fails no assertion by
	 * itself.
	 */
	static void click(PreferenceActivity a, String key) {
		PreferenceScreen root = a.getPreferenceScreen();
		ListAdapter items = root.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) == a.findPreference(key))
				root.onItemClick(a.getListView(), null, i, i);
	}

	/** Clicks a list preference and picks an entry from its dialog. */
	static void pick(PreferenceActivity a, String key, int entry) {
		click(a, key);
		// Drains the main looper before and after the dialog tap, so the dialog is up when it is
		// read and everything the choice triggers has run when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started() {
		// Each call takes the next recorded service start off the queue, so calls line up one to
		// one with starts and null means nothing more was started.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void changedPreferencesAreReadBackBySet() {
		PreferenceActivity prf = open(PrfActivity.class);
		// Both checkboxes begin at their defaults, analog off and the sliding bar on, so each
		// click flips one to the opposite value.
		assertFalse(set.isUseAnalog());
		click(prf, "analog");
		assertTrue(set.isUseAnalog());
		assertTrue(set.isShowSlidingBar());
		click(prf, "sliding_bar");
		assertFalse(set.isShowSlidingBar());
		click(prf, "memo_autodel");
		assertTrue(set.isMemoAutoDel());
		// Toggling checkboxes leaves the background index at -1, as it is before any background is
		// picked.
		assertEquals(-1, set.getBkIndex());
	}

	@Test
	public void patternSwitchesAreRefusedUntilAPatternExists() {
		PreferenceActivity prf = open(PrfActivity.class);
		// With no pattern stored, clicking either switch is refused: it stays unchecked and a
		// toast asks for a pattern first.
		for (String key : Arrays.asList("usepattern", "show_lock")) {
			click(prf, key);
			assertFalse(((CheckBoxPreference) prf.findPreference(key)).isChecked());
			assertEquals(app.getString(R.string.set_pattern_first), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(set.isUsePattern());
		// Once a pattern is stored the same clicks go through; show_lock is read back through
		// isShowButton.
		set.setPattern("001020");
		click(prf, "usepattern");
		click(prf, "show_lock");
		assertTrue(set.isUsePattern());
		assertTrue(set.isShowButton());
		click(prf, "usepattern");
		assertFalse(set.isUsePattern());
	}

	@Test
	public void lockScreenSettingsAreSentToTheService() {
		PreferenceActivity prf = open(PrfActivity.class);
		click(prf, "is24");
		// is24 starts on, so this click turns 24-hour time off, and the change reaches the service
		// as an UPDATE_TIME start.
		assertFalse(set.isUse24Format());
		assertEquals(TickReceiver.UPDATE_TIME, started().getAction());
		pick(prf, "dateformat", 2);
		assertEquals("dd.MM.yyyy", set.getDateFormate());
		assertEquals(TickReceiver.UPDATE_TIME, started().getAction());

		// A built-in background goes to ServerLock as change_background with the chosen index, and
		// is stored with the default-background flag set.
		pick(prf, "chose_bg", 2);
		Intent bg = started();
		assertEquals(ServerLock.class.getName(), bg.getComponent().getClassName());
		assertEquals("change_background", bg.getAction());
		assertEquals(2, bg.getIntExtra("index", -1));
		assertEquals(2, set.getBkIndex());
		assertTrue(set.isUseDefBk());

		click(prf, "custom_bg");
		// The custom background click starts a chooser; the image request it wraps is carried in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent pickImage = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pickImage.getAction());
		assertEquals("image/*", pickImage.getType());
		Uri image = Uri.parse("content://media/external/images/media/7");
		// receiveResult answers the pending request that the chooser intent started, as the picker
		// would, and an OK result passes the picked image's Uri to the service as
		// custom_background.
		shadowOf(prf).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
		Intent custom = started();
		assertEquals("custom_background", custom.getAction());
		assertEquals(image, custom.getData());
		// A cancelled pick carries no data and must start nothing.
		shadowOf(prf).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertNull(started());

		click(prf, "shake_lock_unlock");
		// With the start flag off the shake setting is only stored; after setStart(true) each
		// toggle also tells the service to unregister or register its shake listener.
		assertTrue(set.isShake());
		assertNull(started());
		set.setStart(true);
		click(prf, "shake_lock_unlock");
		assertEquals("unreg_shake", started().getAction());
		click(prf, "shake_lock_unlock");
		assertEquals("reg_shake", started().getAction());
	}

	/** Makes a folder at a phone path on the test host; gives the topmost folder made, or null. */
	static File mkdirs(File dir) {
		// Walks up from dir while each folder is missing, so top ends as the highest missing one;
		// e.g. with /a present and /a/b, /a/b/c absent, the loop visits c then b and stops at /a,
		// returning /a/b, and it returns null when dir already exists.
		File top = null;
		for (File f = dir; !f.exists(); f = f.getParentFile())
			top = f;
		dir.mkdirs();
		return top;
	}

	/**
	 * Deletes depth first, children before their folder, since File.delete fails on a non-empty
	 * directory; listFiles gives null for a plain file, which ends the recursion, and a null f
	 * does nothing.
	 */
	static void delete(File f) {
		File[] inside = f == null ? null : f.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++)
			delete(inside[i]);
		if (f != null)
			f.delete();
	}

	@Test
	public void theLogIsBackedUpAndRestoredAtTheCodesPaths() throws Exception {
		// dPath and bPath are the phone paths PrfActivity copies between; their folder is made on
		// the host when missing, and only what this test made is removed in finally.
		File db = new File(PrfActivity.dPath), back = new File(PrfActivity.bPath);
		File made = mkdirs(db.getParentFile());
		try {
			// With no database file, restore and backup must both fail with their error toasts.
			db.delete();
			PreferenceActivity prf = open(PrfActivity.class);
			// Opening the screen is expected to have created the Path folder.
			assertTrue(new File(PrfActivity.Path).isDirectory());
			click(prf, "log_restor");
			assertEquals(prf.getString(R.string.restor_error), ShadowToast.getTextOfLatestToast());
			click(prf, "log_back");
			assertEquals(prf.getString(R.string.backup_error), ShadowToast.getTextOfLatestToast());

			// A 2500-byte file of one value, compared whole after each copy, so a copy that loses
			// or adds bytes fails.
			byte[] log = new byte[2500];
			Arrays.fill(log, (byte) 7);
			FileOutputStream out = new FileOutputStream(db);
			out.write(log);
			out.close();
			click(prf, "log_back");
			assertEquals(prf.getString(R.string.backup_finish), ShadowToast.getTextOfLatestToast());
			assertArrayEquals(log, Files.readAllBytes(back.toPath()));
			// Deleting the database before restoring leaves the backup as the only source of the
			// restored bytes.
			db.delete();
			click(prf, "log_restor");
			assertEquals(prf.getString(R.string.restor_finish), ShadowToast.getTextOfLatestToast());
			assertArrayEquals(log, Files.readAllBytes(db.toPath()));
		} finally {
			db.delete();
			back.delete();
			delete(made);
		}
	}

	@Test
	public void theRingtoneScreenOpensFromTheSettingsAndReachesSet() {
		PreferenceActivity prf = open(PrfActivity.class);
		// The ringset click starts RingtonePreferences; the test then builds that activity from
		// the very intent that was started.
		click(prf, "ringset");
		Intent ringset = shadowOf(app).getNextStartedActivity();
		assertEquals(RingtonePreferences.class.getName(), ringset.getComponent().getClassName());
		// Destroyed by hand because screen is about to be replaced and tearDown only destroys the
		// last controller it holds.
		screen.destroy();
		screen = Robolectric.buildActivity(RingtonePreferences.class, ringset).setup();
		PreferenceActivity ring = screen.get();
		// The default alarm and lock sounds are the system's alarm and notification sound
		// settings.
		assertEquals("content://settings/system/alarm_alert", set.getAlarmUri());
		assertEquals("content://settings/system/notification_sound", set.getLockUri());
		// lock_vib starts off and log_sound on, so one click each flips them.
		click(ring, "lock_vib");
		click(ring, "log_sound");
		assertTrue(set.isLockVibration());
		assertFalse(set.isLogSoundTip());
		pick(ring, "alarm_delay", 3);
		// The fourth entry stores a delay of 30; the alarm snooze test reads this setting as
		// minutes, where 10 gives ten minutes.
		assertEquals(30, set.getAlarmDelay());
	}

	@Test
	public void datesAndTimesAreFormattedForEachPlace() {
		Calendar c = Calendar.getInstance();
		// Only year, month, day, hour and minute are set; the seconds stay as they were, which
		// none of the formats show.
		c.set(2012, Calendar.MARCH, 5, 21, 7);
		assertEquals("21:07", GeneralFuntion.formatTime(true, c));
		// false gives the 12-hour clock, so hour 21 comes out as 09 with PM.
		assertEquals("09:07 PM", GeneralFuntion.formatTime(false, c));
		assertEquals("2012-03-05", GeneralFuntion.formatDate(c));
		assertEquals("2012-03-05", GeneralFuntion.formatDate(c.getTimeInMillis()));
		// formatDate1 puts the weekday name after the same date, and the last call formats with
		// the pattern it is given.
		assertEquals("2012-03-05 Monday", GeneralFuntion.formatDate1(c.getTimeInMillis()));
		assertEquals("05.03.2012", GeneralFuntion.formatDate("dd.MM.yyyy", c));
	}
}
