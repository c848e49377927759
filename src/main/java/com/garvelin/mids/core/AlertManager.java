/*
 * Decides whether recent blood-glucose readings call for a low (hypo) or high (hyper) alert under
 * the active treatment plan, and builds Bundles for the max-dose, suspension and zero-dose alert
 * screens. checkAndShowReadingsAlert picks a lookback window and loads readings, or uses a list
 * the caller passes in. It then looks for hypos first, including revision and suspension edge
 * cases, and checks hypers only when the hypo count is below the plan's threshold. A triggered
 * alert goes through showAlertActivity, which logs it to the server and, on success, opens the
 * alert screen or the dose checkup flow, or suspends the plan first. Two static fields are shared:
 * a busy flag that drops new alerts while a server call is in flight, and a one-shot runnable that
 * the alert screen can take.
 */
package com.garvelin.mids.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.util.ExtensionsKt;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.mids.activity.AlertActivity;
import com.garvelin.mids.activity.DoseCheckupFlowActivity;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.model.DoseCheckupFbgs;
import com.garvelin.mids.util.MidsDateUtility;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.preferences.AppPreferences;

public class AlertManager {

    private static final Logging logger = Logging.getLoggerForThisClass();

    public static final String BUNDLE_MIDS_START_TIMESTAMP = "mids_start_timestamp";
    /**
     * One-shot follow-up action, set after a successful hypo suspension and cleared by
     * getNextButtonRunnable when it is read.
     */
    private static Runnable sNextButtonRunnable = null;

    /**
     * True from the moment showAlertActivity starts logging an alert until its server callbacks
     * finish; while it is true, further alerts are dropped rather than queued.
     */
    private static boolean sNetworkCallRunning = false;

    /**
     * Package-level entry so other core classes can set or clear the busy flag that
     * showAlertActivity checks.
     */
    static void setNetworkCallState(boolean state) {
        setNetworkCallRunning(state);
    }

    /**
     * Default check: readings come from the database, fasting is false, calledAfterSync is true,
     * and nothing runs unless a plan is active.
     */
    public static GKPatientAdjustment.AlertType checkAndShowReadingsAlert(Context context) {
        return checkAndShowReadingsAlert(context, null, false, false, true);
    }

    /**
     * Packs the extras that the alert screen receives; the keys match the ones showAlertActivity
     * puts on its Intents. Each time a "maxDoseReached" bundle is built, a MAX_INSULIN alert is
     * also logged to the server, with zero counts and no callback.
     */
    private static Bundle getAlertBundle(String alertType, boolean fbgs, boolean calledAfterSync, Bundle params) {

        if (alertType.equals("maxDoseReached")) {
            // sync max dose achieved alert to server
            MidsManager.sharedInstance().logAlert(GKPatientAdjustment.AlertType.MAX_INSULIN, 0, 0, null, null);
        }

        Bundle bundle = new Bundle();
        bundle.putString("alertType", alertType);
        bundle.putBoolean("calledAfterSync", calledAfterSync);
        bundle.putBundle("params", params);
        bundle.putBoolean("fasting", fbgs);

        return bundle;
    }

    /**
     * Returns a bundle only when the proposed dose is strictly above the plan's maximum single
     * dose, and null otherwise or when no plan is active. For example, with a max of 40,
     * newMaxPlan 42 gives a bundle with dose 40, while newMaxPlan 40 gives null.
     */
    public static Bundle getMaxDoseExceededBundle(final int newMaxPlan) {

        MidsManager midsManager = MidsManager.sharedInstance();
        if (!midsManager.getState().hasActivePlan()) {
            return null;
        }

        GKTreatmentPlan activePlan = midsManager.getTreatmentPlan();

        if (newMaxPlan > activePlan.safetyInstructions.maximumSingleDose) {
            Bundle params = new Bundle();

            params.putInt("dose", activePlan.safetyInstructions.maximumSingleDose);
            params.putString("lai", activePlan.insulinType.toCapitalizedString());

            return AlertManager.getAlertBundle("maxDoseExceeded", false, false, params);
        }

        return null;
    }

