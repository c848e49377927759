/*
 * Turns stored patient adjustments into rows for a history list, maps patient-action and
 * suspension-type codes to localized strings, and drives plan status changes.
 * getHistoryForProvidedAdjustments reads display preferences through the context given at
 * construction, puts a blank row first and then one converted row per adjustment. updateStatus
 * asks the user to confirm a patient suspend or resume before anything changes. It then hands the
 * status to MidsManager to update and sync, and on success tells the listener and then the main
 * activity, or on failure calls the listener's error callback. Dates are printed through a
 * per-thread formatter.
 */
package com.garvelin.mids.util;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.util.ExtensionsKt;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsConfig;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.util.ConversionUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.preferences.AppPreferences;

public class HistoryUtil {
    /**
     * Supplies string resources and the preferences used for unit conversion; the confirmation
     * dialog is built on the Activity passed to updateStatus instead.
     */
    private Context mContext;

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance rather than
     * sharing one. The "M/d" pattern prints month and day only, with no padding and no year, e.g.
     * month 3 day 5 gives "3/5". The GMT zone means the device time zone has no effect on which
     * day is printed.
     */
    private static final ThreadLocal<DateFormat> HISTORY_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat format = new SimpleDateFormat("M/d", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    /**
     * One display row; only the fields that fit its action are set, and the rest keep Java
     * defaults (null or 0).
     */
    public static class MidsHistoryEntry {
        public String patientAction;

        public String date;

        /**
         * Taken from the first suspension reason only, and null when the adjustment has no reasons
         * array.
         */
        public GKPatientAdjustment.SuspensionType suspensionType;
        public int newDose;
        public String alertDetails;

        /**
         * The average fasting value already converted to the unit the user's preferences select.
         */
        public double average;
        /**
         * Signed dose change, the selected dose minus the previous one, or 0 when there was no
         * previous dose.
         */
        public int adjustment;
    }

    public HistoryUtil(Context context) {
        mContext = context;
    }

    /**
     * Builds one entry per adjustment, in input order; the preferences only decide the unit of the
     * average.
     */
    private List<MidsHistoryEntry> getHistoryEntriesFromAdjustments(List<GKPatientAdjustment> adjustments,
                                                                    GKPreferences preferences) {
        List<MidsHistoryEntry> midsHistoryEntries = new ArrayList<>();
        for (GKPatientAdjustment adjustment : adjustments) {
            MidsHistoryEntry midsHistoryEntry = new MidsHistoryEntry();

            midsHistoryEntry.patientAction = adjustment.patientAction.jsonValue;
            midsHistoryEntry.date = HISTORY_FORMAT.get().format(adjustment.getLocalDate());

            // Any later suspension reasons are not carried into the entry.
            midsHistoryEntry.suspensionType = adjustment.suspensionReasons != null ? adjustment.suspensionReasons[0].suspensionType : null;

            // ALERT copies only the alert text, CONFIRM and REJECT fill the dose fields, and any
            // other action keeps just the action, date and suspension type.
            switch (adjustment.patientAction) {
                case ALERT:
                    midsHistoryEntry.alertDetails = adjustment.alertDetails;
                    break;
                case CONFIRM:
                case REJECT:
                    midsHistoryEntry.newDose = adjustment.selectedDose;
                    // A previous dose of 0 is read as "no earlier dose", so the change stays 0
                    // instead of equalling the whole new dose; e.g. previous 10 and selected 12
                    // gives +2, while previous 0 and selected 12 gives 0.
                    int adjustmentDirection = 0;
                    if (adjustment.previousDose != 0) {
                        adjustmentDirection = adjustment.selectedDose - adjustment.previousDose;
                    }
                    midsHistoryEntry.adjustment = adjustmentDirection;
                    // The float average is cut to an int before conversion, so 123.7 becomes 123;
                    // the result is then converted for the user's preferences.
                    midsHistoryEntry.average = ExtensionsKt.internalForPrefs(ConversionUtil.INSTANCE, (int) adjustment.averageFbg.floatValue(), preferences);
                    break;
            }

            midsHistoryEntries.add(midsHistoryEntry);
        }
        return midsHistoryEntries;
    }

    /**
     * Maps an action's JSON value to its display text. The resource id starts at 0 and only the
     * listed cases replace it, so callers should pass only those actions.
     */
    public static String getTextForPatientAction(Context context, String jsonValue) {
        int stringResource = 0;
        switch (GKPatientAdjustment.PatientAction.fromJsonValue(jsonValue)) {
            case PRESCRIBED:
                stringResource = R.string.mids_prescribed;
                break;

            case START:
                stringResource = R.string.mids_started;
                break;

            // START and STARTED share one text, as do START_REVISION and STARTED_REVISION.
            case STARTED:
                stringResource = R.string.mids_started;
                break;

            case START_REVISION:
                stringResource = R.string.mids_revision_accepted;
                break;

            case STARTED_REVISION:
                stringResource = R.string.mids_revision_accepted;
                break;

            // RESUME/RESUMED, SUSPEND/SUSPENDED and STOP/STOPPED also share one text per pair.
            case RESUME:
                stringResource = R.string.mids_resumed;
                break;

            case RESUMED:
                stringResource = R.string.mids_resumed;
                break;

            case REVISED:
                stringResource = R.string.mids_revised_by_provider;
                break;

            case SUSPEND:
                stringResource = R.string.mids_suspended_by_provider;
                break;

            case SUSPENDED:
                stringResource = R.string.mids_suspended_by_provider;
                break;

            case SUSPEND_BY_PROGRAM:
                stringResource = R.string.mids_suspended_by_program;
                break;

            case SUSPEND_BY_PATIENT:
                stringResource = R.string.mids_suspended_by_patient;
                break;

            case EXPIRED:
                stringResource = R.string.mids_expired;
                break;

            case EXPIRED_AND_PROVIDER_ACKED:
                stringResource = R.string.mids_expired_and_provider_acked;
                break;

            case ENDED_BY_PROVIDER:
                stringResource = R.string.mids_ended_by_provider;
                break;

            // Acknowledging the end of a plan is shown with the same text as an expiry the patient
            // acknowledged.
            case ACK_ENDING:
                stringResource = R.string.mids_expired_and_patient_acked;
                break;

            case STOP:
                stringResource = R.string.mids_stopped;
                break;

            case STOPPED:
                stringResource = R.string.mids_stopped;
                break;
        }

        return context.getString(stringResource);
    }

    /**
     * Same switch-to-resource pattern as for patient actions: the id stays 0 for any type without
     * a case.
     */
    public static String getTextForSuspensionType(Context context, GKPatientAdjustment.SuspensionType suspensionType) {
        int stringResource = 0;
        switch (suspensionType) {
            case DAY_ZERO_HYPO:
                stringResource = R.string.mids_suspension_reason_zero_day_hypo;
                break;

            case MAX_DOSE_EXCEEDED:
                stringResource = R.string.mids_suspension_reason_max_dose;
                break;

            case UNSAFE_ALL:
                stringResource = R.string.mids_suspension_reason_unsafe_all;
                break;

            case UNSAFE_MORE_THAN_HALF:
                stringResource = R.string.mids_suspension_reason_unsafe_more_than_half;
                break;

            case RECOMMENDED_ZERO_DOSE:
                stringResource = R.string.mids_suspension_reason_zero_unit_recommendation;
                break;

            case HYPO_BEFORE_REVISION:
                stringResource = R.string.mids_suspension_reason_hypo_before_revision;
                break;

            case HYPO_BETWEEN_REVISION_AND_ACCEPTANCE:
                stringResource = R.string.mids_suspension_reason_hypo_between_revision_acceptance;
                break;
        }

        return context.getString(stringResource);
    }

    /**
     * Collects the JSON values of the actions whose rows get no dose, change or average, i.e.
     * everything except CONFIRM and REJECT, in enum declaration order.
     */
    public static List<String> getTextOnlyPatientActions() {
        List<String> result = new ArrayList<>();
        for (GKPatientAdjustment.PatientAction val : GKPatientAdjustment.PatientAction.values()) {
            if (val != GKPatientAdjustment.PatientAction.CONFIRM &&
                    val != GKPatientAdjustment.PatientAction.REJECT) {
                result.add(val.jsonValue);
            }
        }
        return result;
    }

    public List<MidsHistoryEntry> getHistoryForProvidedAdjustments(List<GKPatientAdjustment> midsLimitedHistoryProvider) {
        List<MidsHistoryEntry> history = new ArrayList<>();
        // The first row carries no data, so the converted adjustments start at index 1 in the
        // returned list.
        history.add(new MidsHistoryEntry()); // Empty leading entry
        history.addAll(getHistoryEntriesFromAdjustments(midsLimitedHistoryProvider, AppPreferences.getGKPreferences(mContext)));
        return history;

    }

    /**
     * Only a patient suspend or resume goes through a Yes/No dialog first; any other status is
     * sent at once. Choosing No closes the dialog without calling the listener.
     */
    public void updateStatus(Activity activity, String status, final OnStatusChangeListener listener) {
        final GKTreatmentPlan.Status parsedStatus = GKTreatmentPlan.Status.fromJsonValue(status);
        if (parsedStatus == GKTreatmentPlan.Status.SUSPENDED_BY_PATIENT || parsedStatus == GKTreatmentPlan.Status.RESUMED) {
            boolean isSuspend = parsedStatus == GKTreatmentPlan.Status.SUSPENDED_BY_PATIENT;
            String title = mContext.getString(isSuspend ? R.string.suspend_capitalized : R.string.resume_capitalized);
            // The message format gets the lowercase verb, and the title format below gets the
            // capitalized one.
            String message = String.format(mContext.getString(R.string.confirm_status_change_message_format),
                    mContext.getString(isSuspend ? R.string.suspend : R.string.resume));
            new AlertDialog.Builder(activity)
                    .setTitle(String.format(mContext.getString(R.string.confirm_status_change_title_format), title))
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, (dialog, which) -> updateStatus(parsedStatus, listener))
                    .setNegativeButton(R.string.no, null)
                    .show();

        } else {
            updateStatus(parsedStatus, listener);
        }
    }

    /**
     * On success the listener runs before the main activity is told to refresh; on failure only
     * the listener's error callback runs.
     */
    private void updateStatus(GKTreatmentPlan.Status parsedStatus, final OnStatusChangeListener listener) {
        MidsManager.sharedInstance().updateStatusAndSync(parsedStatus, null, () -> {
            listener.onStatusChanged();
            MidsConfig.sharedInstance().getMainActivity().midsUpdated();
        }, () -> listener.onStatusChangedError());
    }

    /**
     * Callback pair for updateStatus: exactly one of the two methods runs, and only after the sync
     * has finished.
     */
    public interface OnStatusChangeListener {

        void onStatusChanged();

        void onStatusChangedError();
    }

}
