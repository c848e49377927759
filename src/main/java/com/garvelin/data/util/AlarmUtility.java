/*
 * Schedules and cancels reminder and snooze alarms through AlarmManager, each delivered as a
 * broadcast to a caller-supplied receiver class. scheduleAlarm and cancelAlarm build the same
 * PendingIntent (request code 0, action as the key), so an alarm is found again by the action it
 * was scheduled with. Reminders use their guid as the action. A batch snooze uses the joined card
 * list as its action. rescheduleAllReminderAlarms reads reminders through DatabaseHelper, clears
 * every alarm and then re-arms the live ones.
 */
package com.garvelin.data.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.util.StringUtility;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AlarmUtility {

    /**
     * Extras are not part of PendingIntent matching, so a null or different bundle still cancels
     * the alarm scheduled with the same action and receiver.
     */
    public static void cancelAlarm(Context context, String action, Class<? extends BroadcastReceiver> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }
	
	/**
	 * Does not touch AlarmManager itself; it collects every reminder _id, flattened from the
	 * single-column raw rows, and broadcasts them under a fixed action for a receiver to handle.
	 */
	public static void cancelAllReminderAlarms(Context context) throws SQLException {
		GenericRawResults<String[]> rawResults = DatabaseHelper.getHelper(context).getReminderDao()
				.queryRaw("SELECT _id FROM " + "reminders");
		if (rawResults != null) {
			List<String[]> results = rawResults.getResults();
			ArrayList<String> ids = new ArrayList<String>();
			for (String[] stringArray : results) {
				Collections.addAll(ids, stringArray);
			}
			Intent intent = new Intent("garvelin_action_cancel_all_reminders");
			intent.putStringArrayListExtra("reminder", ids);
			context.sendBroadcast(intent);
		}
	}
	
	private static Bundle getBundleForSnoozeAlarm() {
		Bundle extras = new Bundle();
		extras.putBoolean("isReminder", false);
		return extras;
	}

	/**
	 * Starts from now and moves forward by the day offset the reminder reports for the current
	 * weekday and time. It then pins the clock to minutesFromMidnight, so 450 gives 07:30:00.
	 * Milliseconds keep the value from the moment of the call.
	 */
	public static Calendar getNextAlarmTimeForReminder(GKReminder reminder) {
		GregorianCalendar calculatedNextTime = new GregorianCalendar();
		calculatedNextTime.add(Calendar.DATE, reminder.getDifferenceToNextDayOfWeek(calculatedNextTime.get(Calendar.DAY_OF_WEEK),
                calculatedNextTime.get(Calendar.HOUR_OF_DAY), calculatedNextTime.get(Calendar.MINUTE)));

		int hours = reminder.minutesFromMidnight / 60;
		int minutes = reminder.minutesFromMidnight % 60;

		calculatedNextTime.set(Calendar.HOUR_OF_DAY, hours);
		calculatedNextTime.set(Calendar.MINUTE, minutes);
		calculatedNextTime.set(Calendar.SECOND, 0);

		return calculatedNextTime;
	}
	
	/**
	 * Cancels by guid for every stored reminder, including disabled and soft-deleted ones, so none
	 * of their alarms survive. It then schedules only the rows that are enabled and not
	 * soft-deleted.
	 */
	public static void rescheduleAllReminderAlarms(Context context, Class<? extends BroadcastReceiver> cls) throws SQLException {
		GarvelinDatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

		for (GKReminder reminder : dbHelper.getReminderDao().queryForAll()) cancelAlarm(context, reminder.guid, cls, null);
		
		List<GKReminder> reminders;
		reminders = dbHelper.getReminderDao().queryBuilder().
				where().eq("enabled", true).
				and().eq("softDeleted", false).
				query();
		if (reminders != null) {
			for (GKReminder reminder : reminders) {
				scheduleNextAlarmForReminder(reminder, context, cls, null);
			}
		}
	}
	
	/**
	 * On Android 12 and later, nothing is scheduled when the app cannot set exact alarms, and the
	 * caller is not told. RTC alarms use wall-clock time and do not wake the device.
	 * setExactAndAllowWhileIdle still fires during Doze.
	 */
	public static void scheduleAlarm(Context context, Calendar calendar, String action, Class<? extends BroadcastReceiver> cls,
									 Bundle extras) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// Because every alarm shares request code 0, FLAG_UPDATE_CURRENT makes a second schedule
		// with the same action and receiver replace the earlier one rather than add another.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (alarmManager.canScheduleExactAlarms()) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC,
						calendar.getTimeInMillis(), alarmIntent);
			}
		} else {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC,
					calendar.getTimeInMillis(), alarmIntent);
		}
	}

	// All cards in the list share a single alarm whose action is the joined card list
	public static Date scheduleBatchAdherenceCardSnoozeAlarm(Context context, List<GKAdherenceCard> cards, Class<? extends BroadcastReceiver> cls) {
		// Returns null for an empty list, without scheduling anything.
		if (cards.isEmpty()) {
			return null;
		}
		GregorianCalendar calendar = new GregorianCalendar();
		// The snooze always fires 15 minutes from the moment of the call, and that instant is what
		// gets returned.
		calendar.add(Calendar.MINUTE, 15);
		AlarmUtility.scheduleAlarm(context, calendar, StringUtility.join(cards, ","), cls,
				getBundleForSnoozeAlarm());

		return calendar.getTime();
	}

	/**
	 * The returned time is the computed next occurrence, whether or not scheduleAlarm was able to
	 * register the alarm.
	 */
	public static Date scheduleNextAlarmForReminder(GKReminder reminder, Context context, Class<? extends BroadcastReceiver> cls, Bundle extras) {
		Calendar calendar = getNextAlarmTimeForReminder(reminder);
		scheduleAlarm(context, calendar, reminder.guid, cls, extras);

		return calendar.getTime();
	}
}
