/*
 * Handles boot-completed broadcasts by rescheduling the periodic time update when the background
 * preference is on. The stored update interval is passed to UpdateServiceHandler as hours. Other
 * actions are ignored.
 */
package com.calrevel.atomicclock;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EReceiver
public class UpdateReceiver extends BroadcastReceiver {

	private static final String TAG = "UpdateReceiver";

	@Pref
	Prefs_ myPref;

	@SystemService
	AlarmManager alarm;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			if (myPref.background().getOr(false)) {
				UpdateServiceHandler handler = new UpdateServiceHandler();
				// The interval is stored as a string and defaults to "24"; a non-numeric value
				// throws NumberFormatException here.
				handler.startService(context,
						Integer.parseInt(myPref.updateInterval().getOr("24")));
			}
		}
	}

}
