/*
 * Robolectric tests of the pattern widget, of the SetPattern flow opened from the settings screen,
 * and of LockPatternUtils. Gestures go through the touch and draw helpers, and draw takes a
 * pattern as digit pairs of row and column, the form patternToStringSave produces. The Set field
 * reads the same preferences the activities write, so saved patterns are checked directly.
 */
package com.dorvedor.advancedlock;

import static com.dorvedor.service.ServerLockTest.draw;
import static com.dorvedor.service.ServerLockTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dorvedor.Lockpattern.LockPatternUtils;
import com.dorvedor.Lockpattern.LockPatternView;
import com.dorvedor.Lockpattern.LockPatternView.Cell;
import com.dorvedor.fun.Set;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drawing, setting and checking the unlock pattern. */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {
	private final Set set = new Set(RuntimeEnvironment.getApplication());
	private final List<String> heard = new ArrayList<String>();

	@Test
	public void aDrawnPatternReachesTheListenerCellByCellInOrder() {
		LockPatternView lpv = new LockPatternView(RuntimeEnvironment.getApplication(), null);
		// measure(0, 0) passes unspecified specs and layout then fixes 300 by 300, so cells are
		// 100, dots sit at 50, 150 and 250, and a touch joins a dot within about 33 pixels.
		lpv.measure(0, 0);
		lpv.layout(0, 0, 300, 300);
		lpv.setOnPatternListener(new LockPatternView.OnPatternListener() {
			public void onPatternStart() { heard.add("start"); }
			public void onPatternCleared() { heard.add("cleared"); }
			public void onPatternDetected(List<Cell> pattern) { heard.add(pattern.toString()); }
		});
		// The down event resets, so "cleared" is heard first, and being 50 from the nearest dots
		// it joins nothing yet.
		touch(lpv, MotionEvent.ACTION_DOWN, 150, 100); // between the dots of (0,1) and (1,1)
		touch(lpv, MotionEvent.ACTION_MOVE, 250, 50); // (0,2)
		touch(lpv, MotionEvent.ACTION_MOVE, 245, 55); // (0,2) again
		touch(lpv, MotionEvent.ACTION_MOVE, 150, 150); // (1,1)
		touch(lpv, MotionEvent.ACTION_MOVE, 50, 250); // (2,0)
		// Returning to (1,1) adds nothing, so the list stays three cells long.
		touch(lpv, MotionEvent.ACTION_MOVE, 150, 160); // back to (1,1)
		touch(lpv, MotionEvent.ACTION_UP, 150, 160);
		assertEquals(Arrays.asList("cleared", "start", "[(0,2), (1,1), (2,0)]"), heard);
		touch(lpv, MotionEvent.ACTION_DOWN, 50, 50);
		// A new gesture clears again, and this down point is on the (0,0) dot, so start follows at
		// once.
		assertEquals(Arrays.asList("cleared", "start"), heard.subList(3, 5));
		touch(lpv, MotionEvent.ACTION_UP, 50, 50);
		assertEquals("[(0,0)]", heard.get(5));
	}

	private ActivityController<SetPattern> setPatternFromSettings() {
		// Opens SetPattern with the exact intent the settings screen sends, so its isupdate extra
		// is the one that screen chose.
		ActivityController<PrfActivity> prf = Robolectric.buildActivity(PrfActivity.class).setup();
		SettingsTest.click(prf.get(), "setpattern");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		prf.destroy();
		return Robolectric.buildActivity(SetPattern.class, intent).setup();
	}

	private static void drawOn(SetPattern a, String pattern) {
		draw((LockPatternView) a.findViewById(R.id.lpv), pattern);
	}

	private static String prompt(SetPattern a) {
		return ((TextView) a.findViewById(R.id.prompt)).getText().toString();
	}

	@Test
	public void aNewPatternIsDrawnTwiceAndSaved() {
		ActivityController<SetPattern> c = setPatternFromSettings();
		SetPattern a = c.get();
		assertEquals(a.getString(R.string.pattern_new), prompt(a));
		// Three cells are rejected as too short and four are accepted; the step stays NEW after
		// the rejection.
		drawOn(a, "001020");
		assertEquals(a.getString(R.string.pattern_short), prompt(a));
		drawOn(a, "00102021");
		assertEquals(a.getString(R.string.pattern_confirm), prompt(a));
		// A different confirmation sends the flow back to NEW, which is why the four-cell pattern
		// is drawn twice more.
		drawOn(a, "0010202122");
		assertEquals(a.getString(R.string.pattern_mismatch), prompt(a));
		assertFalse(set.isSetPattern());
		drawOn(a, "00102021");
		drawOn(a, "00102021");
		assertTrue(a.isFinishing());
		assertTrue(set.checkPattern("00102021"));
		c.destroy();

		c = setPatternFromSettings();
		a = c.get();
		// With a pattern now saved, the screen asks for the old one first.
		assertEquals(a.getString(R.string.pattern_old), prompt(a));
		drawOn(a, "0011");
		assertEquals(a.getString(R.string.pattern_wrong), prompt(a));
		drawOn(a, "00102021");
		assertEquals(a.getString(R.string.pattern_new), prompt(a));
		drawOn(a, "22120201");
		drawOn(a, "22120201");
		assertTrue(set.checkPattern("22120201"));
		assertFalse(set.checkPattern("00102021"));
		c.destroy();
	}

	@Test
	public void patternsTurnIntoStringsAndBack() throws Exception {
		List<Cell> pattern = Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 1), Cell.of(2, 2));
		assertEquals("00111222", LockPatternUtils.patternToStringSave(pattern));
		assertEquals("", LockPatternUtils.patternToStringSave(null));
		assertEquals(pattern, LockPatternUtils.stringToPattern(LockPatternUtils.patternToString(pattern)));

		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		LockPatternUtils utils = new LockPatternUtils(resolver);
		File key = new File(Environment.getDataDirectory(), "data/com.dorvedor.advancedlock/gesture.key");
		// Saving fails while the folder is missing; the finally block removes the key file and
		// made.
		assertFalse(utils.saveLockPattern(pattern)); // the app's folder isn't there yet
		File made = SettingsTest.mkdirs(key.getParentFile());
		try {
			assertFalse(utils.isPatternEverChosen());
			assertTrue(utils.saveLockPattern(pattern));
			assertTrue(utils.savedPatternExists());
			assertTrue(utils.isPatternEverChosen());
			assertTrue(utils.checkPattern(pattern));
			assertFalse(utils.checkPattern(pattern.subList(0, 3)));
			byte[] cells = { 0, 4, 7, 8 };
			// The key file holds the SHA-1 digest of the cells' byte form, not the pattern itself.
			assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cells), Files.readAllBytes(key.toPath()));
			// After setPermanentlyLocked(false) the saved pattern is no longer seen and any
			// pattern passes checkPattern.
			utils.setPermanentlyLocked(false);
			assertFalse(utils.savedPatternExists());
			assertTrue(utils.checkPattern(pattern.subList(0, 3)));
		} finally {
			key.delete();
			SettingsTest.delete(made);
		}

		utils.setLockPatternEnabled(true);
		assertTrue(utils.isLockPatternEnabled());
		// The deadline is reported until FAILED_ATTEMPT_TIMEOUT_MS has passed, and 0 after that.
		long deadline = utils.setLockoutAttemptDeadline();
		assertEquals(deadline, utils.getLockoutAttemptDeadline());
		SystemClock.sleep(LockPatternUtils.FAILED_ATTEMPT_TIMEOUT_MS + 1);
		assertEquals(0, utils.getLockoutAttemptDeadline());
		// The same call also turns the lock pattern off.
		utils.setPermanentlyLocked(false);
		assertFalse(utils.isLockPatternEnabled());
	}
}
