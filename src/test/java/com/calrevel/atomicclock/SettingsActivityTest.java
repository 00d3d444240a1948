/*
 * Robolectric tests of the settings screen, opened as a user would: launch the clock, tap its
 * settings button, pause the clock and build the activity from the intent it started. Preferences
 * are changed by tapping their list rows and dialog entries, so the app's click and change
 * handlers run. Results are checked in Prefs_, in the alarms kept by the shadow AlarmManager, in
 * the enabled state of the update receiver component and in toasts. The Before method sets the
 * build tags to test-keys, which the code counts as rooted; the unrooted test switches to
 * release-keys.
 */
package com.calrevel.atomicclock;

import static com.calrevel.atomicclock.NtpStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SeekBarPreference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final NtpStandIn ntp = new NtpStandIn();

    private final Context app = RuntimeEnvironment.getApplication();
    private final Prefs_ prefs = new Prefs_(app);
    /**
     * The shadow keeps the alarms the app sets; getNextScheduledAlarm takes the next one off its
     * list, so a following null means no other alarm was pending.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private SettingsActivity settings;

    /** A test-keys build counts as rooted. */
    @Before
    public void rooted() {
        ShadowBuild.setTags("test-keys");
    }

    @After
    public void stopTasks() {
        BackgroundExecutor.cancelAll("updateDate", true);
        BackgroundExecutor.cancelAll("ntpTask", true);
        AtomicClock.started = false;
    }

    /** Opens the settings screen with the intent that the clock screen's settings button starts. */
    private ActivityController<? extends AtomicClock> openFromClock() throws Exception {
        final ActivityController<? extends AtomicClock> clock = NtpStandIn.launch();
        AtomicClock.settingsButton.performClick();
        final Intent intent = shadowOf(clock.get()).getNextStartedActivity();
        // The clock is paused as it is when another screen opens over it; resuming it later is
        // what makes it apply changed settings.
        clock.pause();
        // The class comes from the intent, so the test opens whatever activity the settings button
        // names.
        settings = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(SettingsActivity.class), intent)
                .setup().get();
        return clock;
    }

    private Preference preference(String key) {
        return settings.findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        final ListView list = settings.getListView();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a Preference; its row view and id are passed so the list runs
            // the same click path as a real tap.
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reaching here means no row carries the key, which fails the test instead of tapping
        // nothing.
        fail("no preference " + key);
    }

    /**
     * Taps the list preference, then the entry at index in its dialog. The dismissal that the
     * preference posts to the dialog's view does not run under Robolectric, so it is done here.
     */
    private void choose(String key, int index) {
        click(key);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The view is null and the index serves as both position and id.
        dialog.getListView().performItemClick(null, index, index);
        dialog.dismiss();
        // Runs the tasks the change posted, so the preference's listeners have taken effect before
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, UpdateReceiver_.class));
    }

    private void assertSyncOptionsEnabled(boolean enabled) {
        // These three options depend on background sync and must be enabled only while it is on.
        for (String key : new String[] {"updateInterval", "notifications", "testSync"}) {
            assertEquals(key, enabled, preference(key).isEnabled());
        }
    }

    private void assertServiceAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(UpdateService_.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clockFormatAndRateFollowTheSettings() throws Exception {
        final ActivityController<? extends AtomicClock> clock = openFromClock();
        click("showMs");
        click("hours24");
        ((SeekBarPreference) preference("refreshRate")).setProgress(1);
        assertTrue(prefs.showMs().get());
        assertFalse(prefs.hours24().get());
        assertEquals(1, (int) prefs.refreshRate().get());
        settings.finish();
        clock.resume();
        assertEquals(100, clock.get().refreshRate);
        waitFor(() -> AtomicClock.clock.getText().toString()
                .matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}" + System.lineSeparator() + "(AM|PM)"));
        waitFor(() -> AtomicClock.lastSyncedText.getText().toString()
                .matches("Last sync: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d (AM|PM)"));
    }

    @Test
    public void licencesOpenTheDialogWithTheNotices() throws Exception {
        openFromClock();
        click("licenses");
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The notices are read from the HTML last loaded into the dialog's WebView.
        final String html = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
        for (String name : new String[] {"androidannotations", "Apache Commons Net", "LicensesDialog"}) {
            assertTrue(name, html.contains(name));
        }
    }

    @Test
    public void backgroundSyncSchedulesTheServiceAndEnablesItsOptions() throws Exception {
        openFromClock();
        assertTrue(preference("background").isEnabled());
        assertSyncOptionsEnabled(false);
        click("background");
        assertTrue(prefs.background().get());
        assertSyncOptionsEnabled(true);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertServiceAlarm(alarm);
        // With no interval chosen, the repeating alarm uses 24 hours.
        assertEquals(24 * AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        click("background");
        assertFalse(prefs.background().get());
        assertSyncOptionsEnabled(false);
        assertNull(alarms.getNextScheduledAlarm());
        // Turning background off must cancel the alarm and disable the receiver again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    @Test
    public void withoutRootBackgroundSyncIsRefused() throws Exception {
        // Without test-keys the device counts as unrooted, so the background option is disabled on
        // opening.
        ShadowBuild.setTags("release-keys");
        openFromClock();
        assertFalse(preference("background").isEnabled());

        ShadowBuild.setTags("test-keys");
        openFromClock();
        // The screen was opened while rooted, so the option is enabled; losing root before the tap
        // checks that the root test is repeated at tap time.
        ShadowBuild.setTags("release-keys");
        click("background");
        assertEquals("Background sync needs a rooted device.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.background().get());
        assertFalse(((CheckBoxPreference) preference("background")).isChecked());
        assertNull(alarms.getNextScheduledAlarm());
        assertSyncOptionsEnabled(false);
    }

    @Test
    public void syncOptionsAreEnabledOnOpeningWhenBackgroundIsOn() throws Exception {
        prefs.edit().background().put(true).apply();
        openFromClock();
        assertSyncOptionsEnabled(true);
        click("background");
        assertSyncOptionsEnabled(false);
    }

    @Test
    public void updateIntervalShowsTheEntryAndReschedules() throws Exception {
        prefs.edit().background().put(true).apply();
        openFromClock();
        // Entry 1 is shown as every 6 hours and stored as the string 6; the alarm is rescheduled
        // with that interval.
        choose("updateInterval", 1);
        assertEquals("Every 6 hours", preference("updateInterval").getSummary().toString());
        assertEquals("6", prefs.updateInterval().get());
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertServiceAlarm(alarm);
        assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarm.interval);
        // Only one alarm is pending after the change.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void notificationsShowTheEntryAndStoreTheValue() throws Exception {
        prefs.edit().background().put(true).apply();
        openFromClock();
        choose("notifications", 1);
        assertEquals("On failure", preference("notifications").getSummary().toString());
        assertEquals("1", prefs.notifications().get());
    }

    @Test
    public void testSyncRunsTheServiceAtOnce() throws Exception {
        prefs.edit().background().put(true).apply();
        openFromClock();
        click("testSync");
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertServiceAlarm(alarm);
        // A trigger time of 0 lies in the past, so the alarm fires at once, and an interval of 0
        // marks it as one-shot rather than repeating.
        assertEquals(0, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);
    }
}
