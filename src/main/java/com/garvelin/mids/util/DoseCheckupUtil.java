/*
 * Runs a dose checkup for a titration plan. It loads readings from the database into a per-day
 * Bundle for review, turns the readings the user keeps into DoseCheckupFbgs, and rebuilds one dose
 * per titration day from logged insulin near the injection reminder time. It then sorts those
 * doses into a safety scenario and computes and posts the resulting adjustment. State lives on the
 * instance between calls, so confirmFbgs must run before getScenario, getDoseAdjustmentParams or
 * any log method, because they read mDoseCheckupFbgs and mDosesForConfirmation. The three log
 * methods share mPostingAdjustment as a guard against overlapping posts.
 */
package com.garvelin.mids.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.data.util.ExtensionsKt;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.mids.core.MidsConstants;
import com.garvelin.mids.core.MidsHypoHyperManager;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.core.MidsScheduleManager;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.model.DoseCheckupDoses;
import com.garvelin.mids.model.DoseCheckupFbgs;
import com.garvelin.mids.model.DoseCheckupParams;
import com.garvelin.util.CollectionUtility;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.preferences.AppPreferences;

public class DoseCheckupUtil {

    /**
     * Inner, non-static class built from the plan, the average FBG, an optional user dose and the
     * hypo flag. The dose after adjustment is clamped at zero and the adjustment is then
     * recomputed from the clamped value. Example: currentDose 4 and a proposed -6 give newDose
     * max(0, -2) = 0 and adjustment 0 - 4 = -4, not -6.
     */
    public class DoseAdjustmentParams {
        public final int currentDose;
        public final int newDose;
        public final int adjustment;

        DoseAdjustmentParams(GKTreatmentPlan plan, double avgFbg, Integer userSelectedDose, boolean hadHypo) {
            // The cast truncates the average, so 129.8 is passed to the plan as 129.
            int proposedAdjustment = plan.computeAdjustment((int) avgFbg);

            // After a hypo alert, no increase in the dose is proposed, only no change
            if (hadHypo && proposedAdjustment > 0) {
                Log.d(Logging.Tags.MIDS.toString(), "Got a hypo alert, computing dose adjustment - avgFbg: " + avgFbg + ", adjustment: " + proposedAdjustment);
                proposedAdjustment = 0;
            }

            // A null userSelectedDose falls back to the plan's current dose from the shared
            // MidsManager.
            currentDose = userSelectedDose != null ? userSelectedDose : MidsManager.sharedInstance().getCurrentDose(plan);
            newDose = Math.max(0, proposedAdjustment + currentDose);
            // Recomputing from newDose keeps adjustment equal to the real change once the zero
            // clamp has applied.
            adjustment = newDose - currentDose;
        }
    }

    public interface LogAdjustmentListener {
        void onLogAdjustmentSuccess();

        void onLogAdjustmentError();
    }

    private static final Logging logger = Logging.getLoggerForThisClass();

    private Context mContext;

    private MidsManager midsManager;

    /**
     * Set by confirmFbgs through setDoseCheckupFbgs and null until then. getDoseAdjustmentParams,
     * the log methods and the average checks read it without a null check.
     */
    private DoseCheckupFbgs mDoseCheckupFbgs;
    /**
     * Set by confirmFbgs or confirmDoses. areDosesInconsisent, getScenario and the log methods
     * dereference it, so one of those two must run first.
     */
    private DoseCheckupDoses mDosesForConfirmation;

    /**
     * Reset to null on every successful confirmFbgs and set by differentDoseConfirmed or
     * sameDoseConfirmed. It feeds DoseAdjustmentParams as the user dose and is the default dose in
     * logDoseRejection.
     */
    private Integer mSelectedDose;

    /**
     * Whenever this is set to true, mUserSelectedDose is set alongside it, so unboxing
     * mUserSelectedDose in the log methods is covered by this flag.
     */
    private boolean mUserEnteredDifferentDose;
    private Integer mUserSelectedDose;
    private boolean mHadHypoAlert = false;

    /**
     * Set at the start of each log call. On error it is cleared at once; on success it is cleared
     * one second later from a Timer thread.
     */
    private boolean mPostingAdjustment;

    /** The following HashMaps map from date to list of readings on that date.  They are to be used
     * when asking the user to review readings throughout the titration period.
     */
    public LinkedHashMap<String, List<GKReading>> allAvailableReadings = new LinkedHashMap<>();

    /** The following HashMap maps from date to reading selected by the user for that date.  It is
     * to be used when asking the user to review selections.
     */
    public LinkedHashMap<String, GKReading> userSelectedReadings = new LinkedHashMap<>();

