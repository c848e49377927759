/*
 * Posts a reminder notification to check the insulin dose when the titration checkup alarm fires.
 * It posts only when four conditions hold: a treatment plan exists, the plan is active, the app is
 * in the background, and either the regular or the hypo checkup flag is set in MidsPrefs. Tapping
 * the notification opens the activity class that MidsConfig supplies.
 */
package com.garvelin.mids.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.garvelin.library.utilities.AppStateUtil;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsConfig;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.Logging;
import com.garvelin.util.NotificationUtil;

public class TitrationCheckupNotificationReceiver extends BroadcastReceiver {

    private static final Logging logger = Logging.getLoggerForThisClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d(Logging.Tags.MIDS,"Received titration checkup show notification alarm: " + intent.getAction());
        GKTreatmentPlan treatmentPlan = MidsManager.sharedInstance().getTreatmentPlan();
        // The null check comes first so that status is never read on a missing plan. A foreground
        // app gets no notification here; TitrationCheckupReceiver opens the checkup screen
        // directly in that case, and it is also the code that sets the checkup-started flag read
        // on the next line.
        if (treatmentPlan != null && treatmentPlan.status.isActive() && !AppStateUtil.sharedInstance().isAppInForeground() &&
                (MidsPrefs.getCheckupStarted(context) || MidsPrefs.getHypoCheckupStarted(context))) {
            // Intent that opens the app when the notification is tapped
            Intent openApp = new Intent(context, MidsConfig.sharedInstance().getFtueActivityClass());
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent
            // and replaces it. Recent Android versions require a mutability flag such as
            // FLAG_IMMUTABLE.
            PendingIntent openAppIntent = PendingIntent.getActivity(
                    context,
                    0,
                    openApp,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // On Android 8 and later the notification shows only if a channel with this id exists.
            // Auto-cancel removes it once tapped.
            Notification notification =
                    new NotificationCompat.Builder(context, "garvelin_notif_channel")
                            .setContentIntent(openAppIntent)
                            .setSmallIcon(R.drawable.notif_icon)
                            .setContentTitle(context.getString(R.string.mids))
                            .setContentText(context.getString(R.string.lets_check_your_insulin_dose))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .build();

            NotificationUtil.post(context, notification);
        }
    }
}
