/*
 * Background bean that repeats NTP requests until one succeeds, sleeping one second after each
 * failure. On success it stores the offset and the sync time in preferences, then updates the
 * activity's spinner, offset text and last-sync label. The UiThread annotation here comes from the
 * support library and does not move calls to another thread; the activity methods these helpers
 * call carry the AndroidAnnotations UiThread and post themselves to the main thread.
 */
package com.calrevel.atomicclock;

import android.support.annotation.UiThread;
import android.util.Log;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class NtpTask
{
    @RootContext           //reference to the activity
    AtomicClock activity;
    private static final String TAG = "NtpTask";

    /**
     * Task that runs concurrently in background
     * sets the diff from the networktask in a pref
     */
    @Background(id = "ntpTask")
    public void getFromNtp()
    {
        Log.d(TAG, "new request for sync...");
        setRefreshActive(true);
        boolean synced = false;
        final NtpSync client = new NtpSync();
        // The loop ends on the first success, or when cancellation interrupts the sleep; an
        // interrupt arriving during a request makes the next sleep throw at once.
        while (!synced){
            try {
                long diff = client.getDiff();
                synced = true;
                Log.d(TAG, "got diff:" + diff);
                setSynced(true);
                setRefreshActive(false);
                // lastSynced is written before updateLastSync runs, so the label reads the new
                // time.
                activity.Prefs.edit().lastSynced().put(System.currentTimeMillis()).apply();
                activity.Prefs.edit().diff().put(diff).apply();
                activity.setOffsetText(diff);
                updateLastSync();

            } catch (Exception e) {
                Log.d(TAG, "unable to get diff, reason: " + e.getLocalizedMessage());
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    // interrupted while waiting: stop retrying
                    break;
                }
            }
        }
    }

    @UiThread
    void setDiff(long diff){
        activity.setOffsetText(diff);
    }

    @UiThread
    void updateLastSync() {
        activity.updateLastSyncedText();
    }

    @UiThread
    void setSynced(boolean synced)
    {
        activity.setSynced(synced);
    }

    @UiThread
    void setRefreshActive(boolean active)
    {
        activity.setRefreshActive(active);
    }
}
