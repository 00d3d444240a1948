/*
 * Keeps the activity's on-screen clock ticking from a background loop. Once the activity reports
 * it is synced, each pass shows the device time shifted by the activity's offset, in the
 * activity's format, then sleeps refreshRate milliseconds. Before sync it polls every 100 ms.
 */
package com.calrevel.atomicclock;

import android.support.annotation.UiThread;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UpdateDate {

	private static final String TAG = "UpdateDate";
	@RootContext
	AtomicClock activity;
	/**
	 * The id groups this task in the background executor. The loop reads format, refreshRate and
	 * getDiff again on every pass, so changes to them apply on the next tick.
	 */
	@Background(id = "updateDate")
	public void updateDate() {
		Log.d(TAG, "Starting new background updater thread");
		while (!Thread.interrupted()) {
			if (activity.isSynced()) {
				// getDiff is added to the device clock, so a diff of 3000 shows a time three
				// seconds ahead of System.currentTimeMillis.
				Date date = new Date(System.currentTimeMillis()
						+ activity.getDiff());
				SimpleDateFormat sdf = new SimpleDateFormat(activity.format);
				updateUi(sdf.format(date));
				// An interrupt during sleep ends the loop here and resets the activity's clock. An
				// interrupt caught by the while test ends it without that reset.
				try {
					Thread.sleep(activity.refreshRate);
				} catch (Exception e) {
					Log.d(TAG, "Thread end");
					activity.resetClock();
					break;
				}
			} else {
				Log.d(TAG, "not yet synced");
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					Log.d(TAG, "Thread end");
					activity.resetClock();
					break;
				}
			}
		}
	}
	@UiThread
	void updateUi(String date) {
		activity.updateUi(date);
	}
}