    public static Bundle getMaxDoseReachedBundle() {

        MidsManager midsManager = MidsManager.sharedInstance();
        if (!midsManager.getState().hasActivePlan()) {
            return null;
        }

        GKTreatmentPlan activePlan = midsManager.getTreatmentPlan();

        // Unlike the exceeded check, reaching the maximum exactly counts: a current dose of 40
        // with a max of 40 returns the bundle.
        if (midsManager.getCurrentDose(activePlan) >= activePlan.safetyInstructions.maximumSingleDose) {
            Bundle params = new Bundle();

            params.putInt("dose", activePlan.safetyInstructions.maximumSingleDose);
            params.putString("lai", activePlan.insulinType.toCapitalizedString());

            return AlertManager.getAlertBundle("maxDoseReached", false, false, params);
        }

        return null;
    }

    //Returns time period length inclusive of two dates
    private static int getPeriodLength(Date startDate, Date endDate) {
        // The count includes both ends, so a start and end on the same MIDS day give 0 + 1 = 1,
        // and consecutive days give 2.
        int daysBetween = MidsDateUtility.INSTANCE.getDifferenceInMidsDays(startDate, endDate);

        int days = daysBetween + 1;
        // An end that falls before the start yields zero or less; this is logged and clamped to 1,
        // so the reported day count never drops below one.
        if (days <= 0) {
            logger.e(Logging.Tags.MIDS, "Period issue occurred");
            logger.e(Logging.Tags.MIDS, "Start date : " + startDate.getTime());
            logger.e(Logging.Tags.MIDS, "End date : " + endDate.getTime());
            days = 1;
        }

        return days;
    }

    /**
     * Picks the lookback start by alert kind, using the hypo window for HYPO and the hyper window
     * for every other type, and measures up to the current phone time.
     */
    private static int getPeriodLengthByAlert(Context context, GKPatientAdjustment.AlertType alertType) {
        Date nowDate = MidsDateUtility.INSTANCE.getCurrentPhoneTime(context);
        Date startDate;

        if (alertType == GKPatientAdjustment.AlertType.HYPO) {
            startDate = MidsHypoHyperManager.getStartingDateForHypoLookback(context);
        } else {
            startDate = MidsHypoHyperManager.getStartingDateForHyperLookback(context);
        }

        return getPeriodLength(startDate, nowDate);
    }

    public static Bundle getRecommendedZeroSuspensionBundle() {
        Bundle suspendedParams = new Bundle();
        // The zero-dose recommendation carries an empty params bundle.
        return getAlertBundle("zeroDoseRecommendation", false, false, suspendedParams);
    }

    public static Bundle getSuspendedAlertBundle(int scenario, boolean isHypo) {
        Bundle params = new Bundle();

        // readingCount is always 0 here; scenario and lowBg come from the caller.
        params.putInt("readingCount", 0);
        params.putInt("scenario", scenario);
        params.putBoolean("lowBg", isHypo);

        return getAlertBundle("suspended", false, false, params);
    }