    public DoseCheckupUtil(Context context) {
        mUserEnteredDifferentDose = false;
        mContext = context;
        midsManager = MidsManager.sharedInstance();
    }

    /**
     * Logging only. An unmatched value, such as 0, prints just the header line.
     */
    private void printSelectedCheckupScenario(int selectedCheckupScenario) {
        logger.d(Logging.Tags.MIDS, "Selected scenario : ");
        switch (selectedCheckupScenario) {
            case MidsConstants.SCENARIO_UNSAFE_LESS_THAN_HALF:
                logger.d(Logging.Tags.MIDS, "Scenario 1, unsafe dose 50% or less of the time");
                break;
            case MidsConstants.SCENARIO_UNSAFE_ALL:
                logger.d(Logging.Tags.MIDS, "Scenario 2, unsafe dose 100% of time");
                break;
            case MidsConstants.SCENARIO_UNSAFE_MORE_THAN_HALF:
                logger.d(Logging.Tags.MIDS, "Scenario 3, unsafe dose more than 50% of time");
                break;
            case MidsConstants.SCENARIO_SAFE_DOSE_ALL_TIME_NOT_CURRENT:
                logger.d(Logging.Tags.MIDS, "Scenario 4, safe dose 100% of time but different from prescribed");
                break;
            case MidsConstants.SCENARIO_INCONSISTENT_BUT_SAFE:
                logger.d(Logging.Tags.MIDS, "Scenario 5, variable dose no unsafe");
                break;
            case MidsConstants.SCENARIO_SAFE_DOSE_ALL_TIME:
                logger.d(Logging.Tags.MIDS, "Scenario 6, safe dose 100% as prescribed");
                break;
        }
    }

    /**
     * Splits the picked readings. Special skip readings are reduced to a single flag and all
     * others are passed on as valid FBGs.
     */
    private void setDoseCheckupFbgs(List<GKReading> allReadings) {
        List<GKReading> validReadings = new ArrayList<>();
        boolean hasSpecialSkipReading = false;
        for (GKReading reading:allReadings) {
            if (MidsManager.isSpecialSkipReading(reading)) {
                hasSpecialSkipReading = true;
            } else {
                validReadings.add(reading);
            }
        }

        mDoseCheckupFbgs = new DoseCheckupFbgs(validReadings, hasSpecialSkipReading);
    }

    /**
     * Requires mDosesForConfirmation, which confirmFbgs or confirmDoses sets.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean areDosesInconsisent() {
        return mDosesForConfirmation.areDosesInconsistent();
    }

    public void confirmDoses(ArrayList<DoseCheckupDoses.Dose> insulinList) {
        mDosesForConfirmation = new DoseCheckupDoses(insulinList);
    }

    /**
     * Stores the FBGs and builds the dose list, unless the flow is not a BG review and there are
     * too few valid readings. Example: requiredReadings 3 with 2 valid readings returns null and
     * leaves mDosesForConfirmation as it was. Otherwise it returns a Bundle holding doseList,
     * currentDose, insulinType and isEvenDosedInsulin.
     */
    public Bundle confirmFbgs(List<GKReading> fbgs, boolean toBgReview) {
        setDoseCheckupFbgs(fbgs);

        GKTreatmentPlan plan = midsManager.getTreatmentPlan();
        int validFbgCount = getDoseCheckupFbgs().getValidFbgCount();
        if (toBgReview || validFbgCount >= plan.requiredReadings) {

            mDosesForConfirmation = getDosesForConfirmation(getDoseCheckupFbgs(), toBgReview);
            // Clears any dose picked in an earlier pass so getDoseAdjustmentParams falls back to
            // the plan's current dose until the user picks again.
            mSelectedDose = null;

            Bundle confirmationBundle = new Bundle();
            confirmationBundle.putSerializable("doseList", mDosesForConfirmation.getDoseList());
            confirmationBundle.putInt("currentDose", midsManager.getCurrentDose(plan));
            confirmationBundle.putString("insulinType", plan.getInsulinTypeWithRightsSymbol());
            confirmationBundle.putBoolean("isEvenDosedInsulin", plan.isOnlyEvenDosedInsulin());

            return confirmationBundle;
        } else {
            Log.d(Logging.Tags.MIDS.toString(), "Insufficient readings: " + validFbgCount +
                    ", required: " + plan.requiredReadings);
            return null;
        }
    }

