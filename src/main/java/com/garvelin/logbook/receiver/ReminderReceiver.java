/*
 * Handles a reminder alarm whose intent action is the reminder's guid. It loads the reminder,
 * schedules its next occurrence and collects the guids of the reminder's adherence cards that are
 * not soft-deleted. It records each of those guids as triggered in MidsPrefs. If the app is in the
 * foreground it checks reminders in place; otherwise it posts a generic notification that opens
 * FtueActivity. If a linked card is a MIDS card and there is no active plan, it stops before
 * recording anything. An unknown guid or a database error falls through to the check or
 * notification with no cards recorded.
 */
package com.garvelin.logbook.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.util.AlarmUtility;
import com.garvelin.library.utilities.AppStateUtil;
import com.garvelin.logbook.R;
import com.garvelin.logbook.activity.ftue.FtueActivity;
import com.garvelin.logbook.utility.AdherenceCardsUtility;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.CollectionUtility;
import com.garvelin.util.Logging;
import com.garvelin.util.NotificationUtil;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReminderReceiver extends BroadcastReceiver {

    private final Logging logger = Logging.getLoggerForThisClass();
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        // The alarm's action string is the reminder's primary key in the database.
        final String reminderGuid = intent.getAction();
        logger.i("Received alarm: " + reminderGuid);

        Set<String> cards = new HashSet<>();

        try {
            // Fetch this reminder
            final GKReminder reminder = DatabaseHelper.getHelper(context).getReminderDao().queryForId(reminderGuid);
            if (reminder != null) {
                // Schedule next alarm
                AlarmUtility.scheduleNextAlarmForReminder(reminder, context, ReminderReceiver.class, null);
                logger.d("Scheduled next alarm for reminder: " + reminderGuid);

                List<GKAdherenceCard> gkAdherenceCards = DatabaseHelper.getHelper(context).getAdherenceCardDao().queryBuilder().where().eq("softDeleted", false).and().eq("reminder_guid", reminderGuid).query();
                cards.addAll(CollectionUtility.map(gkAdherenceCards, adherenceCard -> adherenceCard.guid));

                // If mids reminder, do mids check
                for (GKAdherenceCard card : gkAdherenceCards) {
                    // The first MIDS card found with no active plan ends processing, so no card is
                    // recorded as triggered and nothing is shown.
                    if (card.type.isMids() && !MidsManager.sharedInstance().getState().hasActivePlan()) {
                        logger.d(Logging.Tags.MIDS, "Got a MIDS reminders, but the state is inactive.");
                        return;
                    }
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (String cardGuid : cards) {
            MidsPrefs.addToTriggeredAlarms(context, cardGuid);
        }

        // The app handles the reminder in place when it is in the foreground; a system
        // notification is posted only when it is not.
        if (AppStateUtil.sharedInstance().isAppInForeground()) {
            AdherenceCardsUtility.checkReminders(context, null);
        } else {
            postNotification(context);
        }
    }

    public static void postNotification(Context context) {
        Intent i = new Intent(context, FtueActivity.class);
        i.setAction("garvelin_action_reminder");
        // NEW_TASK with CLEAR_TASK opens FtueActivity in a fresh task and removes any activities
        // already in it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With request code 0 and FLAG_CANCEL_CURRENT, each post replaces the previous pending
        // intent. FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notif = new NotificationCompat.Builder(context, "garvelin_notif_channel")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(context.getResources().getString(R.string.garvelin_reminder))
                .setContentText(context.getResources().getString(R.string.you_have_a_reminder))
                .setColor(Color.WHITE)
                .setAutoCancel(true)
                .build();

        NotificationUtil.post(context, notif);

    }
}
