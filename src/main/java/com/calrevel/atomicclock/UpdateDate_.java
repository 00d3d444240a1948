/*
 * Wires UpdateDate into the AndroidAnnotations runtime. getInstance_ builds an instance bound to a
 * Context, and init_ fills the activity field only when that Context is an AtomicClock. updateDate
 * queues the parent loop with BackgroundExecutor under the id "updateDate", so the caller returns
 * at once while the loop runs on an executor thread.
 */
package com.calrevel.atomicclock;

import android.content.Context;
import android.util.Log;

import org.androidannotations.api.BackgroundExecutor;

public final class UpdateDate_
    extends UpdateDate
{

    private Context context_;

    private UpdateDate_(Context context) {
        context_ = context;
        init_();
    }

    public static UpdateDate_ getInstance_(Context context) {
        return new UpdateDate_(context);
    }

    private void init_() {
        if (context_ instanceof AtomicClock) {
            activity = ((AtomicClock) context_);
        } else {
            Log.w("UpdateDate_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext AtomicClock won't be populated"));
        }
    }

    /**
     * rebind re-runs init_, so activity is replaced only when the new Context is an AtomicClock;
     * otherwise the earlier value stays.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void updateDate() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("updateDate", 0, "") {


            public void execute() {
                try {
                    UpdateDate_.super.updateDate();
                } catch (Throwable e) {
                    // Any throwable from the loop goes to the default uncaught handler instead of
                    // being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