    /**
     * Hands scheduling of the deferred checkup to MidsScheduleManager with this instance's
     * context.
     */
    public void deferTitrationCheckup() {
        MidsScheduleManager.deferTitrationCheckup(mContext);
    }

    public void differentDoseConfirmed(int pickedDose) {
        mUserEnteredDifferentDose = true;
        mUserSelectedDose = pickedDose;
        mSelectedDose = pickedDose;
    }

    public int getCurrentDose() {
        GKTreatmentPlan plan = midsManager.getTreatmentPlan();
        return midsManager.getCurrentDose(plan);
    }

    /**
     * The rounded average is cast to int before use. The plan is fetched fresh on each call and
     * combined with the stored selected dose and hypo flag.
     */
    public DoseAdjustmentParams getDoseAdjustmentParams() {
        GKPreferences prefs = AppPreferences.getGKPreferences(mContext);

        int avgBgMgdl = (int) mDoseCheckupFbgs.getAverageFbgRounded();
        return new DoseAdjustmentParams(midsManager.getTreatmentPlan(),
                avgBgMgdl,
                mSelectedDose, mHadHypoAlert);
    }

    /**
     * Checks run in order, so the first match wins. The half mark is truncated: 5 entries give
     * 2.5, so the half mark is 2. With 5 entries, 1 or 2 unsafe gives LESS_THAN_HALF, 5 gives ALL
     * and 3 or 4 gives MORE_THAN_HALF. An empty list gives UNSAFE_ALL because 0 equals the total.
     * A single unsafe entry also gives UNSAFE_ALL, since the half mark is 0.
     */
    public int getDoseCheckupScenario(List<DoseCheckupDoses.Dose> doseList, int pumpStartDose, int maximumSingleDose , boolean dosesVary) {
        int totalNumberOfEntries = doseList.size();
        int scenario;
        float halfOfTotal = .5f * (float)totalNumberOfEntries;
        int halfOfTotalInt = (int)halfOfTotal;

        logger.d(Logging.Tags.MIDS, "Fifty percent is : " + Integer.toString(halfOfTotalInt));

        int unsafeCounter = 0;

        for (DoseCheckupDoses.Dose dose : doseList) {
            logger.d(Logging.Tags.MIDS, "Dose: " + LocalizedDateUtil.formatDateForMids(new Date(dose.getTimestamp())) + " " + Double.toString(dose.getValue()));
            if (dose.isOutsideSafeRange()) unsafeCounter++;
        }

        if (unsafeCounter > 0 && unsafeCounter <= halfOfTotalInt) {
            scenario = MidsConstants.SCENARIO_UNSAFE_LESS_THAN_HALF;
        } else if (unsafeCounter == totalNumberOfEntries) {
            scenario = MidsConstants.SCENARIO_UNSAFE_ALL;
        } else if (unsafeCounter > halfOfTotalInt) {
            scenario = MidsConstants.SCENARIO_UNSAFE_MORE_THAN_HALF;
        } else if (unsafeCounter == 0 && (!dosesVary && doseList.get(0).getValue() != pumpStartDose)) {
            scenario = MidsConstants.SCENARIO_SAFE_DOSE_ALL_TIME_NOT_CURRENT;
        } else if (unsafeCounter == 0 && (!dosesVary && doseList.get(0).getValue() == pumpStartDose)) {
            scenario = MidsConstants.SCENARIO_SAFE_DOSE_ALL_TIME;
        } else if (unsafeCounter == 0 && dosesVary) {
            scenario = MidsConstants.SCENARIO_INCONSISTENT_BUT_SAFE;
        } else {
            scenario = 0;
        }

        printSelectedCheckupScenario(scenario);

        return scenario;

    }

