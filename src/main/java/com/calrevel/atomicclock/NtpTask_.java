/*
 * Subclass that takes the activity from the given context and runs getFromNtp on
 * BackgroundExecutor under the id "ntpTask", the id the activity cancels on pause and back.
 */
package com.calrevel.atomicclock;

import android.content.Context;
import android.util.Log;

import org.androidannotations.api.BackgroundExecutor;

public final class NtpTask_ extends NtpTask {

    private Context context_;

    private NtpTask_(Context context) {
        context_ = context;
        init_();
    }

    public static NtpTask_ getInstance_(Context context) {
        return new NtpTask_(context);
    }

    private void init_() {
        // Any other context leaves activity null, so the task's callbacks would have nowhere to
        // report.
        if (context_ instanceof AtomicClock) {
            activity = ((AtomicClock) context_);
        } else {
            Log.w("NtpTask_", "Due to Context class "+ context_.getClass().getSimpleName() +", the @RootContext AtomicClock won't be populated");
        }
    }

    /**
     * Replaces the context after a configuration change so the retained bean reports to the new
     * activity.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void getFromNtp() {
        // Queued with id "ntpTask" and no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("ntpTask", 0, "") {
            @Override
            public void execute() {
                try {
                    NtpTask_.super.getFromNtp();
                } catch (java.lang.Throwable e) {
                    // Any throwable is handed to the default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
