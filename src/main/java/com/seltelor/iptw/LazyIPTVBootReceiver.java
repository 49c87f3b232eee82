/*
 * Handles the broadcast it is registered for: it always re-arms reminders and, when AutostartBoot
 * is on, opens the main activity in a new task.
 */
package com.seltelor.iptw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LazyIPTVBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Reminder.restartReminder(context);

        if (LazyIPTVApplication.getInstance().GetSettings().AutostartBoot){

            Intent intent1 = new Intent(context, ActivityMain.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);

        }

    }
}
