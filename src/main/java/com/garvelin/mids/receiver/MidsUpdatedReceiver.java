/*
 * Reacts to MIDS broadcasts by refreshing treatment plan data, rescheduling the titration checkup
 * alarm, and showing or dismissing plan dialogs on the main activity. A plan update needs both
 * adherence cards first. If one is missing, a waiting flag is set in MidsPrefs, and the next
 * reminders-updated broadcast sees that flag and runs the full update again. Once patient
 * adjustments have been fetched, plan-related prefs are written and then checkAndShowDialogs picks
 * a dialog based on the plan's status. The dialog references are static, so every receiver
 * instance and every static caller of checkAndShowDialogs shares them.
 */
package com.garvelin.mids.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.library.utilities.AppStateUtil;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.OnboardingActivity;
import com.garvelin.mids.activity.SummaryActivity;
import com.garvelin.mids.core.MidsConfig;
import com.garvelin.mids.core.MidsDialogManager;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.core.MidsScheduleManager;
import com.garvelin.mids.core.MidsState;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.model.MidsAdherenceCards;
import com.garvelin.mids.ui.MidsCompletedDialog;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.Logging;

public class MidsUpdatedReceiver extends BroadcastReceiver {
    /**
     * Each static reference keeps its dialog until it is replaced or cleared, so a later broadcast
     * can still find and dismiss a dialog shown during an earlier one.
     */
    private static MidsCompletedDialog mMidsCompletedDialog;
    private static AlertDialog mMidsStartDialog;
    private static AlertDialog mMidsSuspendedDialog;
    private static AlertDialog mErrorDialog;
    private static final String START_PROGRAM_DIALOG_TAG = "startProgramDlgTag";
    private static final Logging logger = Logging.getLoggerForThisClass();

    @Override
    public void onReceive(final Context context, Intent intent) {
        final MidsManager manager = MidsManager.sharedInstance();
        String action = intent.getAction();

        logger.d(Logging.Tags.MIDS, "Received MIDS broadcast: " + action);

        // Any other action is logged and otherwise ignored.
        if (action.equals("garvelin_action_mids_updated")) {
            handleMidsUpdate(context, manager);
        } else if(action.equals("garvelin_action_mids_reminders_updated")){
            // The waiting flag means an earlier update was put off because cards were missing. It
            // is cleared before the retry so that the retry can set it again if the cards are
            // still missing. Without the flag, only the manager's state is refreshed.
            if(MidsPrefs.getWaitingForReminders(context)){
                MidsPrefs.putWaitingForReminders(context, false);
                handleMidsUpdate(context, manager);
            }else{
                manager.update();
            }
        }
    }

    private void handleMidsUpdate(final Context context, final MidsManager manager) {
        logger.d(Logging.Tags.MIDS, "handleMidsUpdate() called");
        MidsAdherenceCards midsAdherenceCards = manager.getAdherenceCards();
        // Without both cards the update stops here, and the flag makes the next reminders
        // broadcast try again.
        if(midsAdherenceCards.hasNullCards()){
            logger.d(Logging.Tags.MIDS, "Got treatment plan but has null cards, deferring MIDS startup.");
            MidsPrefs.putWaitingForReminders(context, true);
            return;
        }

        // Plan state, alarms and dialogs are handled only in this callback, after the patient
        // adjustments have been fetched.
        manager.fetchPatientAdjustments(() -> {
            manager.update();
            GKTreatmentPlan treatmentPlan = manager.getTreatmentPlan();
            if(treatmentPlan != null) {
                MidsPrefs.putLastPlanGuid(context, treatmentPlan.guid);
                // Each shown flag is reset for every plan not in its status, which lets a later
                // revision or suspension show its dialog again.
                if(treatmentPlan.status != GKTreatmentPlan.Status.REVISED) {
                    MidsPrefs.putShownRevisedDialog(context, false);
                }
                if(treatmentPlan.status != GKTreatmentPlan.Status.SUSPENDED) {
                    MidsPrefs.putShownSuspendedDialog(context, false);
                }
            }
            rescheduleAlarms(context, treatmentPlan);
            // While the suspended dialog is on screen, dialogs are not re-evaluated, so the
            // clean-up branch of checkAndShowDialogs cannot dismiss it.
            if (mMidsSuspendedDialog == null || !mMidsSuspendedDialog.isShowing()) {
                checkAndShowDialogs(treatmentPlan, false);
            }
        });
    }


