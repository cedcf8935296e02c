/*
 * Stores and checks a lock pattern, along with the lock-screen flags that go with it. A pattern is
 * a list of LockPatternView.Cell on a 3x3 grid. Each cell is packed as row*3+column into one byte,
 * and the byte sequence is SHA-1 hashed and written to a file under the device data directory.
 * saveLockPattern writes or truncates that file, and checkPattern and savedPatternExists read it.
 * The boolean and long flags (enabled, visible pattern, tactile feedback, lockout deadline,
 * permanent lockout, pattern ever chosen) live in Settings.System through the ContentResolver
 * given to the constructor, so every instance sees the same values.
 */
package com.dorvedor.Lockpattern;

import android.content.ContentResolver;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockPatternUtils {
	
	public static final int MIN_PATTERN_REGISTER_FAIL = 3;

	
	private final static String TAG = "LockPatternUtils";
	
	
	/**
	 * The number of incorrect attempts before the lock pattern is reset.
	 */
	public static final int FAILED_ATTEMPTS_BEFORE_RESET = 20;
	
	/**
	 * The number of incorrect attempts before the user is prevented from trying
	 * again for {@link #FAILED_ATTEMPT_TIMEOUT_MS}.
	 */
	public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;

	/**
	 * The amount of time a user has to wait after entering the password
	 * incorrectly {@link #FAILED_ATTEMPTS_BEFORE_TIMEOUT} times before she
	 * is allowed to try again.
	 */
	public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30 * 1000L;  // 30 seconds
	
	/**
	 * The interval of the countdown for displaying the current number of
	 * Seconds to wait until the next attempt
	 */
	public static final long FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS = 1000L; // 1 second
	
	// Location of the lock pattern file, in the app's own data folder. The pattern is stored as a hash.
	private static String sLockPatternFilename;
	/**
	 * Appended to Environment.getDataDirectory() in the constructor to form the full path held in
	 * sLockPatternFilename.
	 */
	private static final String LOCK_PATTERN_FILE = "/data/com.dorvedor.advancedlock/gesture.key";
	
	// Minimum size of pattern (in number of Points).
	public static final int MIN_LOCK_PATTERN_SIZE = 4;
	
	/**
	 * These are keys in Settings.System; booleans are stored there as 1 or 0 and the deadline as a
	 * long.
	 */
	private static final String LOCKOUT_PERMANENT_KEY = "lockscreen.lockedoutpermanently";
	private static final String LOCKOUT_ATTEMPT_DEADLINE = "lockscreen.lockoutattemptdeadline";
	
	private static final String PATTERN_EVER_CHOSEN = "lockscreen.patterneverchosen";
	
	private final ContentResolver mContentResolver;

	/**
	 * The path is computed only while sLockPatternFilename is still null, so the first instance
	 * sets it for every later one; the static helpers never use it.
	 */
	public LockPatternUtils(ContentResolver contentResolver) {
		this.mContentResolver = contentResolver;
		if (sLockPatternFilename == null) {
			sLockPatternFilename = Environment.getDataDirectory().getAbsolutePath() + LOCK_PATTERN_FILE;
		}
	}

	/**
	 * Check to see if a pattern matches the saved pattern.
	 * If no pattern is saved, any pattern matches.
	 * @param pattern The pattern to check.
	 * @return Whether the pattern matches the stored one.
	 */
	public boolean checkPattern(List<LockPatternView.Cell> pattern) {
		// Read all the bytes from the file
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(sLockPatternFilename, "r");
			// The whole file is read at once; its length is the stored hash length, 20 bytes when
			// SHA-1 was used.
			final byte[] stored = new byte[(int) raf.length()];
			int got = raf.read(stored, 0, stored.length);
			raf.close();
			// An empty file, as left by a cleared pattern, reads no bytes and counts as no
			// pattern, so any input matches.
			if (got <= 0) {
				return true;
			}
			// The candidate is hashed exactly as it was when saved, so equal cell sequences give
			// equal byte arrays.
			return Arrays.equals(stored, patternToHash(pattern));
		} catch (FileNotFoundException fnfe) {
			return true;
		} catch (IOException ioe) {
			return true;
		}
	}
	
	/**
	 * Reports a pattern only when the file exists and is non-empty; a missing or unreadable file
	 * gives false.
	 */
	public boolean savedPatternExists() {
		RandomAccessFile raf;
		long length;
		try {
			raf = new RandomAccessFile(sLockPatternFilename, "r");
			length = raf.length();
			raf.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		// A cleared pattern leaves an empty file.
		return length > 0;
	}
	
	/**
	 * Set to true by every successful saveLockPattern, including the null call that clears the
	 * pattern, so it stays true after a clear.
	 */
	public boolean isPatternEverChosen() {
		return getBoolean(PATTERN_EVER_CHOSEN);
	}
	
	/**
	 * Save a lock pattern.
	 * @param pattern The new pattern to save.
	 * @return Whether the pattern file was written.
	 */
	public boolean saveLockPattern(List<LockPatternView.Cell> pattern) {
		// Compute the hash
		final byte[] hash = patternToHash(pattern);

		try {
			// Write the hash to file
			RandomAccessFile raf = new RandomAccessFile(sLockPatternFilename, "rw");
			// Truncate the file if pattern is null, to clear the lock
			if (pattern == null) {
				raf.setLength(0);
			} else {
				raf.write(hash, 0, hash.length);
			}
			raf.close();
			
			// Set the flag to indicate that a pattern was chosen
			setBoolean(PATTERN_EVER_CHOSEN, true);
			return true;
		} catch (FileNotFoundException fnfe) {
			Log.e(TAG, "Unable to save lock pattern to " + sLockPatternFilename);
			
		} catch (IOException ioe) {
			Log.e(TAG, "Unable to save lock pattern to " + sLockPatternFilename);
		}
		// Reached only when the file could not be opened or written; the ever-chosen flag is then
		// left unchanged.
		return false;
	}
	
	/**
	 * Inverse of patternToString: each byte b becomes the cell at row b/3, column b%3, so byte 5
	 * gives row 1, column 2. It expects a string holding only the values 0..8 that patternToString
	 * produces.
	 */
	public static List<LockPatternView.Cell> stringToPattern(String string) {
		List<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();
		

		final byte[] bytes = string.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			result.add(LockPatternView.Cell.of(b / 3, b % 3));
		}
		return result;
	}
	  
	  
	/**
	 * Packs each cell as row*3+column into one byte, e.g. row 2, column 1 gives 7; a null pattern
	 * gives an empty string.
	 */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		final int patternSize = pattern.size();
		
		byte[] res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		return new String(res);
	}

	/*
	 * Generate an SHA-1 hash for the pattern. Falls back to the raw cell bytes
	 * if SHA-1 is not available.
	 * @param pattern the gesture pattern.
	 * @return the hash of the pattern in a byte array.
	 */
	static byte[] patternToHash(List<LockPatternView.Cell> pattern) {
		// A null pattern returns null; saveLockPattern then truncates the file through its own
		// null branch instead of writing.
		if (pattern == null) {
                    return null;
		}
            
		final int patternSize = pattern.size();
		byte[] res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		try {
			// SHA-1 yields a 20-byte digest whatever the pattern length, so every saved hash has
			// the same size.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return md.digest(res);
		} catch (NoSuchAlgorithmException nsa) {
			return res;
		}
	}
	
	/**
	 * Reads the same key that setPermanentlyLocked(false) turns off.
	 */
	public boolean isLockPatternEnabled() {
		return getBoolean("lock_pattern_autolock");
	}
	
	public void setLockPatternEnabled(boolean enabled) {
		setBoolean("lock_pattern_autolock", enabled);
	}
	
	public boolean isVisiblePatternEnabled() {
		return getBoolean("lock_pattern_visible_pattern");
	}
	
	public void setVisiblePatternEnabled(boolean enabled) {
		setBoolean("lock_pattern_visible_pattern", enabled);
	}
		  
	public boolean isTactileFeedbackEnabled() {
		return getBoolean("lock_pattern_tactile_feedback_enabled");
	}
	
	public void setTactileFeedbackEnabled(boolean enabled) {
		setBoolean("lock_pattern_tactile_feedback_enabled", enabled);
	}
	
	/**
	 * The deadline is on the elapsedRealtime clock, now plus 30000 ms; at 100000 ms it stores and
	 * returns 130000.
	 */
	public long setLockoutAttemptDeadline() {
		final long deadline = SystemClock.elapsedRealtime() + FAILED_ATTEMPT_TIMEOUT_MS;
		setLong(LOCKOUT_ATTEMPT_DEADLINE, deadline);
		return deadline;
	}
	
	public long getLockoutAttemptDeadline() {
		final long deadline = getLong(LOCKOUT_ATTEMPT_DEADLINE, 0L);
		final long now = SystemClock.elapsedRealtime();
		// A past deadline means no lockout, and a deadline more than one timeout ahead cannot come
		// from setLockoutAttemptDeadline on the current boot, since elapsedRealtime restarts at
		// boot; both return 0. With now = 100000, a deadline of 120000 is returned while 140000
		// gives 0.
		if (deadline < now || deadline > (now + FAILED_ATTEMPT_TIMEOUT_MS)) {
			return 0L;
		}
		return deadline;
	}
	
	public boolean isPermanentlyLocked() {
		return getBoolean(LOCKOUT_PERMANENT_KEY);
	}
	
	/**
	 * Unlocking also turns the pattern lock off and empties the pattern file, so afterwards
	 * savedPatternExists is false and checkPattern accepts any pattern.
	 */
	public void setPermanentlyLocked(boolean locked) {
		setBoolean(LOCKOUT_PERMANENT_KEY, locked);
		if (!locked) {
			setLockPatternEnabled(false);
			saveLockPattern(null);
		}
	}

	/**
	 * Return the next scheduled alarm, if any.
	 * @return The next scheduled alarm or null
	 */
	public String getNextAlarm() {
		String nextAlarm = Settings.System.getString(mContentResolver, "next_alarm_formatted");
		// A missing setting and an empty one are both treated as no alarm.
		if (nextAlarm == null || TextUtils.isEmpty(nextAlarm)) {
			return null;
		}
		return nextAlarm;
	}
	
	/**
	 * A missing key reads as 0, so an unset flag is false; only the stored value 1 counts as true.
	 */
	private boolean getBoolean(String systemSettingKey) {
		return 1 ==
				Settings.System.getInt(mContentResolver,
									   systemSettingKey, 
									   0);
	}
	
	private void setBoolean(String systemSettingKey, boolean enabled) {
		  Settings.System.putInt(mContentResolver,
	                systemSettingKey,
	                enabled ? 1 : 0);
	}
	
	private long getLong(String systemSettingKey, long def) {
		return Settings.System.getLong(mContentResolver, 
									   systemSettingKey, 
									   def);
	}

	private void setLong(String systemSettingKey, long value) {
		Settings.System.putLong(mContentResolver, 
									   systemSettingKey, 
									   value);
	}
	/**
	 * Unlike patternToString, this writes the column and then the row as decimal digits, two
	 * characters per cell, so row 1, column 2 gives "21". Null and empty lists both give an empty
	 * string, and stringToPattern does not read this format.
	 */
	public static String patternToStringSave(List<LockPatternView.Cell> pn) {
		   String result =  "";
		   if (pn == null) {
		       return result;
		   }
		   final int n = pn.size();
		   if (n == 0) {
		       return result;
		   }
		   StringBuilder sb = new StringBuilder();
		   for (LockPatternView.Cell cl : pn) {
		       sb.append(cl.getColumn());
		       sb.append(cl.getRow());
		   }
		   return sb.toString();
}
}
