/*
 * Receiver subclass that fills the preference and alarm fields from the received Context before
 * each onReceive, so the parent code can read them.
 */
package com.calrevel.atomicclock;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

public final class UpdateReceiver_
    extends UpdateReceiver
{

    private void init_(Context context) {
        this.myPref = new Prefs_(context);
        this.alarm = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    public void onReceive(Context context, Intent intent) {
        init_(context);
        super.onReceive(context, intent);
    }

}
