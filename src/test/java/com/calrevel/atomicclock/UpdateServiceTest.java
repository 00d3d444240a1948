/*
 * Robolectric tests of the background sync service and the boot receiver. runService takes the
 * same path as the settings' test sync: UpdateServiceHandler.testService sets an alarm, and the
 * test takes its saved intent and runs the named IntentService once. Setting the clock is checked
 * through the file named by SU_LOG, where su records the command it ran. Notifications are read
 * back through the shadow NotificationManager. The NtpStandIn rule serves time on UDP 123, and one
 * test swaps it for a peer that answers with empty packets.
 */
package com.calrevel.atomicclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Rule
    public final NtpStandIn ntp = new NtpStandIn();

    private final Context app = RuntimeEnvironment.getApplication();
    private final Prefs_ prefs = new Prefs_(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    /**
     * SU_LOG must be set: with it missing getenv returns null and the File constructor throws,
     * failing every test.
     */
    private final File suLog = new File(System.getenv("SU_LOG"));

    @Before
    public void clearSuLog() {
        // Deleting the record first means a command left by an earlier test cannot satisfy this
        // one.
        suLog.delete();
    }

    /** Runs the service with the intent of the alarm that the test sync sets. */
    private void runService() throws Exception {
        new UpdateServiceHandler().testService(app);
        // The alarm's operation is a PendingIntent; its saved intent names the service class to
        // run.
        final Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildIntentService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
                .create().handleIntent();
    }

    private String suCommand() throws Exception {
        return Files.readString(suLog.toPath()).trim();
    }

    private void assertOpensClock(Notification notification) {
        assertEquals(AtomicClock_.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serviceSetsTheClockThroughSuAndNotifiesTheSuccess() throws Exception {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss");
        prefs.edit().hours24().put(true).apply();
        final long before = System.currentTimeMillis() - 1000;
        runService();
        final String command = suCommand();
        assertTrue(command, command.matches("date -s '\\d{8}\\.\\d{6}'"));
        final Notification notification = notifications.getNotification(0);
        // "date -s '" is 9 characters, so 9 to 24 covers the 15 characters of the 8-digit date,
        // the dot and the 6-digit time.
        final long set = sdf.parse(command.substring(9, 24)).getTime();
        // The greedy pattern drops everything up to the last ": ", leaving the offset in ms, for
        // example "-123" from "... Offset (ms): -123".
        final long diff = Long.parseLong(
                notification.extras.getString(Notification.EXTRA_TEXT).replaceAll(".*: ", ""));
        // The set time must fall between the start and now, both shifted by the offset; the start
        // is taken a second early because the command drops milliseconds.
        assertTrue(set >= before + diff && set <= System.currentTimeMillis() + diff);

        assertEquals("Clock synced", notification.tickerText.toString());
        assertEquals("Atomic Clock: time set", notification.extras.getString(Notification.EXTRA_TITLE));
        // With 24-hour on, the time is shown as dd.MM.yyyy HH:mm:ss.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)
                .matches("New time: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d Offset \\(ms\\): -?\\d+"));
        assertOpensClock(notification);
    }

    @Test
    public void successIsNotifiedOnlyWhenTheSettingAsksForIt() throws Exception {
        prefs.edit().hours24().put(false).apply();
        // Of settings 0, 1 and 2, only 2 notifies a success, yet su must run in every case.
        for (String setting : new String[] {"0", "1", "2"}) {
            prefs.edit().notifications().put(setting).apply();
            // Clearing notifications and the record between runs keeps each run's count and
            // command its own.
            manager.cancelAll();
            suLog.delete();
            runService();
            assertTrue(suCommand().startsWith("date -s '"));
            final boolean notified = setting.equals("2");
            assertEquals(setting, notified ? 1 : 0, notifications.size());
            if (notified) {
                assertTrue(notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT)
                        .matches("New time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d (AM|PM) Offset.*"));
            }
        }
    }

    @Test
    public void successIsNotNotifiedWhenSuFails() throws Exception {
        // su fails: it cannot write its record.
        assertTrue(suLog.mkdir());
        try {
            runService();
        } finally {
            suLog.delete();
        }
        assertEquals(0, notifications.size());
    }

    /**
     * In place of the NTP server, a peer that answers every request with an empty packet, so each
     * of the service's tries fails at once.
     */
    @Test
    public void failureIsNotifiedOnlyWhenTheSettingAsksForIt() throws Exception {
        // Stops the server and waits until port 123 is free so the peer below can bind it.
        ntp.after();
        try (DatagramSocket socket = new DatagramSocket(123)) {
            final Thread peer = new Thread(() -> {
                final DatagramPacket packet = new DatagramPacket(new byte[48], 48);
                try {
                    while (true) {
                        socket.receive(packet);
                        // The reply is 48 zero bytes, the size of an NTP packet, sent back to the
                        // address the request came from.
                        packet.setData(new byte[48]);
                        socket.send(packet);
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            peer.start();
            // Of settings 0, 1 and 3, only 1 and 3 notify a failure.
            for (String setting : new String[] {"0", "1", "3"}) {
                prefs.edit().notifications().put(setting).apply();
                manager.cancelAll();
                runService();
                final boolean notified = setting.equals("1") || setting.equals("3");
                assertEquals(setting, notified ? 1 : 0, notifications.size());
                if (notified) {
                    final Notification notification = notifications.getNotification(0);
                    assertEquals("Clock sync failed", notification.tickerText.toString());
                    assertEquals("Clock sync failed", notification.extras.getString(Notification.EXTRA_TITLE));
                    assertEquals("No answer from the time servers.",
                            notification.extras.getString(Notification.EXTRA_TEXT));
                    assertOpensClock(notification);
                }
            }
        }
        // No sync succeeded, so su must never have run.
        assertFalse(suLog.exists());
    }

    private void boot(String action) throws Exception {
        // Disabled components are included because the receiver is disabled while background sync
        // is off; the receiver is then built directly and given the intent.
        final String receiver = app.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.MATCH_DISABLED_COMPONENTS).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance())
                .onReceive(app, new Intent(action));
    }

    @Test
    public void bootReschedulesTheServiceWhenBackgroundIsOn() throws Exception {
        // An update interval of 12 gives a repeat of 12 hours.
        prefs.edit().background().put(true).updateInterval().put("12").apply();
        boot(Intent.ACTION_BOOT_COMPLETED);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(12 * AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals(UpdateService_.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootDoesNothingWhenBackgroundIsOffOrForOtherActions() throws Exception {
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertNull(alarms.getNextScheduledAlarm());
        prefs.edit().background().put(true).apply();
        // With background on, an action other than boot completed must still schedule nothing.
        boot(Intent.ACTION_TIME_CHANGED);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
