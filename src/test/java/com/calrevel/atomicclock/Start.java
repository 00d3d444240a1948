package com.calrevel.atomicclock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app's launcher activity in Robolectric, against the NTP stand-in,
 * printing what the clock screen shows once a second.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final NtpStandIn ntp = new NtpStandIn();

    @Test
    public void run() throws Exception {
        NtpStandIn.launch();
        final long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            NtpStandIn.waitFor(() -> true);
            System.out.println("clock: " + AtomicClock.clock.getText() + " | " + AtomicClock.viewOffsetText.getText()
                    + " | " + AtomicClock.lastSyncedText.getText());
            Thread.sleep(1000);
        }
    }
}
