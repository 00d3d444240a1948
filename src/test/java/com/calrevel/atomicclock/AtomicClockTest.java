/*
 * Robolectric tests of the clock screen against a local NTP server that the NtpStandIn rule starts
 * for each test. Each test launches the activity through NtpStandIn.launch and keeps the
 * controller to drive pause, resume, recreate and destroy. Results are checked on AtomicClock's
 * class-wide views and in Prefs_, after waitFor has run the main looper until a condition holds.
 * Because the started flag, the views and the background task queues outlive a test, the After
 * method cancels both task ids and clears started.
 */
package com.calrevel.atomicclock;

import static com.calrevel.atomicclock.NtpStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AtomicClockTest {
    @Rule
    public final NtpStandIn ntp = new NtpStandIn();

    private final Prefs_ prefs = new Prefs_(RuntimeEnvironment.getApplication());
    private ActivityController<? extends AtomicClock> controller;

    private AtomicClock launch() throws Exception {
        controller = NtpStandIn.launch();
        return controller.get();
    }

    private AtomicClock launchSynced() throws Exception {
        final AtomicClock activity = launch();
        // Synced means the sync finished, the refresh spinner is off and the clock shows an
        // HH:mm:ss time instead of the syncing text.
        waitFor(() -> activity.isSynced() && !activity.refreshActive
                && AtomicClock.clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        return activity;
    }

    /** The clock no longer moves: it shows the same text over more than a second. */
    private static void assertClockStopped() throws InterruptedException {
        // Sleeping just over a second gives a running per-second update the chance to change the
        // text; waitFor with a true condition runs the main looper once so any posted UI change is
        // applied before reading.
        Thread.sleep(1100);
        waitFor(() -> true);
        final String shown = AtomicClock.clock.getText().toString();
        Thread.sleep(1100);
        waitFor(() -> true);
        // Two reads over more than a second still equal means no update ran in between.
        assertEquals(shown, AtomicClock.clock.getText().toString());
    }

    @After
    public void stopTasks() {
        // The second argument interrupts tasks already running, so a task from this test cannot
        // touch the next test's views.
        BackgroundExecutor.cancelAll("updateDate", true);
        BackgroundExecutor.cancelAll("ntpTask", true);
        // started belongs to the class, so it would otherwise carry over to the next test.
        AtomicClock.started = false;
    }

    @Test
    public void launchSyncsAndShowsCorrectedTime() throws Exception {
        final AtomicClock activity = launchSynced();
        assertTrue(prefs.lastSynced().exists());
        final long diff = prefs.diff().get();
        assertTrue(AtomicClock.viewOffsetText.getText().toString()
                .matches("Offset: [+-]\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals(View.VISIBLE, AtomicClock.lastSyncedText.getVisibility());
        assertTrue(AtomicClock.lastSyncedText.getText().toString().startsWith("Last sync: "));
        final String shown = AtomicClock.clock.getText().toString();
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // Corrected time is device time plus the stored offset. The shown second may lag by up to
        // two seconds: at 12:00:05 corrected, 12:00:05, 12:00:04 and 12:00:03 all pass.
        final long now = System.currentTimeMillis() + diff;
        assertTrue(shown, Arrays.asList(sdf.format(new Date(now)), sdf.format(new Date(now - 1000)),
                sdf.format(new Date(now - 2000))).contains(shown));
        assertEquals(View.VISIBLE, AtomicClock.refresh.getVisibility());
        assertEquals(View.INVISIBLE, AtomicClock.refreshBar.getVisibility());
        assertEquals(60, activity.refreshRate);
    }

    @Test
    public void eachSyncClosesItsSocket() throws Exception {
        // One sync runs before counting, so descriptors that are opened once and kept are already
        // in the baseline; three more syncs must then leave the number of entries in /proc/self/fd
        // unchanged.
        new NtpSync().getDiff();
        final File fds = new File("/proc/self/fd");
        final int open = fds.list().length;
        for (int i = 0; i < 3; i++) {
            new NtpSync().getDiff();
        }
        assertEquals(open, fds.list().length);
    }

    @Test
    public void withNoAnswerItShowsSyncingAndRetriesUntilTheServerAnswers() throws Exception {
        // Stopping the server makes the first sync get no answer; before() at the next restart
        // lets a later retry succeed.
        ntp.after();
        final AtomicClock activity = launch();
        waitFor(() -> AtomicClock.refreshBar.getVisibility() == View.VISIBLE);
        assertEquals("Syncing…", AtomicClock.clock.getText().toString());
        assertEquals(View.INVISIBLE, AtomicClock.refresh.getVisibility());
        ntp.before();
        waitFor(() -> activity.isSynced() && AtomicClock.refresh.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, AtomicClock.refreshBar.getVisibility());
    }

    @Test
    public void pauseStopsTheTasksAndResumeStartsThemAgain() throws Exception {
        launchSynced();
        // After pause the clock text must freeze, and started must drop to false; resume must set
        // it again and bring back a moving time.
        controller.pause();
        assertClockStopped();
        assertFalse(AtomicClock.started);
        controller.resume();
        assertTrue(AtomicClock.started);
        waitFor(() -> AtomicClock.clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    /** Records each change of the view's text made off the main thread. */
    private void watchThread(TextView view, List<CharSequence> offMain) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Only changes made off the main looper's thread are recorded, so an empty list
                // means every change came through the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    offMain.add(text.toString());
                }
            }
        });
    }

    @Test
    public void refreshSyncsAgainAndTheViewsChangeOnTheMainThread() throws Exception {
        final AtomicClock activity = launchSynced();
        final long first = prefs.lastSynced().get();
        final List<CharSequence> offMain = new CopyOnWriteArrayList<>();
        for (TextView view : new TextView[] {AtomicClock.clock, AtomicClock.viewOffsetText, AtomicClock.lastSyncedText}) {
            watchThread(view, offMain);
        }
        // lastSynced is in milliseconds; waiting a few ensures the refresh's timestamp is strictly
        // greater than the first one.
        Thread.sleep(5);
        AtomicClock.refresh.performClick();
        waitFor(() -> prefs.lastSynced().get() > first && !activity.refreshActive);
        // Extra time lets any late update from the sync arrive before the list is checked.
        Thread.sleep(200);
        assertEquals(new ArrayList<CharSequence>(), offMain);
        assertEquals(View.VISIBLE, AtomicClock.refresh.getVisibility());
        assertEquals(View.INVISIBLE, AtomicClock.refreshBar.getVisibility());
    }

    @Test
    public void tapOnClockTogglesClockOnlyMode() throws Exception {
        launchSynced();
        // Tapping the clock must hide all five controls together and a second tap must show them
        // all again.
        final View[] controls = {AtomicClock.settingsButton, AtomicClock.refresh, AtomicClock.viewOffsetText,
                AtomicClock.orientation, AtomicClock.lastSyncedText};
        AtomicClock.clock.performClick();
        for (View view : controls) {
            assertEquals(View.INVISIBLE, view.getVisibility());
        }
        AtomicClock.clock.performClick();
        for (View view : controls) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }

    @Test
    public void orientationButtonTogglesAndTheNextStartAppliesIt() throws Exception {
        final AtomicClock activity = launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        AtomicClock.orientation.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(prefs.landscape().get());
        AtomicClock.orientation.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(prefs.landscape().get());

        // The pref is set directly and the activity destroyed, so the next launch must read it and
        // request landscape from the start.
        prefs.edit().landscape().put(true).apply();
        controller.pause().stop().destroy();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().getRequestedOrientation());
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        final AtomicClock activity = launch();
        AtomicClock.settingsButton.performClick();
        assertEquals(SettingsActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backStopsTheTasksAndExits() throws Exception {
        final AtomicClock activity = launchSynced();
        // A manager that throws on exit turns System.exit into a SecurityException whose message
        // carries the status; the empty checkPermission lets every other check pass.
        final SecurityManager refuseExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(refuseExit);
        try {
            activity.onBackPressed();
            throw new AssertionError("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally so that later code in this run is not refused by it.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertFalse(AtomicClock.started);
        assertClockStopped();
    }

    @Test
    public void bannerLoadsTheRequestWithTheTestDevices() throws Exception {
        // The banner's request must be loaded and must list the emulator id and the two device ids
        // in exactly this order.
        final AdRequest request = ((AdView) launch().findViewById(R.id.adView)).request;
        assertNotNull(request);
        assertEquals(Arrays.asList(AdRequest.DEVICE_ID_EMULATOR, "39A7DBD83100995D0AEBABDDEF66E2E4",
                "2DCE93F404EE0FB636B5718954809324"), request.testDevices);
    }

    @Test
    public void ntpTaskIsKeptAcrossRecreation() throws Exception {
        final AtomicClock first = launch();
        final NtpTask task = first.ntpTask;
        // recreate destroys the activity and builds a new one as on a configuration change; the
        // task must be the same object and now point at the new activity.
        controller.recreate();
        assertSame(task, controller.get().ntpTask);
        assertSame(controller.get(), task.activity);
    }

    @Test
    public void offsetTextShowsSignAndWrapsHours() throws Exception {
        final AtomicClock activity = launch();
        // -3723456 ms is 1 h, 2 min, 3 s and 456 ms, shown as -01:02:03.456.
        activity.setOffsetText(-3723456);
        waitFor(() -> AtomicClock.viewOffsetText.getText().toString().equals("Offset: -01:02:03.456"));
        // 25 h plus 7 ms shows as +01:00:00.007, so hours wrap modulo 24 and the sign is + for a
        // positive offset.
        activity.setOffsetText(25 * 3600000L + 7);
        waitFor(() -> AtomicClock.viewOffsetText.getText().toString().equals("Offset: +01:00:00.007"));
    }
}
