/*
 * On each intent, asks NtpSync for the offset between device and network time, retrying up to 50
 * times, then sets the system clock to the corrected time through SetRootTime. The notifications
 * preference picks what is shown: 0 shows nothing, 2 or 3 show a success notice, and 1 or 3 show a
 * failure notice when no offset was obtained. Both notices open AtomicClock_ and use notification
 * id 0, so a new one replaces the previous one.
 */
package com.calrevel.atomicclock;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EIntentService
public class UpdateService extends IntentService {

	@Pref
	Prefs_ Prefs;

	public static final String ACTION = "UpdateService";

	private static final String TAG = "UpdateService";

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent callled");
		getTime();
	}

	public boolean getTime() {
		Log.d(TAG, "starting update service");
		// Retries run back to back with no pause. Each failure uses one of the 50 tries, and the
		// first success leaves the loop.
		int tries = 50;
		NtpSync sync = new NtpSync();
		long diff = 0;
		boolean success = false;
		while (tries > 0) {
			Log.d(TAG, "trying to get time");
			try {
				diff = sync.getDiff();
				success = true;
				Log.d(TAG, "got diff:" + diff);
				break;

			} catch (Exception e) {
				Log.d(TAG,
						"unable to get time, reason" + e.getLocalizedMessage(),
						e);
				tries--;
			}
		}
		if (success) {
			// A diff of 3000 gives a date three seconds ahead of the device clock.
			Date date = new Date(System.currentTimeMillis() + diff);

			// In mode 0 the method reports true whatever setTime returns.
			if (Integer.parseInt(Prefs.notifications().get()) == 0) {
				SetRootTime.setTime(date);
				return true;
			} else {
				// The success notice needs setTime() to return true, that is su set the time.
				if (SetRootTime.setTime(date)
						&& ((Integer.parseInt(Prefs.notifications().get()) == 2) || (Integer
								.parseInt(Prefs.notifications().get()) == 3))) {

					Intent showIntent = new Intent(this, AtomicClock_.class);
					PendingIntent contentIntent = PendingIntent
							.getActivity(this, 0, showIntent, 0);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							getApplicationContext())
							.setSmallIcon(R.drawable.ic_info_white_48dp)
							.setTicker(getString(R.string.syncSuccess))
							.setContentTitle(getString(R.string.syncText))
							.setAutoCancel(true)
							.setContentIntent(contentIntent)
							.setContentText(getText(date, diff));
					NotificationManager notificationmanager = (NotificationManager) getApplicationContext()
							.getSystemService(
									NOTIFICATION_SERVICE);
					notificationmanager.notify(0, builder.build());
				}
			}
		} else {
			if ((Integer.parseInt(Prefs.notifications().get()) == 1)
					|| (Integer.parseInt(Prefs.notifications().get()) == 3)) {
				Log.d(TAG, "no success getting time");
				Intent showIntent = new Intent(this, AtomicClock_.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						showIntent, 0);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						getApplicationContext())
						.setSmallIcon(R.drawable.ic_info_white_48dp)
						.setTicker(getString(R.string.syncFailed))
						.setContentTitle(getString(R.string.syncFailed))
						.setAutoCancel(true).setContentIntent(contentIntent)
						.setContentText(getString(R.string.syncTextFailed));
				NotificationManager notificationmanager = (NotificationManager) getApplicationContext()
						.getSystemService(NOTIFICATION_SERVICE);
				notificationmanager.notify(0, builder.build());
			}
			return false;
		}
		// Reached after any successful fetch in modes other than 0, even when setTime returned
		// false.
		return true;
	}

	/**
	 * Builds the success text from the new time and the offset in milliseconds. The hours24
	 * preference picks the pattern: true gives day-first 24-hour, false gives year-first 12-hour
	 * with AM/PM.
	 */
	private String getText(Date date, long diff) {
		String template;
		boolean hours = Prefs.hours24().get();
		if (hours) {
			template = "dd.MM.yyyy HH:mm:ss";
		} else {
			template = "yyyy-MM-dd hh:mm:ss a";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(template);
		return getString(R.string.syncNew) + sdf.format(date) + " "
				+ getString(R.string.syncDiff) + diff;
	}
}