    /**
     * Returns the alert type raised (HYPO or HYPER), or null when none applies, when no plan is
     * active and active is false, or when the database read fails. A non-null readingsFilter
     * replaces the database query, and fbgs is passed through to the checks and to the alert
     * screen as "fasting". HYPO or HYPER is returned even when showAlertActivity drops the alert
     * because another server call is running.
     */
    public static GKPatientAdjustment.AlertType checkAndShowReadingsAlert(final Context context, List<GKReading> readingsFilter, boolean fbgs, boolean active, boolean calledAfterSync) {
        logger.d(Logging.Tags.MIDS, "Check and show alert, readings: " + readingsFilter + ", fbgs: " + fbgs);
        MidsManager midsManager = MidsManager.sharedInstance();
        // active lets a caller run the checks even when the state has no active plan.
        if (!midsManager.getState().hasActivePlan() && !active) {
            return null;
        }

        Date nowDate = MidsDateUtility.INSTANCE.getCurrentPhoneTime(context);

        GKTreatmentPlan activePlan = MidsManager.sharedInstance().getTreatmentPlan();

        List<GKReading> previousHypos = new ArrayList<>();
        Date startDate = MidsHypoHyperManager.getStartingDateForHypoLookback(context);
        GKPatientAdjustment lastResettingAdjustment = MidsManager.sharedInstance().getState().getLatestResettingAdjustment(context);

        // Right after a START, the hypo window begins at the latest prescription, but never
        // earlier than midnight GMT HYPO_LOOKBACK_DAYS ago. For example, with 7 lookback days and
        // a prescription 10 days back, the window starts at midnight 7 days back.
        if (lastResettingAdjustment.patientAction.equals(GKPatientAdjustment.PatientAction.START)) {
            startDate = MidsManager.sharedInstance().getState().getLatestPrescribedAdjustment(context).getLocalDate();
            Date sevenDaysOld =  DateUtil.getMidnightGmt(DateUtil.addDays(nowDate, -MidsConstants.HYPO_LOOKBACK_DAYS));

            if (!startDate.after(sevenDaysOld)) {
                startDate = sevenDaysOld;
            }
        }

        // For any resetting action other than CONFIRM or REJECT, the anchor moves to the latest
        // START adjustment, falling back to the latest PRESCRIBED one when there is no START.
        if (lastResettingAdjustment.patientAction != GKPatientAdjustment.PatientAction.CONFIRM && lastResettingAdjustment.patientAction != GKPatientAdjustment.PatientAction.REJECT) {
            lastResettingAdjustment = midsManager.getState().getLatestAdjustmentByPatientAction(context, GKPatientAdjustment.PatientAction.START);

            if (lastResettingAdjustment == null) {
                lastResettingAdjustment = midsManager.getState().getLatestAdjustmentByPatientAction(context, GKPatientAdjustment.PatientAction.PRESCRIBED);
            }
        }

        // Timestamps of hypo readings already reported in alerts from that anchor until now; this
        // list is handed to both checkHypoAlert calls below.
        List<Date> outOfRangeTimestampList = MidsHypoHyperManager.getAlertReadingsTimestampList(context, GKPatientAdjustment.AlertType.HYPO, lastResettingAdjustment.getLocalDate(), nowDate);

        logger.d(Logging.Tags.MIDS, "Fetching initial readings from : " + startDate.getTime() + " up until : " + nowDate.getTime());

        List<GKReading> readings = readingsFilter;
        // Loads non-deleted readings in the window in ascending time order; SQL BETWEEN includes
        // both ends.
        if (readings == null) {
            try {
                readings = DatabaseHelper.getHelper(context).getReadingDao().queryBuilder()
                    .orderBy("timestamp", true)
                    .where()
                    .eq("softDeleted", false)
                    .and()
                    .between("timestamp", startDate, nowDate)
                    .query();
            } catch (SQLException exc) {
                exc.printStackTrace();
                // A failed read ends the check with null, so no alert is shown.
                return null;
            }
        }

        // Only the five actions tested below start the edge-case search; a null result skips it.
        GKPatientAdjustment.PatientAction suspendedOrRevised = MidsHypoHyperManager.checkForSuspensionOrRevision(context);

        // Edge cases
        boolean edgeCaseHypo = false;
        GKReading edgeCaseAnchorReading = null;
        GKPatientAdjustment.SuspensionType edgeCaseSuspensionType = null;

        if (suspendedOrRevised != null && (suspendedOrRevised.equals(GKPatientAdjustment.PatientAction.REVISED)
            || suspendedOrRevised.equals(GKPatientAdjustment.PatientAction.SUSPEND_BY_PATIENT)
            || suspendedOrRevised.equals(GKPatientAdjustment.PatientAction.SUSPEND)
            || suspendedOrRevised.equals(GKPatientAdjustment.PatientAction.SUSPENDED)
            || suspendedOrRevised.equals(GKPatientAdjustment.PatientAction.SUSPEND_BY_PROGRAM))) {

            logger.d(Logging.Tags.MIDS, "Detected last resetting adjustment was REVISED or SUSPEND");

            // Accepted revision timestamp
            Date acceptedRevisionTimestamp = midsManager.getState().getLatestResettingAdjustment(context).getLocalDate();

            //Used as start of hypo detection for edge case for the first hypo after acceptance
            Date nowMinusLookback = DateUtil.getMidnightGmt(DateUtil.addDays(nowDate, -MidsConstants.HYPO_LOOKBACK_DAYS));

            // The edge-case search runs only when the accepted revision falls inside the hypo
            // lookback window; older acceptances rely on the main check alone.
            if (nowMinusLookback.before(acceptedRevisionTimestamp)) {
                // Accepted revision midnight timestamp
                // Used as lookback stop day for hypo detection after acceptance
                Date acceptedRevisionTimestampMidnight = DateUtil.getEndOfDayGMT(acceptedRevisionTimestamp);

                // Suspension or revision timestamp
                GKPatientAdjustment suspensionOrRevisionAdjustment = MidsHypoHyperManager.getLatestResettingAdjustmentByPatientAction(context, suspendedOrRevised);

                //Adjustment before suspension or revision timestamp
                GKPatientAdjustment adjustmentBeforeSuspensionOrRevisionAction = MidsHypoHyperManager.getAdjustmentBeforeProvidedPatientAction(context, suspendedOrRevised);
                // The edge-case window starts at the later of the lookback start and the
                // adjustment made before the suspension or revision, and ends at the end of the
                // acceptance day.
                Date startOfEdgeCase = nowMinusLookback;

                if (adjustmentBeforeSuspensionOrRevisionAction.getLocalDate().after(nowMinusLookback)) {
                    startOfEdgeCase = adjustmentBeforeSuspensionOrRevisionAction.getLocalDate();
                }
                List<GKReading> readingsForEdgeCase;
                try {
                    readingsForEdgeCase = DatabaseHelper.getHelper(context).getReadingDao().queryBuilder()
                        .orderBy("timestamp", true)
                        .where()
                        .eq("softDeleted", false)
                        .and()
                        .between("timestamp", startOfEdgeCase, acceptedRevisionTimestampMidnight)
                        .query();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                    // A failed edge-case read counts as no readings, so the main hypo check still
                    // runs.
                    readingsForEdgeCase = new ArrayList<>();
                }

                logger.d(Logging.Tags.MIDS, "Accept revision timestamp: " + acceptedRevisionTimestamp.getTime());
                logger.d(Logging.Tags.MIDS, "Suspension or revision timestamp: " + suspensionOrRevisionAdjustment.getLocalDate().getTime());
                logger.d(Logging.Tags.MIDS, "Now minus lookback : " + nowMinusLookback.getTime());
                logger.d(Logging.Tags.MIDS, "Accept revision timestamp midnight: " + acceptedRevisionTimestampMidnight.getTime());
                logger.d(Logging.Tags.MIDS, "Adjustment before suspension or revision" + adjustmentBeforeSuspensionOrRevisionAction.getLocalDate().getTime());
                logger.d(Logging.Tags.MIDS, "Looking for edge case hypos from : " + startOfEdgeCase.getTime() + " until " + acceptedRevisionTimestampMidnight.getTime());
                logger.d(Logging.Tags.MIDS, "Looking for old hypos between : " + lastResettingAdjustment.getLocalDate().getTime() + " until " + nowDate.getTime());

                previousHypos = activePlan.checkHypoAlert(context, readingsForEdgeCase, outOfRangeTimestampList, startOfEdgeCase, fbgs);

                if (previousHypos.size() > 0) {
                    edgeCaseHypo = true;

                    logger.d(Logging.Tags.MIDS, "Revised/suspended edge case, found " + Integer.toString(previousHypos.size()) + " hypos.");
                    for (GKReading r : previousHypos) {
                        logger.d(Logging.Tags.MIDS, "Hypo : " + r.bg + " at : " + r.timestampGMT.toString());
                    }


                    // The first hypo in the returned list decides the suspension type: after the
                    // revision but before acceptance, before the revision, or otherwise day zero.
                    GKReading hypoReading = previousHypos.get(0);
                    if (hypoReading.timestampGMT.before(acceptedRevisionTimestamp) && hypoReading.timestampGMT.after(suspensionOrRevisionAdjustment.getLocalDate())) {
                        logger.d(Logging.Tags.MIDS, "Suspension because hypo between acceptance and revision");
                        edgeCaseSuspensionType = GKPatientAdjustment.SuspensionType.HYPO_BETWEEN_REVISION_AND_ACCEPTANCE;
                    } else if (hypoReading.timestampGMT.before(suspensionOrRevisionAdjustment.getLocalDate())) {
                        logger.d(Logging.Tags.MIDS, "Suspension because hypo before revision");
                        edgeCaseSuspensionType = GKPatientAdjustment.SuspensionType.HYPO_BEFORE_REVISION;
                    } else {
                        logger.d(Logging.Tags.MIDS, "Suspension because hypo on day 0 after revision");
                        edgeCaseSuspensionType = GKPatientAdjustment.SuspensionType.DAY_ZERO_HYPO;
                    }

                    // This reading later becomes the start of the reported day count.
                    edgeCaseAnchorReading = hypoReading;
                }
            }
        }

        final GKPreferences gkPrefs = AppPreferences.getGKPreferences(context);

        List<GKReading> hypoReadings = activePlan.checkHypoAlert(context, readings, outOfRangeTimestampList, startDate, fbgs);

        // A null result counts as zero hypos.
        int numberOfOffendedReadings = (hypoReadings != null) ? hypoReadings.size() : 0;

        // When edge-case hypos were found, the count comes from them alone and replaces the main
        // count, while both lists are merged into the readings sent with the alert.
        if (edgeCaseHypo) {
            numberOfOffendedReadings = previousHypos.size();
            hypoReadings.addAll(previousHypos);
        }

        logger.d(Logging.Tags.MIDS, "Checking hypos, got: " + numberOfOffendedReadings);
        // The hypo alert fires once the count reaches hypoNumberOfReadings; for example, with a
        // threshold of 2, two hypos trigger it and one falls through to the hyper check.
        if (numberOfOffendedReadings >= activePlan.safetyInstructions.hypoNumberOfReadings) {
            if (!edgeCaseHypo) {
                // Without an edge case, a day-zero hypo, or one between prescription and start,
                // still forces a DAY_ZERO_HYPO suspension, but only during the first titration
                // period.
                if ((MidsHypoHyperManager.isDayZeroHypoPresent(context, hypoReadings) || MidsHypoHyperManager.isHypoBetweenPrescriptionAndStart(context, hypoReadings)) && midsManager.isFirstTitrationPeriod()) {
                    edgeCaseHypo = true;
                    logger.d(Logging.Tags.MIDS, "Hypo suspension because of : " + ((midsManager.isFirstTitrationPeriod()) ? "first titration." : "previous suspension."));
                    edgeCaseSuspensionType = GKPatientAdjustment.SuspensionType.DAY_ZERO_HYPO;
                }
            }

            // Days are counted from the edge-case anchor hypo when there is one, else from
            // startDate; the day-zero case set just above has no anchor and so uses startDate.
            Date hypoStartDate = edgeCaseHypo && edgeCaseAnchorReading != null ? edgeCaseAnchorReading.timestampGMT : startDate;
            int days = getPeriodLength(hypoStartDate, nowDate);

            // The reported count adds the readings already counted in previous hypo alerts to the
            // new ones.
            int totalReadingCount = numberOfOffendedReadings + MidsHypoHyperManager.getNumberOfReadingsInPreviousAlerts(context, GKPatientAdjustment.AlertType.HYPO);

            final int readingCount = totalReadingCount;
            final Bundle params = new Bundle();
            params.putInt("readingCount", readingCount);
            params.putInt("days", days);


            // The hypo threshold is passed through internalForPrefs with the user's GK preferences
            // and truncated to int.
            params.putInt("value",
                (int) ExtensionsKt.internalForPrefs(ConversionUtil.INSTANCE, activePlan.safetyInstructions.hypoThreshold, gkPrefs));

            showAlertActivity(context, "low", readingCount, days, fbgs, new DoseCheckupFbgs(hypoReadings, false), calledAfterSync, edgeCaseHypo, edgeCaseSuspensionType, params);

            return GKPatientAdjustment.AlertType.HYPO;
        } else {
            // The hyper check uses its own lookback start and its own list of already alerted
            // timestamps, but the same readings that were loaded for the hypo window.
            Date hyperStartDate = MidsHypoHyperManager.getStartingDateForHyperLookback(context);
            List<Date> outOfRangeTimestampListForHyper = MidsHypoHyperManager.getAlertReadingsTimestampList(context, GKPatientAdjustment.AlertType.HYPER);

            List<GKReading> hyperReadings = activePlan.checkHyperAlert(context, readings, outOfRangeTimestampListForHyper, hyperStartDate, fbgs);

            int hyperCount = (hyperReadings != null) ? hyperReadings.size() : 0;

            logger.d(Logging.Tags.MIDS, "Checking hypers, got: " + hyperCount);

            // For example, a hyperNumberOfReadings of 3 with 3 hypers raises a "high" alert,
            // adding the current dose and insulin type to params.
            if (hyperCount >= activePlan.safetyInstructions.hyperNumberOfReadings) {
                int days = getPeriodLengthByAlert(context, GKPatientAdjustment.AlertType.HYPER);

                int totalReadingCount = hyperCount + MidsHypoHyperManager.getNumberOfReadingsInPreviousAlerts(context, GKPatientAdjustment.AlertType.HYPER);

                final int readingCount = totalReadingCount;
                final Bundle params = new Bundle();
                params.putInt("readingCount", readingCount);
                params.putInt("days", days);
                params.putInt("value", (int) ExtensionsKt.internalForPrefs(ConversionUtil.INSTANCE, activePlan.safetyInstructions.hyperThreshold, gkPrefs));
                params.putInt("dose", MidsManager.sharedInstance().getCurrentDose(activePlan));
                params.putString("lai", activePlan.insulinType.toCapitalizedString());

                // suspend carries edgeCaseHypo, but onSuccess acts on it only for HYPO, so a hyper
                // always ends on the plain alert screen.
                showAlertActivity(context, "high", readingCount, days, fbgs, new DoseCheckupFbgs(hyperReadings, false), calledAfterSync, edgeCaseHypo, null, params);

                return GKPatientAdjustment.AlertType.HYPER;
            }
        }

        return null;
    }

