package com.calrevel.atomicclock;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.apache.commons.net.examples.ntp.SimpleNTPServer;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs commons-net's SimpleNTPServer on UDP 123, where /etc/hosts sends 0-3.pool.ntp.org.
 */
public class NtpStandIn extends ExternalResource {
    private SimpleNTPServer server;

    @Override
    protected void before() throws Exception {
        server = new SimpleNTPServer(123);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
        // The port is freed only when the server's thread leaves its receive call, after stop returns.
        for (int tries = 0; ; tries++) {
            try (DatagramSocket free = new DatagramSocket(123)) {
                return;
            } catch (SocketException inUse) {
                if (tries == 500) {
                    throw new IllegalStateException(inUse);
                }
                LockSupport.parkNanos(10_000_000);
            }
        }
    }

    /**
     * Starts the activity that the manifest's launcher intent names, with the orientation that its
     * manifest entry requests, as a device does (Robolectric leaves it unspecified).
     */
    static ActivityController<? extends AtomicClock> launch() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final ActivityController<? extends AtomicClock> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AtomicClock.class), intent);
        controller.get().setRequestedOrientation(
                app.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation);
        return controller.setup();
    }

    /**
     * Runs the main looper's tasks until the condition holds, for at most 30 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
