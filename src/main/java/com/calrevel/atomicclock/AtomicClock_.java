/*
 * Wires the clock activity before its own logic runs. onCreate injects the prefs and the two
 * tasks, then calls super.onCreate, then sets the layout. The setContentView override binds the
 * views, attaches the four click handlers and calls init(). The ntpTask survives configuration
 * changes: onRetainCustomNonConfigurationInstance hands it out, and init_ in the next instance
 * takes it back and points it at the new activity. The methods that change the UI are overridden
 * to post the parent's implementation to the main thread, so code on other threads can call them
 * directly.
 */
package com.calrevel.atomicclock;

import android.os.Bundle;
import android.view.View;

import org.androidannotations.api.UiThreadExecutor;

public final class AtomicClock_ extends AtomicClock {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate, so Prefs, ntpTask and updateDateTask are already set
        // by the time the parent's onCreate runs.
        init_();
        super.onCreate(savedInstanceState);
        // This goes through the override below, so views are bound and init() runs only after
        // super.onCreate has returned.
        setContentView(R.layout.activity_atomic_clock);
    }

    /**
     * Injects the prefs and the beans. An ntpTask kept from the previous instance is rebound to
     * this one.
     */
    private void init_() {
        this.Prefs = new Prefs_(this);
        // Null on a first creation, so the instanceof test sends that case to the else branch and
        // a fresh task is made.
        final Object kept = getLastCustomNonConfigurationInstance();
        if (kept instanceof NtpTask_) {
            this.ntpTask = (NtpTask_) kept;
            ((NtpTask_) kept).rebind(this);
        } else {
            this.ntpTask = NtpTask_.getInstance_(this);
        }
        // Unlike ntpTask, updateDateTask is not retained; each instance gets a new one.
        this.updateDateTask = UpdateDate_.getInstance_(this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only the ntpTask is kept; this is the object that getLastCustomNonConfigurationInstance
        // returns in the next instance's init_.
        return ntpTask;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding right after inflation means any later call with another layout rebinds every
        // view and runs init() again.
        onViewChanged_();
    }

    /**
     * Binds the views and the click handlers, then runs the AfterViews method.
     */
    private void onViewChanged_() {
        // The tests read these views as AtomicClock.clock and so on, so they live on the class,
        // and each new instance overwrites the previous one's views.
        clock = findViewById(R.id.clock);
        settingsButton = findViewById(R.id.settingsButton);
        viewOffsetText = findViewById(R.id.offset);
        refresh = findViewById(R.id.refresh);
        orientation = findViewById(R.id.orientation);
        lastSyncedText = findViewById(R.id.lastSyncedText);
        refreshBar = findViewById(R.id.refreshBar);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AtomicClock_.this.settingsButton();
            }
        });
        orientation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AtomicClock_.this.orientation();
            }
        });
        clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AtomicClock_.this.clock();
            }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AtomicClock_.this.refresh();
            }
        });
        // init() comes last so it can rely on every view and click handler being in place.
        init();
    }

    // The UiThread methods are queued on the main thread, whichever thread calls them.

    @Override
    public void setSynced(final boolean synced) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // AtomicClock_.super reaches the parent's body; calling setSynced here would hit
                // this override and post again without end.
                AtomicClock_.super.setSynced(synced);
            }
        }, 0L);
    }

    @Override
    public void updateLastSyncedText() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AtomicClock_.super.updateLastSyncedText();
            }
        }, 0L);
    }

    @Override
    public void setRefreshActive(final boolean visible) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AtomicClock_.super.setRefreshActive(visible);
            }
        }, 0L);
    }

    @Override
    void resetClock() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AtomicClock_.super.resetClock();
            }
        }, 0L);
    }

    @Override
    public void setOffsetText(final long offset) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AtomicClock_.super.setOffsetText(offset);
            }
        }, 0L);
    }

    @Override
    public void updateUi(final String date) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AtomicClock_.super.updateUi(date);
            }
        }, 0L);
    }
}
