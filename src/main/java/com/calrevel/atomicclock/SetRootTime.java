package com.calrevel.atomicclock;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * static class to set the time on a rooted device
 */
public class SetRootTime
{
    private static final String TAG = "SetRootTime";

    /**
     * sets the time using date command on a root version
     * fails if not rooted
     */
    public static boolean setTime(Date date)
    {
        // date -s takes the time as yyyyMMdd.HHmmss, formatted here in the default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss");
        Log.d(TAG, "Setting new date via root");
        // su -c takes the whole command as one argument. A true result means it exited with status 0.
        return canExecuteCommand("su", "-c", "date -s '" + sdf.format(date) + "'");
    }

    public static boolean isRooted()
    {
        // The cheap checks come first: a test-keys build, then the Superuser.apk file, then
        // running which su.
        final String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return (canExecuteCommand("/system/xbin/which", "su")
                || canExecuteCommand("/system/bin/which", "su") || canExecuteCommand("which", "su"));
    }

    private static boolean canExecuteCommand(String... command)
    {
        boolean executedSuccessfully;
        try {
            Process process = Runtime.getRuntime().exec(command);
            executedSuccessfully = process.waitFor() == 0;
            process.destroy();
            Log.d(TAG, "Successfully set new time with command:" + TextUtils.join(" ", command));
        } catch (Exception e) {
            executedSuccessfully = false;
            Log.d(TAG, "Unable to set time. reason: " + e.getLocalizedMessage(), e);
        }

        return executedSuccessfully;
    }
}