    /**
     * Cancels the checkup alarm and clears the checkup-started flag when there is no plan, no
     * status or an inactive status. Otherwise it schedules the alarm.
     */
    private void rescheduleAlarms(Context context, GKTreatmentPlan plan) {

        boolean isMidsPlanNull = (plan == null);

        logger.d(Logging.Tags.MIDS, "Got reschedule alarms request, plan is null: " + isMidsPlanNull +
                ", status: " + (isMidsPlanNull ? "N/A" : plan.status));

        if (isMidsPlanNull || plan.status == null || !plan.status.isActive()) {
            MidsPrefs.putCheckupStarted(context, false);
            MidsScheduleManager.cancelTitrationCheckupAlarm(context, true);
        } else {
            MidsScheduleManager.scheduleTitrationCheckupAlarm(context, false);
        }
    }


    /**
     * Handles the plan's status by checking its branches in this order: completed or expired,
     * start, suspended, then clean-up. It returns early if there is no plan or no main activity,
     * or if a forced update is pending, and it refreshes the home screen before any branch.
     * checkStartDialog forces the start dialog for a PRESCRIBED plan even after the first-time
     * flag has been cleared.
     */
    public static void checkAndShowDialogs(final GKTreatmentPlan treatmentPlan,
                                           boolean checkStartDialog) {

        if (treatmentPlan == null) {
            return;
        }

        final Activity activity = ((Activity) MidsConfig.sharedInstance().getMainActivity());

        if (activity == null || GarvelinBaseActivity.hasForceUpdate()) {
            return;
        }

        MidsManager.sharedInstance().updateHomeScreen();

        // A PRESCRIBED plan reaches this branch only while the last plan's expiration is
        // unacknowledged; once it is acknowledged, the plan goes on to the start-dialog branch.
        if ((treatmentPlan.status.hasEnded() || treatmentPlan.status == GKTreatmentPlan.Status.PRESCRIBED)
                && !MidsManager.sharedInstance().getState().isLastPlanExpirationAcked(activity)) {

            if (!activity.isFinishing() && AppStateUtil.sharedInstance().isAppInForeground()) {
                AppCompatActivity compatActivity = (AppCompatActivity) activity;
                // Checking the fragment tag stops repeated broadcasts from stacking a second
                // completed dialog.
                if (compatActivity.getSupportFragmentManager().findFragmentByTag("midsCompleteDialogTag") == null) {
                    mMidsCompletedDialog = new MidsCompletedDialog();

                    Bundle arguments = new Bundle();
                    // The insulin name and dose from the last completed plan are passed to the
                    // dialog as arguments.
                    MidsState.CompletedPlanData completedPlanData = MidsManager
                            .sharedInstance().getState().getLastCompletedPlanEntry(activity).getKey();
                    arguments.putString("insulin", completedPlanData.getLastInsulinName());
                    arguments.putString("dose", completedPlanData.getLastSelectedDose());

                    mMidsCompletedDialog.setArguments(arguments);

                    // Both buttons first mark the plan EXPIRED on the server. The dialog is
                    // dismissed only if that succeeds; if it fails, the dialog is left open and a
                    // generic error dialog is shown.
                    mMidsCompletedDialog.setMidsCompletedListener(new MidsCompletedDialog.MidsCompletedDialogListener() {
                        @Override
                        public void onViewHistoryClicked() {
                            // Mark the plan as expired
                            MidsManager.sharedInstance().updateStatusAndSync(GKTreatmentPlan.Status.EXPIRED, new MidsManager.MidsServerCallListener() {
                                @Override
                                public void onSuccess() {
                                    // The static field is read when the button is clicked, so it
                                    // holds the most recently created completed dialog.
                                    getMidsCompletedDialog().dismiss();
                                    Intent mIntent = new Intent(activity, SummaryActivity.class);
                                    activity.startActivity(mIntent);
                                }

                                @Override
                                public void onError() {
                                    handleServerError(activity);
                                }
                            });
                        }

                        @Override
                        public void onCloseClicked() {
                            // mark plan as expired
                            MidsManager.sharedInstance().updateStatusAndSync(GKTreatmentPlan.Status.EXPIRED, new MidsManager.MidsServerCallListener() {
                                @Override
                                public void onSuccess() {
                                    getMidsCompletedDialog().dismiss();
                                    MidsManager.sharedInstance().updateHomeScreen();
                                }

                                @Override
                                public void onError() {
                                    handleServerError(activity);
                                }
                            });

                        }
                    });
                    mMidsCompletedDialog.showNow(compatActivity.getSupportFragmentManager(), "midsCompleteDialogTag");
                }
            }
        } else if (treatmentPlan.status == GKTreatmentPlan.Status.PRESCRIBED
                && (MidsPrefs.getFirstTimeStarted(activity) || checkStartDialog)
                && !activity.isFinishing() && AppStateUtil.sharedInstance().isAppInForeground()) {

            // A start dialog that is already showing is dismissed before a new one is built, so
            // two never stack. A failure while dismissing is ignored, and the reference is cleared
            // either way.
            if (mMidsStartDialog != null) {
                if(mMidsStartDialog.isShowing()) {
                    try {
                        mMidsStartDialog.dismiss();
                    }
                    catch (Exception e){
                        // Failures while dismissing are ignored
                    }
                    finally {
                        mMidsStartDialog = null;
                    }
                }
            }
            mMidsStartDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.start_mids_program)
                    .setMessage(R.string.mids_first_time_started)
                    .setPositiveButton(R.string.start_program, (dialog, which) -> {
                        // Both buttons clear the first-time flag, so the prompt comes back only
                        // when a caller passes checkStartDialog.
                        MidsPrefs.putFirstTimeStarted(activity, false);
                        Intent mIntent = new Intent(activity, OnboardingActivity.class);
                        activity.startActivity(mIntent);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        MidsPrefs.putFirstTimeStarted(activity, false);
                        MidsManager.sharedInstance().updateHomeScreen();
                    })
                    .create();

            mMidsStartDialog.setCanceledOnTouchOutside(false);
            mMidsStartDialog.show();
        }
        // Show the suspended dialog
        else if (treatmentPlan.status == GKTreatmentPlan.Status.SUSPENDED
                && ((treatmentPlan.statusChangedBy == GKTreatmentPlan.StatusChangedBy.PROFESSIONAL
                || treatmentPlan.statusChangedBy == GKTreatmentPlan.StatusChangedBy.PROFESSIONAL_ADMIN))) {

            // The flag is set before the dialog is built, and handleMidsUpdate clears it whenever
            // the plan is not SUSPENDED. The hypo checkup flag is cleared too.
            if (!activity.isFinishing() && !MidsPrefs.getShownSuspendedDialog(activity) &&
                    AppStateUtil.sharedInstance().isAppInForeground()) {
                MidsPrefs.putHypoCheckupStarted(activity, false);
                MidsPrefs.putShownSuspendedDialog(activity, true);


                mMidsSuspendedDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.mids)
                        .setMessage(R.string.your_provider_suspended_mids)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }

        }
        // Clean up other states/dialogues
        else {
            // Reached when none of the branch conditions above hold: for example, a PRESCRIBED
            // plan with the first-time flag cleared and checkStartDialog false, or a plan
            // suspended by someone who is not a professional. Any start or suspended dialog still
            // on screen is dismissed.
            if (mMidsStartDialog != null && mMidsStartDialog.isShowing()) {
                mMidsStartDialog.dismiss();
                mMidsStartDialog = null;
            }

            if (mMidsSuspendedDialog != null && mMidsSuspendedDialog.isShowing()) {
                mMidsSuspendedDialog.dismiss();
                mMidsSuspendedDialog = null;
            }
        }
    }

    static void handleServerError(Activity activity) {
        showErrorMessage(activity);
    }

    static MidsCompletedDialog getMidsCompletedDialog() {
        return mMidsCompletedDialog;
    }

    private static void showErrorMessage(final Activity activity) {
        // Only one error dialog is kept at a time: one that is showing is dismissed before the new
        // one is shown.
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }

        mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(activity).show();
    }
}