    /**
     * Builds one Dose per titration day, newest day first. The review flow starts one GMT day
     * before the first FBG and needs a non-empty fbgs list; the normal flow takes its start from
     * DoseCheckupParams. The method returns null if the insulin query throws.
     */
    public DoseCheckupDoses getDosesForConfirmation(DoseCheckupFbgs fbgs, boolean toBgReview) {
        Log.d(Logging.Tags.MIDS.toString(), "Getting doses for confirmation");

        GKTreatmentPlan plan = midsManager.getTreatmentPlan();

        final DoseCheckupParams params;

        if (toBgReview) {
            // Starts the window at the beginning of the GMT day before the first reviewed reading,
            // so a dose taken on the day before that reading is included.
            Date titrationPeriodStart = DateUtil.getStartOfDayGMT(
                    DateUtil.addDays(fbgs.fbgs.get(0).timestampGMT, -1));
            params = new DoseCheckupParams(mContext, titrationPeriodStart);
        } else {
            params = new DoseCheckupParams(mContext, true, MidsManager.sharedInstance().isRollingWindowActive());
        }

        double defaultDose = getCurrentDose();

        String insulinName = plan.getInsulinTypeWithRightsSymbol();

        //Get last known dose adjustment
        GKPatientAdjustment latestAdjustment = midsManager.getState().getLatestDoseAdjustment(mContext);
        try {

            // Only entries that are not soft-deleted, fall on or after the window start and carry
            // the plan's insulin name are candidates.
            List<GKInsulin> insulinList = DatabaseHelper.getHelper(mContext).getInsulinDao().queryBuilder()
                    .where()
                    .eq("softDeleted", false)
                    .and()
                    .ge("timestamp", params.titrationPeriodStart)
                    .and()
                    .eq("name", insulinName)
                    .query();

            // Counts distinct GMT days with a logged insulin; the set feeds only the log line
            // below.
            Set<Date> datesWithInsulins = new HashSet<>();
            for (GKInsulin insulin : insulinList) {
                Date date = DateUtil.getMidnightGmt(insulin.timestampGMT);
                if (!params.titrationPeriodStart.after(insulin.timestampGMT)) datesWithInsulins.add(date);
            }

            Log.d(Logging.Tags.MIDS.toString(), "Required doses: " + params.titrationPeriodLength + ", has " + datesWithInsulins.size());

            final boolean hasInsulins =  !insulinList.isEmpty();
            final GKReminder reminder = midsManager.getAdherenceCards().getReminders().getInjectLaiReminder();
            ArrayList<DoseCheckupDoses.Dose> doseEntries = new ArrayList<>();
            // Walks from the last day down to day 0, so a 7-day period yields days 6, 5, …, 0 in
            // that order.
            for (int i = (params.titrationPeriodLength - 1); i >= 0; i--) {
                Date date = DateUtil.addDays(params.titrationPeriodStart, i);
                // The day's injection reminder time is the anchor against which logged doses are
                // matched.
                Date triggerTime = reminder.getTriggerTimeOnDate(date, 0);

                GKInsulin insulin = null;
                if (hasInsulins) {
                    // Re-sorts the whole list by absolute distance to this day's trigger time, so
                    // index 0 is the closest entry overall. The sort is stable, so entries with
                    // equal distance keep their previous order.
                    Collections.sort(insulinList, (i1, i2) -> Long.valueOf(Math.abs(i1.timestampGMT.getTime() - triggerTime.getTime())).compareTo(Math.abs(i2.timestampGMT.getTime() - triggerTime.getTime())));
                    insulin = insulinList.get(0);
                    // The nearest entry may belong to a neighbouring day; in that case this day is
                    // treated as having no logged dose.
                    if (!DateUtil.isSameDay(date, insulin.timestampGMT)) insulin = null;
                }

                DoseCheckupDoses.Dose doseToAdd;
                if (insulin != null) {
                    doseToAdd = new DoseCheckupDoses.Dose(insulin.guid, insulin.value.doubleValue(), insulin.timestampGMT.getTime(), insulin.syncTimestamp);
                } else if (toBgReview && latestAdjustment != null && DateUtil.isSameDay(params.titrationPeriodStart, date) && date.before(latestAdjustment.getLocalDate()) && MidsHypoHyperManager.isDayZeroHypoPresent(mContext, fbgs.fbgs)) {
                    doseToAdd = new DoseCheckupDoses.Dose(null, latestAdjustment.previousDose.intValue(), triggerTime.getTime(), null);
                } else {
                    // Days with no logged entry are filled with the plan's current dose at the
                    // reminder time, carrying no guid or sync timestamp.
                    doseToAdd = new DoseCheckupDoses.Dose(null, defaultDose, triggerTime.getTime(), null);
                }

                doseEntries.add(doseToAdd);
            }

            return new DoseCheckupDoses(doseEntries);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads every non-deleted reading since the window start and groups them by day for review.
     * Outside review it drops readings below the hypo threshold and requires at least
     * requiredReadings distinct GMT days, returning null otherwise. The review flow always returns
     * a Bundle.
     */
    public Bundle getFbgsBundle(boolean tobgReview) {

        GKTreatmentPlan plan = midsManager.getTreatmentPlan();
        final DoseCheckupParams params;

        if (tobgReview) {
            // The review flow uses the hypo lookback start as the beginning of its window.
            params = new DoseCheckupParams(mContext, MidsHypoHyperManager.getStartingDateForHypoLookback(mContext));
        } else {
            params = new DoseCheckupParams(mContext, false, midsManager.isRollingWindowActive());
        }

        Log.d(Logging.Tags.MIDS.toString(), "Starting dose checkup, titration period started on: " + params.titrationPeriodStart.toString() + " (" + params.titrationPeriodStart.getTime() + "), lasted for " + params.titrationPeriodLength + " day(s)");

        Date currentDayStart = DateUtil.getMidnightGmt(MidsDateUtility.INSTANCE.getCurrentPhoneTime(mContext));
        Date titrationPeriodEnd = DateUtil.getEndOfDayGMT(currentDayStart);

        boolean hasReadingPerRequiredDay;
        List<GKReading> allReadings = null;

        // Determine whether enough readings have been synced in for each day of the titration period and use it later to determine whether to pass the
        // dose checkup or not.
        try {
            Where<GKReading, String> requiredReadingsQuery = DatabaseHelper.getHelper(mContext).getReadingDao().queryBuilder()
                    .where()
                    .eq("softDeleted", false)
                    .and()
                    .ge("timestamp", params.titrationPeriodStart);

            allReadings = requiredReadingsQuery.query();

            if (allReadings != null) {

                if (!tobgReview) {
                    // Outside review, readings under the hypo threshold neither count toward the
                    // required days nor appear in the day lists.
                    allReadings = CollectionUtility.filter(allReadings, reading -> reading.getBgValue() >= plan.safetyInstructions.hypoThreshold);
                }

                Set<Date> dateForAllReadigns = new HashSet<>();
                for (GKReading reading : allReadings) {
                    // Readings whose GMT timestamp is before the window start are left out of the
                    // day count.
                    if (!tobgReview && params.titrationPeriodStart.after(reading.timestampGMT)) continue;
                    Date date = DateUtil.getMidnightGmt(reading.timestampGMT);
                    dateForAllReadigns.add(date);
                }

                // Counts days, not readings. Example: requiredReadings 3 with readings on Mon, Mon
                // and Tue gives 2 days, so the check fails.
                hasReadingPerRequiredDay = dateForAllReadigns.size() >= plan.requiredReadings;

                Log.d(Logging.Tags.MIDS.toString(), "Required readings: " + plan.requiredReadings + ", has " + dateForAllReadigns.size());
            } else {
                hasReadingPerRequiredDay = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            hasReadingPerRequiredDay = false;
        }

        if (tobgReview || hasReadingPerRequiredDay) {

            Bundle mFbgsForAllDaysBundle = new Bundle();
            List<String> readingListOrder = new ArrayList<>();

            // Review runs forward from day 0 to today inclusive (daysSinceStart + 1 days). The
            // normal path runs backward from the last day, so orderList has opposite orders in the
            // two flows.
            if (tobgReview) {
                MidsDateUtility midsDateUtility = MidsDateUtility.INSTANCE;
                int daysSinceStart = midsDateUtility.getDifferenceInMidsDays(params.titrationPeriodStart,
                        midsDateUtility.getCurrentPhoneTime(mContext));
                for(int i=0; i<=daysSinceStart; i++){
                    //Note: Day 0 is start of titration period
                    Date currentDate = DateUtil.addDays(params.titrationPeriodStart, i);

                    List<GKReading> fbgsToday = CollectionUtility.filter(allReadings, reading -> {
                        return DateUtil.isSameDay(reading.timestampGMT, currentDate);
                    });

                    // Append a special skip reading for the day
                    GKReading specialSkipReading = MidsManager.getSpecialSkipReading(currentDate);
                    // Each day ends with a skip option the user can pick. setDoseCheckupFbgs later
                    // turns such a pick into a flag instead of a reading.
                    fbgsToday.add(specialSkipReading);
                    // The day's key is its formatted date, the same string added to orderList, so
                    // initFbgReview can look each list up.
                    mFbgsForAllDaysBundle.putSerializable(LocalizedDateUtil.formatDateForMids(currentDate), new ArrayList<>(fbgsToday));
                    readingListOrder.add(LocalizedDateUtil.formatDateForMids(currentDate));
                }

            } else {

                for(int i = (params.titrationPeriodLength -1); i >=0; i--){
                    //Note: Day 0 is start of titration period
                    Date currentDate = DateUtil.addDays(params.titrationPeriodStart, i);

                    List<GKReading> fbgsToday = CollectionUtility.filter(allReadings, reading -> {
                        return DateUtil.isSameDay(reading.timestampGMT, currentDate);
                    });

                    // Append a special skip reading for the day
                    GKReading specialSkipReading = MidsManager.getSpecialSkipReading(currentDate);
                    fbgsToday.add(specialSkipReading);
                    mFbgsForAllDaysBundle.putSerializable(LocalizedDateUtil.formatDateForMids(currentDate), new ArrayList<>(fbgsToday));
                    readingListOrder.add(LocalizedDateUtil.formatDateForMids(currentDate));
                }
            }

            // Send reading data back to calling context
            Bundle bundle = new Bundle();
            // initFbgReview reads fbgList and orderList back from this Bundle.
            bundle.putInt("titrationPeriod", params.titrationPeriodLength);
            bundle.putBundle("fbgList", mFbgsForAllDaysBundle);
            // The cast holds because readingListOrder was created as an ArrayList above.
            bundle.putStringArrayList("orderList", (ArrayList<String>) readingListOrder);

            return bundle;
        } else {
            Log.d(Logging.Tags.MIDS.toString(), "Has synced a reading in on the first day (" + currentDayStart.toString() + " - " + titrationPeriodEnd.toString() + ").");
            return null;
        }
    }

    /**
     * Returns the lowest real reading across all reviewed days, ignoring skip entries; on a tie it
     * takes the later timestamp. It returns null when allAvailableReadings holds no real reading.
     */
    public GKReading getLowestReading() {
        GKReading bestReading = null;
        for (Map.Entry<String, List<GKReading>> entry : allAvailableReadings.entrySet()) {
            for (GKReading possibleBestReading : entry.getValue()) {
                if (!MidsManager.isSpecialSkipReading(possibleBestReading)) {
                    // Bubble down the lowest reading. If 2 are the same, select the latest
                    if ((null == bestReading)
                            || (bestReading.getBgValue() > possibleBestReading.getBgValue())
                            || ((bestReading.getBgValue() == possibleBestReading.getBgValue())
                            && bestReading.timestampGMT.before(possibleBestReading.timestampGMT))) {
                        bestReading = possibleBestReading;
                    }
                }
            }
        }

        return bestReading;
    }

    /**
     * Among the doses within the safe range, returns the one with the smallest integer value. The
     * strict comparison keeps the first such dose on a tie. It returns null if the list is empty
     * or every dose is unsafe.
     */
    public DoseCheckupDoses.Dose getLowestSafestDose(List<DoseCheckupDoses.Dose> doseList) {

        DoseCheckupDoses.Dose lowestSafestDose = null;

        for (DoseCheckupDoses.Dose possible : doseList) {
            if (possible.isOutsideSafeRange()) {
                continue;
            } else if (lowestSafestDose == null || lowestSafestDose.getValueInt() > possible.getValueInt()) {
                lowestSafestDose = possible;
            }
        }

        return lowestSafestDose;
    }

    /**
     * Uses the plan's current dose as the reference dose and the consistency check for dosesVary.
     * It needs mDosesForConfirmation to be set.
     */
    public int getScenario() {
        GKTreatmentPlan plan = midsManager.getTreatmentPlan();

        return getDoseCheckupScenario(mDosesForConfirmation.getDoseList(), midsManager.getCurrentDose(plan),
                plan.safetyInstructions.maximumSingleDose, areDosesInconsisent());
    }

    /**
     * If more days have passed since the stored start than the plan's maximum period, the plan's
     * titrationPeriod is reported; otherwise the day difference is. Example: start 20 days ago
     * with a maximum of 14 reports plan.titrationPeriod. Target min, max and the FBG average are
     * converted through the user's preferences and cast; the average needs mDoseCheckupFbgs to be
     * set.
     */
    public Bundle getTargetRangeBundle(Context context) {
        GKTreatmentPlan plan = midsManager.getTreatmentPlan();
        Date titrationPeriodStart = MidsPrefs.getTitrationPeriodStart(context);

        MidsDateUtility midsDateUtility = MidsDateUtility.INSTANCE;
        Date nowDate = midsDateUtility.getNowUtc(context);

        int titrationPeriod;
        if (DateUtil.getDifferenceInDays(titrationPeriodStart, nowDate) > plan.getMaxPeriodLength()) {
            titrationPeriod = plan.titrationPeriod;
        } else {
            titrationPeriod = midsDateUtility.getDifferenceInMidsDays(titrationPeriodStart, nowDate);
        }

        GKPreferences prefs = AppPreferences.getGKPreferences(context);

        Bundle bundle = new Bundle();
        bundle.putInt("titrationPeriod", titrationPeriod);
        bundle.putInt("min", (int) ExtensionsKt.internalForPrefs(ConversionUtil.INSTANCE, plan.targetRangeMin, prefs));
        bundle.putInt("max", (int) ExtensionsKt.internalForPrefs(ConversionUtil.INSTANCE, plan.targetRangeMax, prefs));
        bundle.putFloat("average", (float) ExtensionsKt.internalForPrefs(ConversionUtil.INSTANCE, (int) getDoseCheckupFbgs().getAverageFbgRounded(), prefs));

        return bundle;
    }

    /**
     * True if any non-deleted meter, pump or CGM row has lastSyncTimestamp within the current GMT
     * day. The tables are checked in that order and the checks stop at the first match. A
     * SQLException yields false.
     */
    public boolean hasSyncedToday() {
        Date today = DateUtil.getStartOfDayGMT(DateUtil.getNowGMT());
        Date endOfDay = DateUtil.getEndOfDayGMT(DateUtil.getNowGMT());

        try {
            boolean hasSyncedToday;

            GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(mContext);
            hasSyncedToday = !helper.getMeterDao().queryBuilder()
                    .where()
                    .eq("softDeleted", false)
                    .and()
                    .between("lastSyncTimestamp", today, endOfDay)
                    .query()
                    .isEmpty();

            if (!hasSyncedToday) {
                hasSyncedToday = !helper.getPumpDao().queryBuilder()
                        .where()
                        .eq("softDeleted", false)
                        .and()
                        .between("lastSyncTimestamp", today, endOfDay)
                        .query()
                        .isEmpty();

                if (!hasSyncedToday) {
                    hasSyncedToday = !helper.getCgmDao().queryBuilder()
                            .where()
                            .eq("softDeleted", false)
                            .and()
                            .between("lastSyncTimestamp", today, endOfDay)
                            .query()
                            .isEmpty();
                }
            }

            return hasSyncedToday;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills allAvailableReadings in orderList order, which the LinkedHashMap keeps, and gives
     * every day a null selection. Earlier entries are not cleared, so a repeat call overwrites
     * matching days and keeps the others.
     */
    public void initFbgReview(Bundle fbgReviewDataBundle){
        Bundle fbgList = fbgReviewDataBundle.getBundle("fbgList");
        List<String> orderList = fbgReviewDataBundle.getStringArrayList("orderList");
        for (String entry: orderList) {
            allAvailableReadings.put(entry, (ArrayList<GKReading>) fbgList.getSerializable(entry));
        }

        for (Map.Entry<String, List<GKReading>> entry : allAvailableReadings.entrySet()) {
            userSelectedReadings.put(entry.getKey(), null);
        }
    }

    /**
     * The hypo bound is inclusive and the target bound exclusive. Example: hypo 70 and targetMin
     * 80 give true for an average of 70 and false for 80.
     */
    public boolean isFbgAvgBelowTargetAboveHypo() {
        GKTreatmentPlan plan = midsManager.getTreatmentPlan();
        int hypoThreshold = plan.safetyInstructions.hypoThreshold;
        int targetMin = plan.targetRangeMin;
        int fbgAvg = (int)mDoseCheckupFbgs.getAverageFbgRounded();

        return fbgAvg >= hypoThreshold && fbgAvg < targetMin;
    }

    public boolean isLowBgScenario () {
        GKTreatmentPlan plan = midsManager.getTreatmentPlan();
        return getDoseCheckupFbgs().areFbgsLow(plan.targetRangeMin);
    }

    /**
     * Posts a CONFIRM adjustment. The old dose is the user-entered dose when one was flagged,
     * otherwise pickerValue, and avgFbg fills both of the following arguments. Calls made while a
     * post is in flight return without any callback.
     */
    public void logDoseAdjustment(final Activity activity, int pickerValue, int avgFbg, final boolean dayZeroHypo, final LogAdjustmentListener listener) {

        //Prevent posting the adjustment again while one is in progress
        if (mPostingAdjustment) return;
        mPostingAdjustment = true;

        // Unboxing is covered because mUserEnteredDifferentDose is only set to true together with
        // mUserSelectedDose.
        int oldDose = mUserEnteredDifferentDose? mUserSelectedDose : pickerValue;
        midsManager.logDoseAdjustment(
                activity,
                GKPatientAdjustment.PatientAction.CONFIRM,
                oldDose,
                avgFbg,
                avgFbg,
                mDoseCheckupFbgs,
                mDosesForConfirmation.getAsArrayList(),
                () -> {
                    listener.onLogAdjustmentSuccess();
                    // Keeping the guard set for one more second after success blocks a second post
                    // from repeated taps in that window.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mPostingAdjustment = false;
                        }
                    }, 1000);
        }, () -> {
                    mPostingAdjustment = false;
                    listener.onLogAdjustmentError();
                });
    }

    /**
     * Posts a CONFIRM adjustment and, only after it succeeds, suspends through suspendAndSync. The
     * listener's success fires only when both steps succeed; a failure of either clears the guard
     * and reports an error.
     */
    public void logDoseAdjustmentAndSuspend(final Activity activity, int defaultDose, int suspentionDose, int currentDose, GKPatientAdjustment.SuspensionType suspensionType, final LogAdjustmentListener listener) {

        //Prevent posting the adjustment again while one is in progress
        if (mPostingAdjustment) return;
        mPostingAdjustment = true;
        midsManager.logDoseAdjustment(
                activity,
                GKPatientAdjustment.PatientAction.CONFIRM,
                defaultDose,
                suspentionDose,
                currentDose,
                mDoseCheckupFbgs,
                mDosesForConfirmation.getAsArrayList(),
                //Success callback, start suspension
                () -> MidsManager.sharedInstance().suspendAndSync(suspensionType, new MidsManager.MidsServerCallListener() {
                    @Override
                    public void onSuccess() {
                        listener.onLogAdjustmentSuccess();
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mPostingAdjustment = false;
                            }
                        }, 1000);
                    }

                    @Override
                    public void onError() {
                        mPostingAdjustment = false;
                        listener.onLogAdjustmentError();
                    }
                }), () -> {
                    mPostingAdjustment = false;
                    listener.onLogAdjustmentError();
                });
    }

    /**
     * Logs a rejected dose adjustment
     */
    public void logDoseRejection(Activity activity, int selectedAdjustment, final LogAdjustmentListener listener) {
        // The same in-flight guard as the confirm paths, so a rejection cannot overlap a
        // confirmation.
        if (mPostingAdjustment) return;
        mPostingAdjustment = true;

        // Despite its name, this holds a dose: the dose picked in this checkup, or the plan's
        // current dose if none was picked.
        int defaultAdjustment;
        if (mSelectedDose != null) {
            defaultAdjustment = mSelectedDose;
        } else {
            defaultAdjustment = midsManager.getCurrentDose(midsManager.getTreatmentPlan());
        }

        // A flagged user-entered dose overrides the default as the dose recorded with the REJECT
        // action.
        int selectedDose = mUserEnteredDifferentDose ? mUserSelectedDose : defaultAdjustment;

        midsManager.logDoseAdjustment(
                activity,
                GKPatientAdjustment.PatientAction.REJECT,
                selectedDose,
                selectedAdjustment,
                defaultAdjustment,
                mDoseCheckupFbgs,
                mDosesForConfirmation.getAsArrayList(),
                () -> {
                    listener.onLogAdjustmentSuccess();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mPostingAdjustment = false;
                }
            }, 1000);
                }, () -> {
            mPostingAdjustment = false;
            listener.onLogAdjustmentError();
        });
    }

    /**
     * Clears the different-dose flag but leaves the earlier mUserSelectedDose value in place.
     */
    public void sameDoseConfirmed(int suggestedDose) {
        mUserEnteredDifferentDose = false;
        mSelectedDose = suggestedDose;
    }
    /**
     * An explicit different pick goes through differentDoseConfirmed. A pick equal to the current
     * dose counts as the same dose. Any other value sets the flag and mUserSelectedDose but not
     * mSelectedDose. Example: current 10 and a dose of 12 with pickedDifferentDose false sets the
     * flag and 12, while getDoseAdjustmentParams still uses the previous mSelectedDose.
     */
    public void selectDose(int dose, boolean pickedDifferentDose) {
        if (pickedDifferentDose) {
            differentDoseConfirmed(dose);
        } else {
            if (dose == getCurrentDose()) {
                sameDoseConfirmed(dose);
            } else {
                mUserEnteredDifferentDose = true;
                mUserSelectedDose = dose;
            }
        }
    }

    /**
     * Getters & Setters
     */

    public DoseCheckupFbgs getDoseCheckupFbgs() {
        return mDoseCheckupFbgs;
    }

    public boolean getUserEnteredDifferentDose() {
        return mUserEnteredDifferentDose;
    }

    public Integer getUserSelectedDose() {
        return mUserSelectedDose;
    }

    /**
     * getDoseAdjustmentParams reads this flag, so it must be set before that call to suppress dose
     * increases.
     */
    public void setHadHypoAlert(boolean hadHypoAlert) {
        mHadHypoAlert = hadHypoAlert;
    }
}
