/*
 * Schedules and cancels runs of UpdateService_ through AlarmManager and toggles UpdateReceiver_ to
 * match. Start and test enable the receiver, and stop disables it. All three methods build the
 * same service PendingIntent (request code 0, no extras), which lets stopService cancel alarms set
 * by the others.
 */
package com.calrevel.atomicclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

public class UpdateServiceHandler {

	private static final String TAG = "UpdateServiceHandler";

	public void startService(Context context, int interval) {

		final AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Log.d(TAG, "starting it");
		ComponentName receiver = new ComponentName(context,
				UpdateReceiver_.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(context, UpdateService_.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, 0);

		// interval is given in hours
		int intervalMillis = interval * 60 * 60 * 1000;
		// For example, 24 hours gives 86,400,000 ms. The int product overflows above 596 hours.
		// The first run is due at the current time, and RTC_WAKEUP wakes the device for each run.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				intervalMillis, pendingIntent);

	}

	public void stopService(Context context) {

		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Log.d(TAG, "stopping it");
		Intent intent = new Intent(context, UpdateService_.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, 0);
		// cancel matches the alarm by an equal PendingIntent, which is why the intent is built
		// exactly as in startService.
		alarm.cancel(pendingIntent);
		ComponentName receiver = new ComponentName(context,
				UpdateReceiver_.class);

		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public void testService(Context context) {

		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Log.d(TAG, "starting it");
		ComponentName receiver = new ComponentName(context,
				UpdateReceiver_.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		Intent intent = new Intent(context, UpdateService_.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, 0);
		// A trigger time of 0 is already past, so the service runs at once. Because the
		// PendingIntent matches startService's, this one-shot alarm replaces any repeating
		// schedule.
		alarm.set(AlarmManager.RTC_WAKEUP, 0, pendingIntent);

	}

}
