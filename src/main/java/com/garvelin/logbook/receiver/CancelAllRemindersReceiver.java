/*
 * Cancels each alarm named in the broadcast's "reminder" string-list extra, matching it against
 * ReminderReceiver as the target. A missing extra does nothing and logs nothing. An empty list
 * cancels nothing but still logs a count of zero.
 */
package com.garvelin.logbook.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvelin.data.util.AlarmUtility;
import com.garvelin.util.Logging;

import java.util.ArrayList;

public class CancelAllRemindersReceiver extends BroadcastReceiver {

    private final Logging logger = Logging.getLoggerForThisClass();
    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<String> reminders = intent.getStringArrayListExtra("reminder");

        if (reminders != null) {
            for (String reminder : reminders) {
                AlarmUtility.cancelAlarm(context,
                        reminder,
                        ReminderReceiver.class,
                        null);
            }
            logger.d("Cancelled " + reminders.size() + " alarm(s)");
        }
    }
}
