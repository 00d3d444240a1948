/*
 * Preference screen over the same "Prefs" file the clock uses. The background toggle is enabled
 * only on devices SetRootTime reports as rooted, and the interval, notification and test-sync
 * entries only while background sync is on. Changes to the toggle or the interval stop or start
 * the update service through UpdateServiceHandler. The licenses entry opens a dialog listing
 * third-party notices.
 */
package com.calrevel.atomicclock;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class SettingsActivity extends PreferenceActivity
{

    private static final String TAG = "SettingsActivity";
    @Pref
    Prefs_ myPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource, so the loaded preferences bind to "Prefs"
        // instead of the default file.
        getPreferenceManager().setSharedPreferencesName("Prefs");
        addPreferencesFromResource(R.xml.preferences);
        // getOr(false) treats a missing key as off, so dependent entries start disabled.
        if (!myPrefs.background().getOr(false)) {
            getPreferenceScreen().findPreference("updateInterval").setEnabled(false);
            getPreferenceScreen().findPreference("notifications").setEnabled(false);
            getPreferenceScreen().findPreference("testSync").setEnabled(false);
        } else {
            getPreferenceScreen().findPreference("updateInterval").setEnabled(true);
            getPreferenceScreen().findPreference("notifications").setEnabled(true);
            getPreferenceScreen().findPreference("testSync").setEnabled(true);
        }
        // isRooted checks build tags and a file, and may run which su processes, all during
        // onCreate on the main thread.
        if (!SetRootTime.isRooted()) {
            getPreferenceScreen().findPreference("background").setEnabled(false);
        } else {
            getPreferenceScreen().findPreference("background").setEnabled(true);
        }

        //clicklistener for licenses
        final Preference licenses = findPreference("licenses");
        licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                final Notices notices = new Notices();
                notices.addNotice(new Notice("androidannotations", "http://androidannotations.org", "Copyright 2012-2015 eBusiness Information", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Apache Commons Net", "http://commons.apache.org/proper/commons-net/", "Copyright 2002-2013 The Apache Software Foundation", new ApacheSoftwareLicense20()));
                // setIncludeOwnLicense adds the dialog library's own license to the listed
                // notices.
                new LicensesDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.notices)
                        .setNotices(R.raw.notices)
                        .setNotices(notices)
                        .setIncludeOwnLicense(true)
                        .build()
                        .show();
                return true;
            }
        });

        //clicklistener for background task checkbox
        final Preference background = findPreference("background");
        background.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                final UpdateServiceHandler myHandler = new UpdateServiceHandler();
                Log.d(TAG, "Clicked it, value: " + newValue);
                // Root is checked again at change time; returning false rejects the change, so the
                // checkbox keeps its old state, and the stored value is also set to false.
                if (!SetRootTime.isRooted()) {
                    Toast.makeText(getApplicationContext(), R.string.noRoot, Toast.LENGTH_LONG).show();
                    myPrefs.edit().background().put(false).apply();
                    return false;
                } else {
                    // A checkbox preference passes its new value as a Boolean.
                    boolean newValBool = (Boolean) newValue;
                    if (!newValBool) {
                        myHandler.stopService(getApplicationContext());
                        getPreferenceScreen().findPreference("updateInterval").setEnabled(false);
                        getPreferenceScreen().findPreference("notifications").setEnabled(false);
                        getPreferenceScreen().findPreference("testSync").setEnabled(false);
                    } else {
                        // The stored interval string is parsed, with "24" used when it is missing.
                        myHandler.startService(getApplicationContext(), Integer.parseInt(myPrefs.updateInterval().getOr("24")));
                        getPreferenceScreen().findPreference("updateInterval").setEnabled(true);
                        getPreferenceScreen().findPreference("notifications").setEnabled(true);
                        getPreferenceScreen().findPreference("testSync").setEnabled(true);
                    }
                    return true;
                }
            }
        });

        //clicklistener for update interval
        final ListPreference interval = (ListPreference) findPreference("updateInterval");
        interval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // setValue stores the new choice first, so the re-read below gets the new interval
                // and not the previous one.
                interval.setValue(newValue.toString());
                preference.setSummary(interval.getEntry());
                final UpdateServiceHandler myHandler = new UpdateServiceHandler();
                Log.d(TAG, "Clicked update, value: " + newValue);
                // Stopping then starting restarts the service with the new interval.
                myHandler.stopService(getApplicationContext());
                myHandler.startService(getApplicationContext(), Integer.parseInt(myPrefs.updateInterval().getOr("24")));
                return true;
            }
        });

        //clicklistener for notifications
        final ListPreference notifications = (ListPreference) findPreference("notifications");
        notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                notifications.setValue(newValue.toString());
                // setValue runs first, so getEntry returns the label of the newly chosen value.
                preference.setSummary(notifications.getEntry());
                return true;
            }
        });

        //clicklistener for test sync
        final Preference testSync = findPreference("testSync");
        testSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Log.d(TAG, "testSync clicked");
                final UpdateServiceHandler myHandler = new UpdateServiceHandler();
                // Asks UpdateServiceHandler to run its test with the application context; the
                // return value true marks the click as handled.
                myHandler.testService(getApplicationContext());
                return true;
            }
        });
    }
}