    /**
     * Logs the alert to the server and opens the matching screen only after success; every
     * callback path clears the busy flag so the next alert can run. Only "high" and "low" are
     * accepted; any other string throws IllegalArgumentException.
     */
    private static void showAlertActivity(final Context context, final String alertType, final Integer readingCount, final Integer days, final boolean fbgs, final DoseCheckupFbgs readings, final boolean calledAfterSync, final boolean suspend, GKPatientAdjustment.SuspensionType suspensionType, final Bundle params) {
        // A second alert that arrives while a server call is pending is dropped, not queued.
        if (sNetworkCallRunning) {
            return;
        }

        sNetworkCallRunning = true;

        GKPatientAdjustment.AlertType alertEnum;

        switch (alertType) {
            case "high": {
                alertEnum = GKPatientAdjustment.AlertType.HYPER;
                break;
            }
            case "low": {
                alertEnum = GKPatientAdjustment.AlertType.HYPO;
                break;
            }
            default: {
                throw new IllegalArgumentException("Alert type string cannot be converted to enum: " + alertType);
            }
        }
        logger.e(Logging.Tags.MIDS, "Logging fbgs for hypo/hyper");
        for (GKReading r : readings.fbgs) {
            logger.e(Logging.Tags.MIDS, "Hypo/Hyper reading: " + r.bg.toString() + "  guid: " + r.getGuid() + "  date: " + r.timestampGMT.getTime());
        }

        final GKPatientAdjustment.AlertType gkAlertType = alertEnum;

        MidsManager.sharedInstance().logAlert(alertEnum, readingCount, days, readings, new MidsManager.MidsServerCallListener() {
            @Override
            public void onError() {
                setNetworkCallState(false);
            }

            @Override
            public void onSuccess() {
                // A hypo without suspension opens the dose checkup flow instead of the alert
                // screen, unless shouldShowOldHypoAlert returns true for these readings.
                if (gkAlertType.equals(GKPatientAdjustment.AlertType.HYPO) && !suspend) {
                    if (!MidsHypoHyperManager.shouldShowOldHypoAlert(context, readings.fbgs)) {
                        // The checkup is marked as started and insulin reminders are turned off
                        // before the flow opens.
                        MidsPrefs.putHypoCheckupStarted(context, true);
                        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_CHECKUP_AVAILABLE, EventLoggingConstants.EventProperty.REASON, "hypo_reading");

                        // turn off insulin reminder
                        MidsReminderManager.setInsulinReminderEnabled(context, false);

                        Intent i = new Intent(context, DoseCheckupFlowActivity.class);
                        // NEW_TASK is required to start an activity from a non-Activity context;
                        // CLEAR_TOP with SINGLE_TOP reuses an existing checkup screen and removes
                        // anything above it.
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);

                        setNetworkCallState(false);

                        return;
                    }
                } else if (gkAlertType.equals(GKPatientAdjustment.AlertType.HYPO) && suspend) {

                    // A hypo with suspension suspends the plan on the server first; on error, no
                    // screen opens.
                    MidsManager.sharedInstance().suspendAndSync(suspensionType, new MidsManager.MidsServerCallListener() {

                        @Override
                        public void onError() {
                            setNetworkCallState(false);
                        }

                        @Override
                        public void onSuccess() {
                            // The runnable is stored before the hypo alert opens, so it can be
                            // picked up later through getNextButtonRunnable to show the suspended
                            // screen.
                            AlertManager.setNextButtonRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(context, AlertActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("alertType", "suspended");
                                    i.putExtra("hypoSuspension", true);

                                    context.startActivity(i);
                                }
                            });

                            Intent i = new Intent(context, AlertActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("alertType", alertType);
                            i.putExtra("calledAfterSync", calledAfterSync);
                            i.putExtra("params", params);
                            i.putExtra("fasting", fbgs);

                            context.startActivity(i);

                            setNetworkCallState(false);
                        }
                    });

                    // Returning here skips the generic alert below; the suspension callbacks clear
                    // the flag.
                    return;
                }

                // Plain alert screen for hypers, and for hypos that shouldShowOldHypoAlert sends
                // here.
                Intent i = new Intent(context, AlertActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("alertType", alertType);
                i.putExtra("calledAfterSync", calledAfterSync);
                i.putExtra("params", params);
                i.putExtra("fasting", fbgs);

                context.startActivity(i);

                setNetworkCallState(false);
            }
        });
    }

    /**
     * Hands over the pending runnable and clears it, so a second call returns null until another
     * runnable is set.
     */
    public static Runnable getNextButtonRunnable() {
        Runnable runnable = sNextButtonRunnable;
        setNextButtonRunnable(null);

        return runnable;
    }

    private AlertManager() { }

    private static void setNetworkCallRunning(boolean running) {
        sNetworkCallRunning = running;
    }

    public static void setNextButtonRunnable(Runnable cb) {
        sNextButtonRunnable = cb;
    }
}
