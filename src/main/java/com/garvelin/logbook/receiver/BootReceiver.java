/*
 * After each broadcast it receives, it re-registers every stored reminder alarm with
 * ReminderReceiver as the target and moves the checkup schedule forward if it lies in the past. A
 * database failure is printed to the log; if it happens while rescheduling the reminders, the
 * checkup step is skipped.
 */
package com.garvelin.logbook.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvelin.data.util.AlarmUtility;
import com.garvelin.mids.core.MidsScheduleManager;
import com.garvelin.util.Logging;

import java.sql.SQLException;

public class BootReceiver extends BroadcastReceiver {

    private final Logging logger = Logging.getLoggerForThisClass();
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.i("Reboot detected, rescheduling reminder alarms...");

        try {
            AlarmUtility.rescheduleAllReminderAlarms(context.getApplicationContext(), ReminderReceiver.class);
            MidsScheduleManager.rescheduleCheckupIfInPast(context);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
