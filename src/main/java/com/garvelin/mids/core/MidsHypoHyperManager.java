/*
 * Answers hypo and hyper questions for the titration flow from the adjustment history in the
 * shared MidsManager state and from start dates kept in MidsPrefs. The lookback-start methods
 * choose a window start depending on whether the rolling window is active. The timestamp-list
 * methods query alerts of one type from that start, converting it to UTC for the query but
 * filtering each fbgValues timestamp against the local date. The remaining methods build on these
 * lists or inspect the ordered resetting adjustments.
 */
package com.garvelin.mids.core;

import android.content.Context;

import com.garvelin.data.gkmodels.GKEvent;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKPatientAdjustment.PatientAction;
import com.garvelin.mids.util.MidsDateUtility;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MidsHypoHyperManager {

    /**
     * Every lookup goes through the single shared MidsManager, so all methods see the same state
     * and treatment plan.
     */
    private static MidsManager getMidsManager() { return MidsManager.sharedInstance(); }

    public static Date getStartingDateForHypoLookback(Context context) {
        if (getMidsManager().isRollingWindowActive()) {
            /*
             * Return the most recent adjustment's timestamp for the hypoglycemia lookback date.
             * If this adjustment is not after the minimum lookback date (current day minus the set
             * lookback days) then the code will revert to the minimum.
             */
            Date adjustmentDate = getMidsManager().getState().getLatestResettingAdjustment(context).getLocalDate();

            // Worked example: with phone time at 15:00 on day 10, subtracting seven days gives
            // 15:00 on day 3, and truncating gives GMT midnight of day 3. An adjustment on day 5
            // is then returned, while one on day 1 is replaced by that day 3 midnight.
            Date minimumLookbackDate = MidsDateUtility.INSTANCE.getCurrentPhoneTime(context);
            minimumLookbackDate = DateUtil.addDays(minimumLookbackDate, -MidsConstants.HYPO_LOOKBACK_DAYS);
            minimumLookbackDate = DateUtil.getMidnightGmt(minimumLookbackDate);

            return adjustmentDate.after(minimumLookbackDate) ? adjustmentDate : minimumLookbackDate;
        }

        return MidsPrefs.getTitrationPeriodStart(context);
    }

    public static Date getStartingDateForHyperLookback(Context context) {
        if (getMidsManager().isRollingWindowActive()) {
            // With the rolling window, the hyper start is the titration period start moved to GMT
            // midnight; unlike the hypo lookback, it has no seven-day floor.
            return DateUtil.getMidnightGmt(MidsPrefs.getTitrationPeriodStart(context));
        }

        return MidsPrefs.getTitrationPeriodStart(context);
    }

    /**
     * Counts reading timestamps, not alerts, so one alert holding three qualifying readings adds
     * three.
     */
    public static int getNumberOfReadingsInPreviousAlerts(Context context, GKPatientAdjustment.AlertType alertType) {
        return getAlertReadingsTimestampList(context, alertType).size();
    }

    /**
     * Gathers the fbgValues timestamps of the given alert type that fall strictly after the
     * lookback start. Alerts with null fbgValues add nothing, and an empty list means no such
     * readings were found.
     */
    public static List<Date> getAlertReadingsTimestampList(Context context, GKPatientAdjustment.AlertType alertType) {

        List<Date> entryExitReadingTimestampList = new ArrayList<>();
        Date hypoHyperLookbackStartDate;

        if (alertType.equals(GKPatientAdjustment.AlertType.HYPO)) {
            hypoHyperLookbackStartDate = getStartingDateForHypoLookback(context);
        } else {
            hypoHyperLookbackStartDate = getStartingDateForHyperLookback(context);
        }

        List<GKPatientAdjustment> previousAlerts = getMidsManager().getState().getAlertsInTitrationPeriod(
            context, MidsDateUtility.INSTANCE.convertLocalDateToUtc(hypoHyperLookbackStartDate), alertType);

        for (GKPatientAdjustment adjustment : previousAlerts) {
            if (adjustment.fbgValues != null) {
                for (GKPatientAdjustment.Attribute attribute : adjustment.fbgValues) {
                    if (attribute.timestamp.after(hypoHyperLookbackStartDate)) {
                        entryExitReadingTimestampList.add(attribute.timestamp);
                    }
                }
            }
        }

        return entryExitReadingTimestampList;
    }

    /**
     * Works like the two-argument version but over alerts between resetDate and activationDate,
     * both converted to UTC for the query. Only the reset bound is rechecked per timestamp, as
     * strictly after resetDate.
     */
    public static List<Date> getAlertReadingsTimestampList(Context context, GKPatientAdjustment.AlertType alertType, Date resetDate, Date activationDate) {

        List<Date> rawAlertTimestampList = new ArrayList<>();

        List<GKPatientAdjustment> previousAlerts = getMidsManager().getState().getAlertsBetweenDates(
            context,
            MidsDateUtility.INSTANCE.convertLocalDateToUtc(resetDate),
            MidsDateUtility.INSTANCE.convertLocalDateToUtc(activationDate),
            alertType
        );

        for (GKPatientAdjustment adjustment : previousAlerts) {
            if (adjustment.fbgValues != null) {
                for (GKPatientAdjustment.Attribute attribute : adjustment.fbgValues) {
                    if (attribute.timestamp.after(resetDate)) {
                        rawAlertTimestampList.add(attribute.timestamp);
                    }
                }
            }
        }

        return rawAlertTimestampList;
    }

    /**
     * Decides in order. It returns false when there are no hypo reading timestamps in the
     * lookback. It returns true when there is no latest dose adjustment, or when that adjustment
     * is not a hypo one. Otherwise it returns true only if some hypo alert reading falls on a
     * different day from that adjustment.
     */
    public static boolean shouldEnableHypoFlow(Context context) {
        List<Date> entryExitReadingTimestampList =
            getAlertReadingsTimestampList(context, GKPatientAdjustment.AlertType.HYPO);
        GKPatientAdjustment lastHypoAdjustment = getMidsManager().getState().getLatestDoseAdjustment(context);

        // Don't enable if no previous hypo
        if (entryExitReadingTimestampList.size() == 0) {
            return false;
        }

        // Enable if no last hypo adjustment and there was previous hypo
        if (lastHypoAdjustment == null && entryExitReadingTimestampList.size() > 0) {
            return true;
        }

        if (lastHypoAdjustment != null && !MidsHypoHyperManager.isLatestAdjustmentHypo(context) && entryExitReadingTimestampList.size() > 0) {
            return true;
        }

        Date hypoHyperLookbackStartDate = getStartingDateForHypoLookback(context);
        List<GKPatientAdjustment> hypoAlertList = getMidsManager().getState().getAlertsInTitrationPeriod(
            context,
            MidsDateUtility.INSTANCE.convertLocalDateToUtc(hypoHyperLookbackStartDate),
            GKPatientAdjustment.AlertType.HYPO);

        List<GKPatientAdjustment> alertsExcludingSameDayReadingsAdjustment = new ArrayList<>();

        if (hypoAlertList != null && lastHypoAdjustment != null) {

            for (GKPatientAdjustment adjustment : hypoAlertList) {
                if (adjustment.fbgValues != null) {
                    for (GKPatientAdjustment.Attribute attribute : adjustment.fbgValues) {
                        // An alert is added once per reading that qualifies, so duplicates are
                        // possible; only whether the list is empty matters. For example, with the
                        // latest adjustment on day 8, an alert with readings on days 7 and 8 is
                        // added because of the day 7 reading.
                        if (!DateUtil.isSameDay(attribute.timestamp, lastHypoAdjustment.getLocalDate())) {
                            alertsExcludingSameDayReadingsAdjustment.add(adjustment);
                        }
                    }
                }
            }

        }

        return alertsExcludingSameDayReadingsAdjustment.size() > 0;
    }


    /**
     * Hypo here means a latest dose adjustment exists, its average is out of range, and the
     * average cast to int is below hypoThreshold. The cast truncates, so with a threshold of 70,
     * an average of 69.9 becomes 69 and counts, while 70.4 becomes 70 and does not.
     */
    public static boolean isLatestAdjustmentHypo(Context context) {

        GKPatientAdjustment lastAdjustment = getMidsManager().getState().getLatestDoseAdjustment(context);

        return (lastAdjustment != null) &&
                !lastAdjustment.averageIsInRange &&
                ((int) lastAdjustment.averageFbg.floatValue() < getMidsManager().getTreatmentPlan().safetyInstructions.hypoThreshold);
    }

    /**
     * Returns true as soon as any reading shares a calendar day with the latest resetting
     * adjustment's local date; an empty list returns false.
     */
    public static boolean isDayZeroHypoPresent(Context context, List<GKReading> readingList) {

        boolean isDayZeroHypoPresent = false;

        for (GKReading reading : readingList) {
            Date titrationPeriodStartDate = getMidsManager().getState().getLatestResettingAdjustment(context).getLocalDate();

            if (DateUtil.isSameDay(reading.timestampGMT, titrationPeriodStartDate)) {
                isDayZeroHypoPresent = true;
                break;
            }
        }

        return isDayZeroHypoPresent;
    }

    /**
     * True if any reading's GMT timestamp lies strictly between the latest prescribed adjustment
     * and the latest START adjustment. With no START adjustment it returns false, and readings
     * exactly on either bound do not count.
     */
    public static boolean isHypoBetweenPrescriptionAndStart(Context context, List<GKReading> readingList) {

        boolean isHypoBetweenPrescriptionAndStart = false;

        Date gkPatientAdjustmentPrescription = getMidsManager().getState().getLatestPrescribedAdjustment(context).getLocalDate();
        GKPatientAdjustment latestAdjustmentStart = getMidsManager().getState().getLatestAdjustmentByPatientAction(context, GKPatientAdjustment.PatientAction.START);

        if (latestAdjustmentStart == null) {
            return false;
        }

        Date gkPatientAdjustmentStart = latestAdjustmentStart.getLocalDate();

        for (GKEvent event : readingList) {
            if (event.timestampGMT.after(gkPatientAdjustmentPrescription) && event.timestampGMT.before(gkPatientAdjustmentStart)) {
                isHypoBetweenPrescriptionAndStart = true;
                break;
            }
        }

        return isHypoBetweenPrescriptionAndStart;
    }

    /**
     * Any reading on a different day from the titration period start gives false; an empty list
     * skips this check. What remains requires a hypo latest adjustment and an inactive rolling
     * window.
     */
    public static boolean shouldShowOldHypoAlert(Context context, List<GKReading> readingList) {

        for (GKReading reading : readingList) {
            if (!DateUtil.isSameDay(reading.timestampGMT, MidsPrefs.getTitrationPeriodStart(context))) {
                return false;
            }
        }

        return (isLatestAdjustmentHypo(context) && !getMidsManager().isRollingWindowActive());
    }

    /**
     * Entries are read by index from the front. The second entry is read whenever the first is
     * START_REVISION or RESUME, and the third whenever the first is START_REVISION and the second
     * is REVISED. In that case the third entry's action is returned if it is one of the four
     * suspend kinds, and REVISED is returned otherwise. RESUME followed by SUSPEND_BY_PATIENT
     * yields SUSPEND_BY_PATIENT, and anything else yields null.
     */
    public static PatientAction checkForSuspensionOrRevision(Context context) {
        List<GKPatientAdjustment> resettingAdjustments = getMidsManager().getState().getAllResettingAdjustments(context);

        if (resettingAdjustments.get(0).patientAction.equals(PatientAction.START_REVISION)) {
            if ((resettingAdjustments.get(1).patientAction.equals(PatientAction.REVISED))
                    && (resettingAdjustments.get(2).patientAction.equals(PatientAction.SUSPENDED))) {
                return PatientAction.SUSPENDED;
            }

            if (resettingAdjustments.get(1).patientAction.equals(PatientAction.REVISED)
                    && (resettingAdjustments.get(2).patientAction.equals(PatientAction.SUSPEND))) {
                return PatientAction.SUSPEND;
            }

            if (resettingAdjustments.get(1).patientAction.equals(PatientAction.REVISED)
                    && (resettingAdjustments.get(2).patientAction.equals(PatientAction.SUSPEND_BY_PROGRAM))) {
                return PatientAction.SUSPEND_BY_PROGRAM;
            }

            if (resettingAdjustments.get(1).patientAction.equals(PatientAction.REVISED)
                    && (resettingAdjustments.get(2).patientAction.equals(PatientAction.SUSPEND_BY_PATIENT))) {
                return PatientAction.SUSPEND_BY_PATIENT;
            }

            if (resettingAdjustments.get(1).patientAction.equals(PatientAction.REVISED)) {
                return PatientAction.REVISED;
            }
        } else if (resettingAdjustments.get(0).patientAction.equals(PatientAction.RESUME)
                && (resettingAdjustments.get(1).patientAction.equals(PatientAction.SUSPEND_BY_PATIENT))) {
            return PatientAction.SUSPEND_BY_PATIENT;
        }

        return null;
    }

    /**
     * Returns the first entry in list order whose patientAction matches, or null when nothing
     * matches or the list is null.
     */
    public static GKPatientAdjustment getLatestResettingAdjustmentByPatientAction(Context context, PatientAction patientAction) {
        List<GKPatientAdjustment> resettingAdjustments = getMidsManager().getState().getAllResettingAdjustments(context);

        if (resettingAdjustments != null) {
            for (int i = 0; i < resettingAdjustments.size(); i++) {
                if (resettingAdjustments.get(i).patientAction.equals(patientAction)) {
                    return resettingAdjustments.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Finds the first matching entry as the method above does, but returns the entry at the
     * following index, so the match must not be the final entry in the list.
     */
    public static GKPatientAdjustment getAdjustmentBeforeProvidedPatientAction(Context context, PatientAction patientAction) {
        List<GKPatientAdjustment> resettingAdjustments = getMidsManager().getState().getAllResettingAdjustments(context);

        if (resettingAdjustments != null) {
            for (int i = 0; i < resettingAdjustments.size(); i++) {
                if (resettingAdjustments.get(i).patientAction.equals(patientAction)) {
                    return resettingAdjustments.get(++i);
                }
            }
        }

        return null;
    }
}
