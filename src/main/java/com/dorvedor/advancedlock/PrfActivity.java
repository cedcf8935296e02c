/*
 * Builds the lock app's settings screen from an XML preference resource and wires each preference
 * to a listener. Most changes become intents sent to the ServerLock service, such as background,
 * time format, date format, shake registration and a picked custom image. The show-lock and
 * use-pattern checkboxes can only be turned on once Set reports a saved pattern. Backup and
 * restore copy the log database file between the databases folder and a back folder. Every
 * listener uses the fields filled in onCreate, so they only work after onCreate has run.
 */
package com.dorvedor.advancedlock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dorvedor.fun.Set;
import com.dorvedor.receiver.TickReceiver;
import com.dorvedor.service.ServerLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrfActivity extends PreferenceActivity {
    /**
     * Helper created in onCreate and read by the listeners for pattern and service state.
     */
    private Set set;
    private Context cx;
    private Preference pattern;
    private Preference ringtone;
    private PreferenceScreen backup;
    private PreferenceScreen restor;
    private PreferenceScreen custom;
    private CheckBoxPreference showLockButton;
    private CheckBoxPreference shake;
    private CheckBoxPreference usepattern;
    private ListPreference bkgListPreference;
    private CheckBoxPreference is24;
    private ListPreference dateFormat;

    /**
     * Request code passed with the image chooser in startActivityForResult and matched again in
     * onActivityResult.
     */
    private final int customBgRequest = 1000;
    private final int requestCode1 = 1001;
    private final int requestCode2 = 1002;
    private final int requestCode3 = 1003;
    private final int requestCode4 = 1004;
    /**
     * Intent action sent to ServerLock together with the picked image's URI.
     */
    private final String CHANG_BG = "custom_background";
    /**
     * Backup folder, created in onCreate if it is missing; bPath lies inside it.
     */
    static final String Path = "/data/data/com.dorvedor.advancedlock/back/";
    static final String dPath = "/data/data/com.dorvedor.advancedlock/databases/logdb";
    static final String bPath = "/data/data/com.dorvedor.advancedlock/back/logdb";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls. A key missing from the XML makes
        // findPreference return null, and the next listener call then throws.
        this.addPreferencesFromResource(R.xml.prf);
        cx = this;
        set = new Set(this);
        pattern = findPreference("setpattern");
        pattern.setOnPreferenceClickListener(Listener);
        ringtone = findPreference("ringset");
        ringtone.setOnPreferenceClickListener(Listener);
        showLockButton = (CheckBoxPreference) findPreference("show_lock");
        showLockButton.setOnPreferenceChangeListener(pattern_changeListener);
        usepattern = (CheckBoxPreference) findPreference("usepattern");
        usepattern.setOnPreferenceChangeListener(pattern_changeListener);
        shake = (CheckBoxPreference) findPreference("shake_lock_unlock");
        shake.setOnPreferenceChangeListener(shake_ChangeListener);
        backup = (PreferenceScreen) findPreference("log_back");
        restor = (PreferenceScreen) findPreference("log_restor");
        custom = (PreferenceScreen) findPreference("custom_bg");
        backup.setOnPreferenceClickListener(ClickListener);
        restor.setOnPreferenceClickListener(ClickListener);
        custom.setOnPreferenceClickListener(customListener);
        bkgListPreference = (ListPreference) findPreference("chose_bg");
        bkgListPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        is24 = (CheckBoxPreference) findPreference("is24");
        is24.setOnPreferenceChangeListener(time_ChangeListener);
        dateFormat = (ListPreference) findPreference("dateformat");
        dateFormat.setOnPreferenceChangeListener(dateChangeListener);
        // mkdir only creates the last folder and its result is ignored. If it fails, opening bPath
        // throws, and backup reports backup_error.
        final File dir = new File(Path);
        if (!dir.exists())
            dir.mkdir();
    }



    /* switches to one of the built-in backgrounds */
    private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Intent bkgChange = new Intent(cx, ServerLock.class);
            bkgChange.setAction("change_background");
            // The ListPreference value arrives as a string, so "2" becomes index 2. A non-numeric
            // value throws NumberFormatException.
            int id = Integer.parseInt(newValue.toString());
            // Marks a built-in background as in use before the service is asked to switch.
            set.setUseDefBk(true);
            bkgChange.putExtra("index", id);
            cx.startService(bkgChange);
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener dateChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Asks the service to redraw the time after the date format changes. Returning true
            // lets the new value be stored.
            Intent upTimeIntent = new Intent(cx, ServerLock.class);
            upTimeIntent.setAction(TickReceiver.UPDATE_TIME);
            cx.startService(upTimeIntent);
            return true;
        }
    };
    private Preference.OnPreferenceClickListener ClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Compares by identity against the screens found in onCreate.
            if (preference == backup) {
                if (copyFile(dPath, bPath))
                    Toast.makeText(cx, R.string.backup_finish, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(cx, R.string.backup_error, Toast.LENGTH_SHORT).show();
            } else if (preference == restor) {
                // Restore copies the backup over the live database, so a failed copy can leave it
                // partly written.
                if (copyFile(bPath, dPath))
                    Toast.makeText(cx, R.string.restor_finish, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(cx, R.string.restor_error, Toast.LENGTH_SHORT).show();
            }
            // Returning false leaves the click unhandled, so default handling still runs.
            return false;
        }
    };

    /**
     * Same service request as for the date format, made when the 24-hour checkbox changes.
     */
    private Preference.OnPreferenceChangeListener time_ChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Intent upTimeIntent = new Intent(cx, ServerLock.class);
            upTimeIntent.setAction(TickReceiver.UPDATE_TIME);
            cx.startService(upTimeIntent);
            return true;
        }
    };

    /* lets the user pick an image for a custom background */
    private Preference.OnPreferenceClickListener customListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Any app that returns an image can answer; the chooser lets the user pick one.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            Intent wrapperIntent = Intent.createChooser(intent, null);

            startActivityForResult(wrapperIntent, customBgRequest);
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored. On success, data.getData() is the image URI, sent as the
        // intent data with action CHANG_BG.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case customBgRequest: {
                    Intent changeBgIntent = new Intent(CHANG_BG,data.getData(),cx,ServerLock.class);
                    cx.startService(changeBgIntent);
                }
                break;
            }
        }
        super.onActivityResult(customBgRequest, resultCode, data);
    }

    private Preference.OnPreferenceClickListener Listener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.equals(pattern)) {
                Intent setPattern = new Intent(cx, SetPattern.class);
                // The isupdate extra tells SetPattern whether a pattern already exists.
                if (set.isSetPattern()) {
                    setPattern.putExtra("isupdate", true);
                } else {
                    setPattern.putExtra("isupdate", false);
                }
                startActivity(setPattern);
            } else if (preference.equals(ringtone)) {
                Intent setRingtone = new Intent(cx, RingtonePreferences.class);
                startActivity(setRingtone);

            }
            return false;
        }
    };
    /**
     * Shared by show_lock and usepattern. If a checkbox is switched on while no pattern exists, a
     * toast is shown and false is returned, so it stays unchecked. Switching off is never refused.
     */
    private Preference.OnPreferenceChangeListener pattern_changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean b = true;
            // A checkbox reports a Boolean, so equals(true) matches only the checked state.
            if (newValue.equals(true)) {
                if (!set.isSetPattern()) {
                    Toast.makeText(cx, R.string.set_pattern_first, Toast.LENGTH_SHORT).show();
                    b = false;
                }
            }
            return b;
        }
    };
    private Preference.OnPreferenceChangeListener shake_ChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The service is told only when set.isWorked() is true. Otherwise the new value is
            // just stored, because true is returned either way.
            if (set.isWorked()) {
                Intent shakeReg = new Intent(cx, ServerLock.class);
                if (newValue.equals(true))
                    shakeReg.setAction("reg_shake");
                else
                    shakeReg.setAction("unreg_shake");
                cx.startService(shakeReg);
            }
            return true;
        }
    };



    /**
     * Copies srFile to dtFile in 1024-byte chunks and returns false on any IOException. The source
     * opens first, so a missing source throws before the destination is opened and truncated.
     * Try-with-resources closes both streams.
     */
    private boolean copyFile(String srFile, String dtFile) {
        try (FileInputStream fosfrom = new FileInputStream(srFile);
             FileOutputStream fosto = new FileOutputStream(dtFile)) {
            byte bt[] = new byte[1024];
            int c;
            // read returns -1 at the end of the file. For example, a 2500-byte file is read as
            // 1024, 1024 and 452 bytes, then the loop stops.
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }


}
