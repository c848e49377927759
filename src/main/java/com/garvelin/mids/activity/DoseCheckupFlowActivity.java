/*
 * Runs a multi-step dose checkup wizard by swapping fragments into one holder. Each screen reports
 * back through a listener field defined here. A normal run goes from the start screen through an
 * optional meter sync, fbg review and editing, and past-dose confirmation. It then moves to a
 * choose-dose or target-range step, an optional suggested new dose, and a daily routine or alert
 * screen. The hypo flow, chosen in initView from a stored preference, starts at a hypo alert
 * instead. One DoseCheckupUtil instance carries the readings, doses and scenario between steps,
 * and every analytics event carries the timestamp taken in onCreate.
 */
package com.garvelin.mids.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent;
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty;
import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.AlertManager;
import com.garvelin.mids.core.MidsConfig;
import com.garvelin.mids.core.MidsConstants;
import com.garvelin.mids.core.MidsDialogManager;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.core.MidsReminderManager;
import com.garvelin.mids.fragment.AlertFragment;
import com.garvelin.mids.fragment.ChooseDoseFragment;
import com.garvelin.mids.fragment.ConfirmDoseFragment;
import com.garvelin.mids.fragment.DailyRoutineFragment;
import com.garvelin.mids.fragment.DoseCheckupStartFragment;
import com.garvelin.mids.fragment.EditFbgFragment;
import com.garvelin.mids.fragment.HypoAlertFragment;
import com.garvelin.mids.fragment.NewDoseFragment;
import com.garvelin.mids.fragment.ReviewFbgFragment;
import com.garvelin.mids.fragment.SyncMeterFragment;
import com.garvelin.mids.fragment.TargetRangeFragment;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.model.DoseCheckupDoses;
import com.garvelin.mids.model.DoseCheckupDoses.Dose;
import com.garvelin.mids.util.DoseCheckupUtil;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging.Tags;
import com.garvelin.util.MockUtil;
import com.garvelin.util.NetworkUtil;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.garvelin.eventlogging.EventLoggingConstants.EventProperty.CLICKED_BUTTON;
import static com.garvelin.eventlogging.EventLoggingConstants.EventProperty.CLICKED_CONFIRM_DOSE;
import static com.garvelin.eventlogging.EventLoggingConstants.EventProperty.CLICKED_CONTINUE;
import static com.garvelin.eventlogging.EventLoggingConstants.EventProperty.CLICKED_SYNC;
import static com.garvelin.eventlogging.EventLoggingConstants.EventProperty.MIDS_START_TIMESTAMP;

public class DoseCheckupFlowActivity extends GarvelinBaseActivity {

    /**
     * Set in onCreate and used as the Context inside anonymous listeners, where this refers to the
     * listener rather than the activity.
     */
    private Activity mActivity;
    private ActionBar mActionBar;
    private GarvelinTextView mToolbarTitle;

    private DoseCheckupUtil mDoseCheckupUtil;
    private String mMidsTitle;
    /**
     * Decides in several branches whether confirmed doses follow the lowest-safe-dose hypo path;
     * initView sets it on every (re)start.
     */
    private boolean mIsHypoFlow = false;
    /**
     * ISO 8601 GMT time captured once in onCreate and attached to every analytics event, so all
     * events from one checkup share it; onNewIntent does not refresh it.
     */
    private String mMidsStartTimestamp;

    /**
     * Holds the one generic error dialog on screen; every error callback dismisses a showing one
     * before showing a new one, so repeated failures never stack dialogs.
     */
    private AlertDialog mErrorDialog;


    /**
     * Checks run in order: network first, then whether the meter synced today, and only then
     * whether enough fbgs exist. The continue event is logged whichever branch runs, including the
     * no-network dialog.
     */
    private DoseCheckupStartFragment.DoseCheckupStartListener mDoseCheckupStartListener = () -> {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showNoNetworkDialog();
        } else if (!mDoseCheckupUtil.hasSyncedToday()) {
            // Passing true makes the sync screen the new root, which goToFragment marks with a
            // close icon instead of a back arrow.
            goToFragment(getFragmentByTag("syncMeterFragment"), "syncMeterFragment", true);
        } else {
            // The false argument selects the normal flow (initView passes true for the hypo flow).
            // A null bundle means too few readings, and the dialog then offers no cancel.
            Bundle bundle = mDoseCheckupUtil.getFbgsBundle(false);
            if (bundle == null) {
                showNotEnoughFbgsDialog(false);
            } else {
                // initFbgReview has to run before getFragmentByTag builds the review screen,
                // because that screen is created from userSelectedReadings.
                mDoseCheckupUtil.initFbgReview(bundle);
                goToFragment(getFragmentByTag("reviewFbgFragment"), "reviewFbgFragment", false);
            }
        }

        logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_CHECK_INSULIN_DOSE_SCREEN, CLICKED_CONTINUE, Boolean.TRUE);

    };

    /**
     * Hands off to the configured sync activity and finishes this one, so the checkup starts again
     * from initView on the next launch.
     */
    private SyncMeterFragment.SyncMeterListener mSyncMeterListener = () -> {
        Intent i = new Intent(DoseCheckupFlowActivity.this, MidsConfig.sharedInstance().getSyncSplashActivityClass());
        startActivity(i);
        logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_SYNC_ATTEMPT_SCREEN, CLICKED_SYNC, Boolean.TRUE);
        closeActivity();
    };


    private ReviewFbgFragment.FbgClickedListener mFbgClickedListener = new ReviewFbgFragment.FbgClickedListener() {
        @Override
        public void onFbgClicked(String key) {
            // Passes the reading already chosen for this key, so the edit screen can show the
            // current choice. The edit screen is pushed on top, so back returns to the review.
            Fragment fragment = EditFbgFragment.create(mDoseCheckupUtil.allAvailableReadings, key, mDoseCheckupUtil.userSelectedReadings.get(key), mFbgSelectedListener);
            goToFragment(fragment, "editFbgFragment", false);
        }

        @Override
        public void onContinueClicked() {
            // Confirms a copy of the selected readings. A null bundle means the checkup can't go
            // on: with empty days the user stays to fix them; otherwise the checkup is deferred
            // the same way as the not-enough-fbgs dialog's OK button.
            Bundle bundle = mDoseCheckupUtil.confirmFbgs(new ArrayList<>(mDoseCheckupUtil.userSelectedReadings.values()), mIsHypoFlow);
            if (bundle == null) {
                //Do not allow user to proceed to next page if they have any empty days.
                if (mDoseCheckupUtil.getDoseCheckupFbgs().hasEmptyDays()) {
                    showNotEnoughFbgsDialog(true);
                } else {
                    mDoseCheckupUtil.deferTitrationCheckup();
                    // The true flag here and in showNotEnoughFbgsDialog marks the deferred case;
                    // the dose paths pass false.
                    goToFragment(DailyRoutineFragment.create(mDoseCheckupUtil.getCurrentDose(), true, mNextStepsListener), "dailyRoutineFragment", true);
                }
            } else {
                goToFragment(ConfirmDoseFragment.create(bundle, mConfirmDoseListener), "confirmDoseFragment", false);
            }
            logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_SELECT_FBG_SCREEN, CLICKED_CONTINUE, Boolean.TRUE);
        }
    };

    private EditFbgFragment.FbgSelectedListener mFbgSelectedListener = (key, selectedReading) -> {
        Log.d(Tags.MIDS.toString(), "Selected key : " + key);
        // Replaces the reading for that key, then pops the edit screen so the review screen shows
        // the updated map.
        mDoseCheckupUtil.userSelectedReadings.put(key, selectedReading);
        logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_SELECT_FBG_CONFIRMATION_POP_UP);
        popFromBackStack();
        // A null value marks a key with no reading yet. With three keys and one still null,
        // nothing is logged; once the last one is filled, the continue-activated event fires.
        if (!mDoseCheckupUtil.userSelectedReadings.containsValue(null)) {
            logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_SELECT_FBG_SCREEN_CONTINUE_ACTIVATED);
        }

    };

    private ConfirmDoseFragment.ConfirmDoseListener mConfirmDoseListener = new ConfirmDoseFragment.ConfirmDoseListener() {
        @Override
        public void onDosesConfirmed(ArrayList<DoseCheckupDoses.Dose> doses) {
            logger.e(doses.toString());

            // Doses are stored before the inconsistency check and the scenario are read. The
            // scenario is captured as final, so the dialog's button acts on the value from
            // confirmation time.
            mDoseCheckupUtil.confirmDoses(doses);
            boolean isDoseInconsisent = mDoseCheckupUtil.areDosesInconsisent();

            final int scenario = mDoseCheckupUtil.getScenario();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.mids);

            // Runs only when the user accepts the dialog. The negative buttons have a null
            // listener, which just dismisses the dialog and leaves the confirm screen up for
            // re-entry.
            DialogInterface.OnClickListener positiveListener = (dialogInterface, i) -> {
                switch (scenario) {
                    case MidsConstants.SCENARIO_SAFE_DOSE_ALL_TIME:
                        if (mIsHypoFlow) {
                            resumeWithHypoFlow(doses, scenario);
                        } else {
                            // In the normal flow the first entered dose is recorded as unchanged,
                            // the hypo flag is cleared, and target range becomes the new root.
                            mDoseCheckupUtil.sameDoseConfirmed(doses.get(0).getValueInt());
                            mDoseCheckupUtil.setHadHypoAlert(false);
                            goToFragment(TargetRangeFragment.create(mDoseCheckupUtil.getTargetRangeBundle(mActivity),
                                    mTargetRangeListener), "targetRangeFragment", true);
                        }

                        break;
                    // The hypo flow takes the lowest-safe-dose path. An fbg average between the
                    // hypo and target levels takes the lowest safest dose directly. Otherwise
                    // ChooseDose gets the text flag and only the first dose.
                    case MidsConstants.SCENARIO_SAFE_DOSE_ALL_TIME_NOT_CURRENT: {
                        if(mIsHypoFlow) {
                            resumeWithHypoFlow(doses, scenario);
                        } else if (mDoseCheckupUtil.isFbgAvgBelowTargetAboveHypo()) {
                            resumeWithAboveHypoBelowTargetRangeFlow(doses);
                        } else {
                            Bundle chooseDoseBundle = new Bundle();
                            chooseDoseBundle.putBoolean("text", true);
                            chooseDoseBundle.putBoolean("lowBg", mDoseCheckupUtil.isLowBgScenario());
                            chooseDoseBundle.putInt("dose", doses.get(0).getValueInt());
                            Fragment chooseDoseFragment = ChooseDoseFragment.create(chooseDoseBundle, mChooseDoseListener);
                            goToFragment(chooseDoseFragment, "chooseDoseFragment", true);
                        }

                        break;
                    }
                    // Both unsafe scenarios share this branch and differ only in the suspension
                    // type sent with the suspend-and-sync call.
                    case MidsConstants.SCENARIO_UNSAFE_ALL:
                    case MidsConstants.SCENARIO_UNSAFE_MORE_THAN_HALF: {
                        // Unsafe doses: suspend the program and show the suspension alert
                        mDoseCheckupUtil.setHadHypoAlert(mIsHypoFlow);
                        GKPatientAdjustment.SuspensionType suspensionType = scenario == MidsConstants.SCENARIO_UNSAFE_ALL
                                ? GKPatientAdjustment.SuspensionType.UNSAFE_ALL
                                : GKPatientAdjustment.SuspensionType.UNSAFE_MORE_THAN_HALF;
                        MidsManager.sharedInstance().suspendAndSync(suspensionType, new MidsManager.MidsServerCallListener() {
                            @Override
                            public void onSuccess() {
                                if (mIsHypoFlow) {
                                    // Clears the stored hypo marker only after the suspension
                                    // succeeds, so initView won't reopen the hypo flow next time.
                                    MidsPrefs.putHypoCheckupStarted(mActivity, false);
                                }
                                Bundle suspendedAlertBundle = AlertManager.getSuspendedAlertBundle(scenario, mIsHypoFlow);
                                // The alert becomes the root. onResume keeps it open even when the
                                // plan is no longer active, and closing it finishes the activity.
                                goToFragment(AlertFragment.create(suspendedAlertBundle, mAlertCloseListener), "alertFragment", true);
                            }

                            @Override
                            public void onError() {
                                if (mErrorDialog != null && mErrorDialog.isShowing()) {
                                    mErrorDialog.dismiss();
                                    mErrorDialog = null;
                                }
                                mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(mActivity).show();
                            }
                        });

                        break;
                    }
                    // Any other scenario value follows the same hypo and average checks.
                    // ChooseDose then receives the full dose list, the current dose and the
                    // scenario, which it hands back through onDoseSelected.
                    default: {
                        if (mIsHypoFlow) {
                            resumeWithHypoFlow(doses, scenario);
                        } else if (mDoseCheckupUtil.isFbgAvgBelowTargetAboveHypo()) {
                            resumeWithAboveHypoBelowTargetRangeFlow(doses);
                        } else {
                            Bundle chooseDoseBundle = new Bundle();
                            chooseDoseBundle.putSerializable("doseList", doses);
                            chooseDoseBundle.putInt("currentDose", mDoseCheckupUtil.getCurrentDose());
                            chooseDoseBundle.putInt("scenario", scenario);
                            chooseDoseBundle.putBoolean("lowBg", mDoseCheckupUtil.isLowBgScenario());
                            Fragment chooseDoseFragment = ChooseDoseFragment.create(chooseDoseBundle, mChooseDoseListener);
                            goToFragment(chooseDoseFragment, "chooseDoseFragment", true);
                        }

                        break;
                    }
                }

            };

            // An inconsistency takes priority over the scenario for the message. Otherwise the
            // safe-all-time scenario asks yes/no, and any other scenario shows the first dose's
            // integer value in the message.
            if (isDoseInconsisent) {
                dialogBuilder.setMessage(R.string.confirm_inconsistent_dose)
                        .setPositiveButton(R.string.confirm, positiveListener)
                        .setNegativeButton(R.string.re_enter_dose, null);
            } else {
                if (scenario == MidsConstants.SCENARIO_SAFE_DOSE_ALL_TIME) {
                    dialogBuilder.setMessage(R.string.are_your_sure_correct_dose)
                            .setPositiveButton(R.string.yes, positiveListener)
                            .setNegativeButton(R.string.no, null);

                } else {
                    String dialogMessageStr = String.format(DoseCheckupFlowActivity.this.getString(R.string.confirm_different_dose), doses.get(0).getValueInt());
                    dialogBuilder.setMessage(dialogMessageStr)
                            .setPositiveButton(R.string.confirm, positiveListener)
                            .setNegativeButton(R.string.re_enter_dose, null);
                }

            }
            dialogBuilder.show();

            // Logged when the dialog is shown, before the user has answered it.
            logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_CONFIRM_PAST_INSULIN_DOSES_SCREEN, CLICKED_CONFIRM_DOSE, Boolean.TRUE);

        }
    };

    private HypoAlertFragment.HypoAlertListener mHypoAlertListener = () -> {
        if (!NetworkUtil.isNetworkAvailable(DoseCheckupFlowActivity.this)) {
            showNoNetworkDialog();
        } else {
            // Only the lowest reading is confirmed, as a one-element list. This screen appears
            // only in initView's hypo branch, so mIsHypoFlow is true here.
            List<GKReading> readings = new ArrayList<>();
            readings.add(mDoseCheckupUtil.getLowestReading());
            Bundle bundle = mDoseCheckupUtil.confirmFbgs(readings, mIsHypoFlow);
            GKReminder gkReminder = MidsManager.sharedInstance().getAdherenceCards().getReminders().getInjectLaiReminder();

            // A hidden reminder is created only if the inject reminder exists and is disabled, the
            // program disabled it, and no hidden reminder is scheduled yet. The last check keeps a
            // second one from being added.
            if (gkReminder != null && !gkReminder.enabled && MidsPrefs.getInsulinReminderDisabledByProgram(this)
                    && !MidsReminderManager.isMidsHiddenReminderScheduled(this)) {
                MidsReminderManager.createHiddenReminder(this);
            }
            goToFragment(ConfirmDoseFragment.create(bundle, mConfirmDoseListener), "confirmDoseFragment", false);
        }
    };

    private ChooseDoseFragment.ChooseDoseListener mChooseDoseListener = new ChooseDoseFragment.ChooseDoseListener() {
        @Override
        public void onDoseSelected(int index, int scenario, boolean isLowBg) {
            logger.e(Tags.MIDS, "onDoseSelected " + index + " scenario: " + scenario + " isLowBG : " + isLowBg);
            // The false flag marks the normal path; resumeWithHypoFlow passes true for the same
            // call.
            mDoseCheckupUtil.selectDose(index, false);
            mDoseCheckupUtil.setHadHypoAlert(false);
            // For these two scenarios, a dose that differs from the current one is logged as an
            // adjustment, and the daily routine then shows the selected dose. With an unchanged
            // dose, or in any other scenario, the target range step follows.
            if (scenario == MidsConstants.SCENARIO_UNSAFE_LESS_THAN_HALF || scenario == MidsConstants.SCENARIO_INCONSISTENT_BUT_SAFE) {
                if (mDoseCheckupUtil.getUserEnteredDifferentDose()) {
                    mDoseCheckupUtil.logDoseAdjustment(mActivity, mDoseCheckupUtil.getCurrentDose(), mDoseCheckupUtil.getUserSelectedDose(), false, new DoseCheckupUtil.LogAdjustmentListener() {
                        @Override
                        public void onLogAdjustmentSuccess() {
                            goToFragment(DailyRoutineFragment.create(mDoseCheckupUtil.getUserSelectedDose(), false, mNextStepsListener), "dailyRoutineFragment", true);
                        }

                        @Override
                        public void onLogAdjustmentError() {
                            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                                mErrorDialog.dismiss();
                                mErrorDialog = null;
                            }
                            mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(mActivity).show();
                        }
                    });
                } else {
                    goToFragment(TargetRangeFragment.create(mDoseCheckupUtil.getTargetRangeBundle(mActivity),
                            mTargetRangeListener), "targetRangeFragment", true);
                }
            } else {
                goToFragment(TargetRangeFragment.create(mDoseCheckupUtil.getTargetRangeBundle(mActivity),
                        mTargetRangeListener), "targetRangeFragment", true);
            }
        }

        @Override
        public void onDifferentDoseConfirmed(int index) {
            logger.e(Tags.MIDS, "onDifferentDoseConfirmed " + index);
            // Records the user's different dose, then continues to the target range step, where
            // the adjustment is worked out.
            mDoseCheckupUtil.differentDoseConfirmed(index);
            mDoseCheckupUtil.setHadHypoAlert(false);
            goToFragment(TargetRangeFragment.create(mDoseCheckupUtil.getTargetRangeBundle(mActivity), mTargetRangeListener), "targetRangeFragment", true);
        }
    };

    private void resumeWithAboveHypoBelowTargetRangeFlow(List<Dose> doses) {
        // Picks the lowest safest entered dose and records it as a different dose, skipping
        // ChooseDose entirely.
        mDoseCheckupUtil.differentDoseConfirmed(mDoseCheckupUtil.getLowestSafestDose(doses).getValueInt());
        mDoseCheckupUtil.setHadHypoAlert(false);
        goToFragment(TargetRangeFragment.create(mDoseCheckupUtil.getTargetRangeBundle(mActivity), mTargetRangeListener), "targetRangeFragment", true);
    }

    /**
     * Uses the same decision tree as mTargetRangeListener, but skips the target range screen after
     * picking the lowest safe dose with the hypo flag set. A zero new dose suspends the program. A
     * zero adjustment logs the unchanged dose. A non-null max-exceeded bundle suspends. Anything
     * else suggests the new dose.
     */
    private void resumeWithHypoFlow(List<Dose> doses, int scenario) {
        Dose lowestSafeDose = mDoseCheckupUtil.getLowestSafestDose(doses);
        mDoseCheckupUtil.selectDose(lowestSafeDose.getValueInt(), true);
        mDoseCheckupUtil.setHadHypoAlert(true);
        logger.e("Hypo flow : lowest dose : " + Integer.toString(lowestSafeDose.getValueInt()));

        final DoseCheckupUtil.DoseAdjustmentParams doseAdjustmentParams = mDoseCheckupUtil.getDoseAdjustmentParams();
        final int newDose = doseAdjustmentParams.newDose;

        if (newDose == 0) {
            resumeWhenZeroDoseRecommended(doseAdjustmentParams);
        } else {
            if (doseAdjustmentParams.adjustment == 0) {
                int currentDose = doseAdjustmentParams.currentDose;
                // Current dose is passed as both old and new; the true flag separates this
                // no-change log from a confirmed change.
                mDoseCheckupUtil.logDoseAdjustment(mActivity, currentDose, currentDose, true, new DoseCheckupUtil.LogAdjustmentListener() {
                    @Override
                    public void onLogAdjustmentSuccess() {
                        goToFragment(DailyRoutineFragment.create(mDoseCheckupUtil.getCurrentDose(), false, mNextStepsListener), "dailyRoutineFragment", true);
                    }

                    @Override
                    public void onLogAdjustmentError() {
                        if (mErrorDialog != null && mErrorDialog.isShowing()) {
                            mErrorDialog.dismiss();
                            mErrorDialog = null;
                        }
                        mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(mActivity).show();
                    }
                });
            } else {
                Bundle maxDoseExceededBundle = AlertManager.getMaxDoseExceededBundle(newDose);
                if (maxDoseExceededBundle != null) {
                    resumeWhenMaxDoseIsExceeded(maxDoseExceededBundle, doseAdjustmentParams);
                } else {
                    Bundle suggestNewDoseBundle = new Bundle();
                    suggestNewDoseBundle.putInt("currentDose", doseAdjustmentParams.currentDose);
                    suggestNewDoseBundle.putInt("newDose", doseAdjustmentParams.newDose);
                    // Only positive adjustments need an explicit sign, because a negative int
                    // already prints with its minus: 2 gives "+2", -4 gives "-4". A zero never
                    // reaches here.
                    String prefix = doseAdjustmentParams.adjustment > 0 ? "+" : "";
                    suggestNewDoseBundle.putString("adjustment", prefix + doseAdjustmentParams.adjustment);
                    Fragment newDoseFragment = NewDoseFragment.create(suggestNewDoseBundle, mNewDoseListener);
                    // Pushed on top of the stack rather than made root, so the user can go back
                    // from the suggestion.
                    goToFragment(newDoseFragment, "newDoseFragment", false);
                }
            }
        }
    }

    private NewDoseFragment.NewDoseListener mNewDoseListener = new NewDoseFragment.NewDoseListener() {
        @Override
        public void onDoseConfirmed(final int currentDose, final int newDose) {
            // Logs the change from current to new and shows the daily routine with the new dose.
            // Navigation and the analytics event happen only after the log succeeds.
            mDoseCheckupUtil.logDoseAdjustment(mActivity, currentDose, newDose, false, new DoseCheckupUtil.LogAdjustmentListener() {
                @Override
                public void onLogAdjustmentSuccess() {
                    goToFragment(DailyRoutineFragment.create(newDose, false, mNextStepsListener), "dailyRoutineFragment", true);
                    logConfirmRecommendedDoseEvent("confirm_new_dose");
                }

                @Override
                public void onLogAdjustmentError() {
                    if (mErrorDialog != null && mErrorDialog.isShowing()) {
                        mErrorDialog.dismiss();
                        mErrorDialog = null;
                    }
                    mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(mActivity).show();
                }
            });
        }

        @Override
        public void onDoseRejected(int currentDose, int newDose) {
            // A rejection logs only the refused new dose, and the daily routine keeps the current
            // dose.
            mDoseCheckupUtil.logDoseRejection(mActivity, newDose, new DoseCheckupUtil.LogAdjustmentListener() {
                @Override
                public void onLogAdjustmentSuccess() {
                    goToFragment(DailyRoutineFragment.create(currentDose, false, mNextStepsListener), "dailyRoutineFragment", true);
                    logConfirmRecommendedDoseEvent("reject_new_dose");
                }

                @Override
                public void onLogAdjustmentError() {
                    if (mErrorDialog != null && mErrorDialog.isShowing()) {
                        mErrorDialog.dismiss();
                        mErrorDialog = null;
                    }
                    mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(mActivity).show();
                }
            });
        }


        private void logConfirmRecommendedDoseEvent(String clickedButton) {
            logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_CONFIRM_RECOMMENDED_DOSE_SCREEN,
                    CLICKED_BUTTON, clickedButton);

        }
    };

    private TargetRangeFragment.TargetRangleListener mTargetRangeListener = () -> {
        // Reads the adjustment computed from the doses and readings recorded by earlier steps; the
        // hypo flow runs the same tree in resumeWithHypoFlow.
        DoseCheckupUtil.DoseAdjustmentParams doseAdjustmentParams = mDoseCheckupUtil.getDoseAdjustmentParams();
        int newDose = doseAdjustmentParams.newDose;

        if (newDose == 0) {
            resumeWhenZeroDoseRecommended(doseAdjustmentParams);
        } else {

            if (doseAdjustmentParams.adjustment == 0) {
                int currentDose = doseAdjustmentParams.currentDose;
                mDoseCheckupUtil.logDoseAdjustment(mActivity, currentDose, currentDose, true, new DoseCheckupUtil.LogAdjustmentListener() {
                    @Override
                    public void onLogAdjustmentSuccess() {
                        goToFragment(DailyRoutineFragment.create(mDoseCheckupUtil.getCurrentDose(), false, mNextStepsListener), "dailyRoutineFragment", true);
                    }

                    @Override
                    public void onLogAdjustmentError() {
                        if (mErrorDialog != null && mErrorDialog.isShowing()) {
                            mErrorDialog.dismiss();
                            mErrorDialog = null;
                        }
                        mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(mActivity).show();
                    }
                });
            } else {
                // A non-null bundle selects the max-dose-exceeded suspension path instead of
                // suggesting the dose.
                Bundle maxDoseExceededBundle = AlertManager.getMaxDoseExceededBundle(newDose);
                if (maxDoseExceededBundle != null) {
                    resumeWhenMaxDoseIsExceeded(maxDoseExceededBundle, doseAdjustmentParams);
                } else {
                    // Normal case
                    Bundle suggestNewDoseBundle = new Bundle();
                    suggestNewDoseBundle.putInt("currentDose", doseAdjustmentParams.currentDose);
                    suggestNewDoseBundle.putInt("newDose", doseAdjustmentParams.newDose);
                    String prefix = doseAdjustmentParams.adjustment > 0 ? "+" : "";
                    suggestNewDoseBundle.putString("adjustment", prefix + doseAdjustmentParams.adjustment);
                    Fragment newDoseFragment = NewDoseFragment.create(suggestNewDoseBundle, mNewDoseListener);
                    goToFragment(newDoseFragment, "newDoseFragment", false);
                }

            }
        }
    };

    private DailyRoutineFragment.NextStepsListener mNextStepsListener = new DailyRoutineFragment.NextStepsListener() {
        @Override
        public void onOkClicked() {
            // Posted 500 ms later, possibly after this activity has finished. The main activity is
            // therefore fetched from config, and its refresh is skipped while tests run.
            new Handler().postDelayed(() -> {
                MidsMainActivity midsMainActivity = MidsConfig.sharedInstance().getMainActivity();
                if (midsMainActivity != null) {
                    if (!MockUtil.isRunningTest()) {
                        midsMainActivity.midsUpdated();
                    }
                }
                // The hidden reminder is updated only when the reminder time has already passed.
                if (MidsReminderManager.isPastInsulinReminderTime(mActivity)) {
                    MidsReminderManager.updateHiddenReminder(mActivity);
                }
            }, 500);
            // A non-null max-dose-reached bundle shows that alert as root before closing;
            // otherwise the activity finishes straight away.
            Bundle maxDoseReachedBundle = AlertManager.getMaxDoseReachedBundle();
            if (maxDoseReachedBundle != null) {
                goToFragment(AlertFragment.create(maxDoseReachedBundle, mAlertCloseListener), "alertFragment", true);
            } else {
                closeActivity();
            }
        }
    };

    private AlertFragment.AlertFragmentListener mAlertCloseListener = () -> closeActivity();


    private void resumeWhenMaxDoseIsExceeded(final Bundle maxDoseExceededBundle, DoseCheckupUtil.DoseAdjustmentParams doseAdjustmentParams) {
        // Passes the plan's maximum single dose as the limit with the MAX_DOSE_EXCEEDED suspension
        // type. The alert appears only after the log-and-suspend call succeeds.
        int maxSingleDose = MidsManager.sharedInstance().getTreatmentPlan().safetyInstructions.maximumSingleDose;
        mDoseCheckupUtil.logDoseAdjustmentAndSuspend(mActivity, doseAdjustmentParams.currentDose,
                doseAdjustmentParams.newDose, maxSingleDose, GKPatientAdjustment.SuspensionType.MAX_DOSE_EXCEEDED, new DoseCheckupUtil.LogAdjustmentListener() {
                    @Override
                    public void onLogAdjustmentSuccess() {
                        goToFragment(AlertFragment.create(maxDoseExceededBundle, mAlertCloseListener), "alertFragment", true);
                    }

                    @Override
                    public void onLogAdjustmentError() {
                        if (mErrorDialog != null && mErrorDialog.isShowing()) {
                            mErrorDialog.dismiss();
                            mErrorDialog = null;
                        }
                        mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(mActivity).show();
                    }
                });
    }

    private void resumeWhenZeroDoseRecommended(DoseCheckupUtil.DoseAdjustmentParams doseAdjustmentParams) {
        // The new dose, which is zero on this path, is passed both as the new dose and as the
        // limit argument.
        mDoseCheckupUtil.logDoseAdjustmentAndSuspend(mActivity, doseAdjustmentParams.currentDose, doseAdjustmentParams.newDose, doseAdjustmentParams.newDose, GKPatientAdjustment.SuspensionType.RECOMMENDED_ZERO_DOSE, new DoseCheckupUtil.LogAdjustmentListener() {
            @Override
            public void onLogAdjustmentSuccess() {
                Bundle suspendedAlertBundle = AlertManager.getRecommendedZeroSuspensionBundle();
                goToFragment(AlertFragment.create(suspendedAlertBundle, mAlertCloseListener), "alertFragment", true);
            }

            @Override
            public void onLogAdjustmentError() {
                if (mErrorDialog != null && mErrorDialog.isShowing()) {
                    mErrorDialog.dismiss();
                    mErrorDialog = null;
                }
                mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(mActivity).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mids_dose_checkup_flow);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // The action bar title is blanked so that only the custom toolbar text view shows a title.
        mActionBar.setTitle(R.string.empty);
        mToolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.mids);

        mActivity = this;
        mMidsTitle = getString(R.string.mids);
        mMidsStartTimestamp = DateUtil.formatDateAsISO8601GmtString(new Date());
        // Also stored in the launch intent's extras under mids_start_timestamp.
        getIntent().putExtra("mids_start_timestamp", mMidsStartTimestamp);

        initView();
    }

    /**
     * A String overload, so String titles go to the custom toolbar view rather than the action bar
     * title.
     */
    public void setTitle(String title) {
        mToolbarTitle.setText(title);
    }

    @Override
    protected void onDestroy() {
        // Dropped on destroy; initView builds a new instance on every start.
        mDoseCheckupUtil = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch into an existing instance restarts the checkup from the first screen, with a
        // fresh util and an emptied back stack.
        initView();
    }

    private void initView() {
        // A new util and an empty stack mean no readings or doses carry over from an earlier run.
        mDoseCheckupUtil = new DoseCheckupUtil(this);
        clearBackStack();
        if (MidsPrefs.getHypoCheckupStarted(this)) {
            // This is set back to false when initView takes the normal start branch.
            mIsHypoFlow = true;
            // The true argument requests the hypo flow's fbgs. A null bundle or a missing lowest
            // reading clears the stored marker and finishes, so the next launch takes the normal
            // branch.
            Bundle bundle = mDoseCheckupUtil.getFbgsBundle(true);
            if (bundle != null) {
                mDoseCheckupUtil.initFbgReview(bundle);
                if (mDoseCheckupUtil.getLowestReading() != null) {
                    goToFragment(HypoAlertFragment.create(mDoseCheckupUtil.getLowestReading(), mHypoAlertListener), "hypoAlertFragment", false);
                } else {
                    // Something went very wrong, let's finish this out
                    MidsPrefs.putHypoCheckupStarted(this, false);
                    closeActivity();
                }
            } else {
                // Something went very wrong, let's finish this out
                MidsPrefs.putHypoCheckupStarted(this, false);
                closeActivity();
            }

        } else {
            mIsHypoFlow = false;
            goToFragment(DoseCheckupStartFragment.create(mDoseCheckupStartListener), "doseCheckupStartFragment", false);
        }
    }

    //region UI
    private void goToFragment(Fragment fragment, String fragmentTag, boolean addToBackStack) {
        // addToBackStack true means "make this the root": the stack is cleared first, and only a
        // sync-meter root keeps an up button, shown as a close icon. false pushes on top with a
        // back arrow. In both cases the transaction goes on the back stack, so onBackPressed can
        // treat a count of 1 as the root page.
        setTitle(mMidsTitle);
        if (addToBackStack) {
            clearBackStack();
            if (fragment instanceof SyncMeterFragment) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                setHomeIndicatorForFirstPage();
            } else {
                mActionBar.setDisplayHomeAsUpEnabled(false);
            }
        } else {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            setLeftArrowAsBackButton();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_holder, fragment, fragmentTag);
        // Root screens are added to the back stack too; the entry count then matches the number of
        // screens shown.
        transaction.addToBackStack(null);
        transaction.commit();
        mActionBar.setHomeButtonEnabled(true);
    }

    private Fragment getFragmentByTag(String tag) {
        // Only these three tags build a fragment; any other tag returns null.
        Fragment fragment = null;
        switch (tag) {
            case "syncMeterFragment":
                fragment = SyncMeterFragment.create(mSyncMeterListener);
                break;
            case "reviewFbgFragment":
                fragment = ReviewFbgFragment.create(mDoseCheckupUtil.userSelectedReadings, mFbgClickedListener);
                break;
            case "doseCheckupStartFragment":
                fragment = DoseCheckupStartFragment.create(mDoseCheckupStartListener);
        }
        return fragment;
    }
