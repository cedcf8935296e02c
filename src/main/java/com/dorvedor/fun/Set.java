/*
 * Wraps one SharedPreferences instance with a typed getter per setting, and a setter for a few
 * keys. Every write goes through edit().commit(), which saves synchronously before it returns, so
 * a value written here is read back at once by any other Set or preference screen.
 */
package com.dorvedor.fun;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The app's settings, kept in the default SharedPreferences so that what the preference screens
 * (res/xml/prf.xml, res/xml/ringtone.xml) save is what is read here. Keys are the preference
 * keys, and each default here is the defaultValue given in the xml.
 */
public class Set {
	private final SharedPreferences sp;

	public Set(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private boolean get(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	private void put(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	// service switch of the main screen
	public boolean isWorked() {
		return get("isworked", false);
	}

	public void setStart(boolean start) {
		// Both use the key isworked, so isWorked returns what setStart last wrote, and false
		// before that.
		put("isworked", start);
	}

	// pattern, saved as LockPatternUtils.patternToStringSave gives it
	public boolean isSetPattern() {
		// A pattern counts as set only when the stored string has at least one character.
		return sp.getString("pattern", "").length() != 0;
	}

	public boolean checkPattern(String pattern) {
		// Without a saved pattern every input fails, whatever it is.
		return isSetPattern() && sp.getString("pattern", "").equals(pattern);
	}

	public void setPattern(String pattern) {
		// Stores the string as given; no length or format check happens here.
		sp.edit().putString("pattern", pattern).commit();
	}

	public boolean isUsePattern() {
		return get("usepattern", false);
	}

	public void setUsePattern(boolean use) {
		put("usepattern", use);
	}

	// lock screen
	public boolean isShowButton() {
		return get("show_lock", false);
	}

	public boolean isShake() {
		return get("shake_lock_unlock", false);
	}

	public boolean isUseAnalog() {
		return get("analog", false);
	}

	public boolean isShowBatteryTip() {
		return get("battery_tip", true);
	}

	public boolean isShowSlidingBar() {
		return get("sliding_bar", true);
	}

	public boolean isUse24Format() {
		// Default true: the clock shows 24-hour time until the user turns it off.
		return get("is24", true);
	}

	public String getDateFormate() {
		return sp.getString("dateformat", "yyyy-MM-dd EEEE");
	}

	// background: a built-in one (chose_bg index), or the saved custom image
	public boolean isUseDefBk() {
		return get("use_def_bk", true);
	}

	public void setUseDefBk(boolean use) {
		put("use_def_bk", use);
	}

	/** -1 while none was chosen: the wallpaper shows. */
	public int getBkIndex() {
		// Stored as a string, so it is parsed, and a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(sp.getString("chose_bg", "-1"));
	}

	// tips
	public boolean isMemoTip() {
		return get("memo_tip", true);
	}

	public boolean isMemoAutoDel() {
		return get("memo_autodel", false);
	}

	public boolean isLogTip() {
		return get("log_tip", true);
	}

	public boolean isAlarmTip() {
		return get("alarm_tip", true);
	}

	// sounds and vibration (ringtone screen)
	public String getLockUri() {
		// The sound URIs come back as strings; with no choice made they are the system
		// notification sound, or the alarm sound for getAlarmUri.
		return sp.getString("lock_ring", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	public String getUnlockUri() {
		return sp.getString("unlock_ring", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	public String getAlarmUri() {
		return sp.getString("alarm_ring", Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
	}

	public String getLogUri() {
		return sp.getString("log_ring", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	public boolean isLockSound() {
		return get("lock_sound", true);
	}

	public boolean isLockVibration() {
		return get("lock_vib", false);
	}

	public boolean isLogSoundTip() {
		return get("log_sound", true);
	}

	public boolean isLogVibTip() {
		return get("log_vib", true);
	}

	/** Snooze in minutes. */
	public int getAlarmDelay() {
		// Stored as a string and parsed like chose_bg.
		return Integer.parseInt(sp.getString("alarm_delay", "5"));
	}

	// the ringing alarm's own sound and vibration, set by AlarmDB.checkTimeUP
	public boolean isAlarmSoundTip() {
		return get("alarm_sound", true);
	}

	public void setAlarmSoundTip(boolean sound) {
		put("alarm_sound", sound);
	}

	public boolean isAlarmVibTip() {
		return get("alarm_vib", true);
	}

	public void setAlarmVibTip(boolean vib) {
		put("alarm_vib", vib);
	}
}
