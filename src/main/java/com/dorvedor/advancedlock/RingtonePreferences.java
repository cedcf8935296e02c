/*
 * Shows the preference screen built from R.xml.ringtone, whose values are saved to the default
 * SharedPreferences that Set reads.
 */
package com.dorvedor.advancedlock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Sounds of lock, unlock, alarm and log reminder, their switches and the snooze delay. */
public class RingtonePreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ringtone);
	}
}