//endregion

    //region Popups

    private void showNoNetworkDialog() {
        // Not cancelable; OK just dismisses, leaving the user on the current screen to retry once
        // online.
        new AlertDialog.Builder(this)
                .setTitle(R.string.mids)
                .setMessage(R.string.mids_network_connection)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                })
                .setCancelable(false)
                .show();
    }

    /**
     * OK defers the checkup and shows the daily routine as root. Cancel is offered only from fbg
     * review (true), where the user can still fix readings; from the start screen there is no
     * alternative.
     */
    private void showNotEnoughFbgsDialog(boolean showCancelEnabled) {

        AlertDialog.Builder notEnoughFbgsBuilder = new AlertDialog.Builder(DoseCheckupFlowActivity.this)
                .setTitle(R.string.mids)
                .setMessage(R.string.not_enough_fbgs)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Deferral is recorded before the daily routine is shown with the deferred
                    // flag.
                    mDoseCheckupUtil.deferTitrationCheckup();
                    goToFragment(DailyRoutineFragment.create(mDoseCheckupUtil.getCurrentDose(), true, mNextStepsListener), "dailyRoutineFragment", true);
                    logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_NOT_ENOUGH_READINGS_POP_UP, CLICKED_CONTINUE, Boolean.TRUE);
                })
                .setCancelable(false);

        if (showCancelEnabled) {
            // Cancel logs the same event with FALSE and leaves the user on the review screen.
            notEnoughFbgsBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> logMidsEventWithStartTimeStamp(AnalyticsEvent.MIDS_NOT_ENOUGH_READINGS_POP_UP, CLICKED_CONTINUE, Boolean.FALSE));
        }
        notEnoughFbgsBuilder.show();
    }


    //endregion

    //region onClick

    @Override
    public void appCameToForeground() {
        // Returning to the foreground reloads data through the main activity's context and
        // abandons this checkup. If there is no main activity, the checkup stays open.
        MidsMainActivity mainActivity = MidsConfig.sharedInstance().getMainActivity();
        if (mainActivity != null) {
            MidsManager.sharedInstance().reloadMids((Context) mainActivity, true);
            closeActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up button goes through onBackPressed, so it follows the same root-page and reminder
        // rules as the system back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Leave when the treatment plan is no longer active, unless an alert is being shown.
        if (!MidsManager.sharedInstance().getTreatmentPlan().status.isActive() &&
                getSupportFragmentManager().findFragmentByTag("alertFragment") == null) {
            closeActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Logged for every back press, whichever branch runs afterwards.
        logBackPressedEvent();
        // On the root page only the start, hypo alert and sync roots can be left with back; other
        // roots such as the daily routine or an alert ignore it.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            if (getSupportFragmentManager().findFragmentByTag("doseCheckupStartFragment") != null ||
                    getSupportFragmentManager().findFragmentByTag("hypoAlertFragment") != null ||
                    getSupportFragmentManager().findFragmentByTag("syncMeterFragment") != null) {
                // Past the reminder time, on the start or hypo roots, the user is urged to finish.
                // In the normal flow, completing reruns the start listener directly; in the hypo
                // flow that button only dismisses the dialog.
                if (MidsReminderManager.isPastInsulinReminderTime(this) &&
                        (getSupportFragmentManager().findFragmentByTag("doseCheckupStartFragment") != null ||
                                getSupportFragmentManager().findFragmentByTag("hypoAlertFragment") != null)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.mids)
                            .setMessage(R.string.mids_reminder_alert)
                            .setPositiveButton(R.string.complete_dose_checkup, (dialog, which) -> {
                                if (!mIsHypoFlow) {
                                    mDoseCheckupStartListener.onDoseCheckupStart();
                                }
                            })
                            .setNegativeButton(R.string.cancel, (dialog, which) -> closeActivity()).show();
                } else {
                    closeActivity();
                }
            }
        } else {
            popFromBackStack();
        }
    }

    private void closeActivity() {
        finish();
    }

    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Pops to the first entry inclusively, which empties the whole stack. Fragment back
            // stack pops are queued, so this runs before the commit that goToFragment queues after
            // it.
            int firstFragmentId = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(firstFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void popFromBackStack() {
        getSupportFragmentManager().popBackStack();
        // Picks the up icon for what remains: a back arrow when more pages are left, the close
        // icon on the start, hypo or sync roots, and no up button on other roots.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            setLeftArrowAsBackButton();
        } else {
            if (getSupportFragmentManager().findFragmentByTag("doseCheckupStartFragment") != null ||
                    getSupportFragmentManager().findFragmentByTag("hypoAlertFragment") != null ||
                    getSupportFragmentManager().findFragmentByTag("syncMeterFragment") != null) {
                setHomeIndicatorForFirstPage();
            } else {
                mActionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        setTitle(mMidsTitle);
    }

    public void setLeftArrowAsBackButton() {
        // Back-arrow icon used for pushed (non-root) pages.
        Drawable upArrow = ContextCompat.getDrawable(DoseCheckupFlowActivity.this, R.drawable.left_arrow_white);
        mActionBar.setHomeAsUpIndicator(upArrow);
    }

    public void setHomeIndicatorForFirstPage() {
        // Close icon used on root pages the user may leave.
        Drawable upArrow = ContextCompat.getDrawable(DoseCheckupFlowActivity.this, R.drawable.nav_close_x);
        mActionBar.setHomeAsUpIndicator(upArrow);
    }
    //endregion

    //region private Helper functions

    private void logMidsEventWithStartTimeStamp(AnalyticsEvent event) {
        // Single-property variant: sends only the start timestamp.
        EventLogging.logEvent(event, MIDS_START_TIMESTAMP, mMidsStartTimestamp);
    }

    private void logMidsEventWithStartTimeStamp(AnalyticsEvent event, EventProperty eventProperty, Object value) {
        // Sends the given property and value together with the shared start timestamp.
        Properties midsProperties = new Properties();
        midsProperties.put(eventProperty.toString(), value);
        midsProperties.put(MIDS_START_TIMESTAMP.toString(), mMidsStartTimestamp);
        EventLogging.logEvent(event, midsProperties);
    }

    private final void logBackPressedEvent() {

        // Uses the fragment currently in the holder; if the holder is empty, nothing is logged.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (currentFragment == null) {
            return;
        }

        AnalyticsEvent event;
        EventProperty eventProperty;

        // Only these four screens are tracked. Each logs its usual click property with FALSE to
        // record leaving by back; any other screen returns without logging.
        if (currentFragment instanceof DoseCheckupStartFragment) {
            event = AnalyticsEvent.MIDS_CHECK_INSULIN_DOSE_SCREEN;
            eventProperty = CLICKED_CONTINUE;
        } else if (currentFragment instanceof ReviewFbgFragment) {
            event = AnalyticsEvent.MIDS_SELECT_FBG_SCREEN;
            eventProperty = CLICKED_CONTINUE;
        } else if (currentFragment instanceof SyncMeterFragment) {
            event = AnalyticsEvent.MIDS_SYNC_ATTEMPT_SCREEN;
            eventProperty = CLICKED_SYNC;
        } else if (currentFragment instanceof ConfirmDoseFragment) {
            event = AnalyticsEvent.MIDS_CONFIRM_PAST_INSULIN_DOSES_SCREEN;
            eventProperty = CLICKED_CONFIRM_DOSE;
        } else {
            return;
        }

        logMidsEventWithStartTimeStamp(event, eventProperty, Boolean.FALSE);

    }

    //endregion

}
