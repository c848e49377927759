/*
 * Handles the titration checkup alarm while the treatment plan is active. It marks the checkup as
 * started and then looks at the latest resetting adjustment. It logs a checkup-available analytics
 * event at most once per adjustment date. On that first logging, if the app is in the foreground
 * and ready, it opens DoseCheckupFlowActivity and asks the main activity to refresh.
 */
package com.garvelin.mids.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.library.utilities.AppStateUtil;
import com.garvelin.mids.activity.DoseCheckupFlowActivity;
import com.garvelin.mids.activity.MidsMainActivity;
import com.garvelin.mids.core.MidsConfig;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;

public class TitrationCheckupReceiver extends BroadcastReceiver {

    private static final Logging logger = Logging.getLoggerForThisClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d(Logging.Tags.MIDS,"Received titration checkup alarm: " + intent.getAction());
        MidsManager midsManager = MidsManager.sharedInstance();
        GKTreatmentPlan treatmentPlan = midsManager.getTreatmentPlan();
        if (treatmentPlan != null && treatmentPlan.status.isActive()) {
            // The flag is set before any adjustment checks, so the notification receiver sees a
            // started checkup even when no event is logged below.
            MidsPrefs.putCheckupStarted(context, true);
            GKPatientAdjustment latest = midsManager.getState().getLatestResettingAdjustment(context);
            // The stored date works as a dedupe key. If the latest adjustment's local date equals
            // the stored one, nothing more happens, and that includes the activity launch. A null
            // adjustment also stops here.
            if (latest != null && !latest.getLocalDate().equals(MidsPrefs.getLastDoseAdjustmentEventLogDate(context))) {
                EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_CHECKUP_AVAILABLE, EventLoggingConstants.EventProperty.REASON, "titration_period");
                MidsPrefs.putLastDoseAdjustmentEventLogDate(context, latest.getLocalDate());
                // The screen is not launched under tests, after a failed reload, or while a forced
                // update is pending. In those cases the event is still recorded and its date
                // saved.
                if (AppStateUtil.sharedInstance().isAppInForeground()
                        && !MockUtil.isRunningTest()
                        && MidsManager.sharedInstance().isReloadSuccessful()
                        && !GarvelinBaseActivity.hasForceUpdate()) {
                    logger.d(Logging.Tags.MIDS,"Starting dose checkup activity from TitrationCheckupReceiver");
                    Intent goToDoseCheckup = new Intent(context, DoseCheckupFlowActivity.class);
                    // NEW_TASK is needed because the activity is started from a receiver context
                    // rather than from an activity.
                    goToDoseCheckup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(goToDoseCheckup);

                    MidsMainActivity mainActivity = MidsConfig.sharedInstance().getMainActivity();
                    // The main activity may not exist yet; in that case it is simply not notified.
                    if (mainActivity != null) {
                        mainActivity.midsUpdated();
                    }
                }
            }
        }
    }
}
