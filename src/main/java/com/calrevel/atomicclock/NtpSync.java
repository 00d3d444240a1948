/*
 * Measures the offset between the local clock and an NTP server picked at random from 0 to
 * 3.pool.ntp.org, with one request per call; lookup, timeout or network failures propagate as
 * exceptions to the caller.
 */
package com.calrevel.atomicclock;

import android.util.Log;

import java.net.InetAddress;
import java.util.Random;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * ntp task to get the diff between system time and ntp time
 */
public class NtpSync
{
    private static final String TAG = "NtpSync";

    public long getDiff() throws Exception
    {
        return getResponse();
    }

    private long getResponse() throws Exception
    {
        final NTPUDPClient client = new NTPUDPClient();
        // Set before open so the socket opened afterwards uses the 10-second timeout.
        client.setDefaultTimeout(10000);
        client.open();
        try {
            final Random ran = new Random();
            // nextInt(4) yields 0 to 3, choosing one of four pool host names.
            final int randomNum = ran.nextInt(4);
            Log.d(TAG, "Using pool: " + randomNum);
            final InetAddress hostAddr = InetAddress.getByName(randomNum + ".pool.ntp.org");
            Log.d(TAG, "Trying to get time");
            TimeInfo inf = client.getTime(hostAddr); //receive the time
            // computeDetails fills in offset and delay, so it must run before getOffset; the
            // offset is in milliseconds, positive when the local clock is behind the server.
            inf.computeDetails();
            long offset = inf.getOffset();
            Log.d(TAG, "Offset: " + offset);
            Log.d(TAG, "Delay: " + inf.getDelay());
            return offset;
        } finally {
            client.close();
        }
    }
}
