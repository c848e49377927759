/*
 * Groups the FBG readings of confirmed or rejected plan adjustments into consecutive seven-day
 * buckets and turns each bucket's average into a graph entry. The constructor copies and reverses
 * the adjustment list. populateWeekMap then builds the buckets in date order in a LinkedHashMap
 * and files each reading into the first bucket that covers its timestamp. getFbgGraphEntry() reads
 * that map newest week first, and hasData reports whether any bucket received a reading. All
 * bucketing happens once, at construction; later calls only read the map.
 */
package com.garvelin.mids.util;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.library.datasource.DailyAverageStats;
import com.garvelin.library.datasource.DailyBgStats;
import com.garvelin.mids.core.MidsState;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

/**
 * Transforms MIDS Fbg data to DailyBgStats.
 */
public class FbgGraphUtil {

    /**
     * Keys are week ranges, inserted oldest to newest; each value holds the readings that fell
     * inside that range.
     */
    private LinkedHashMap<MidsState.CompletedPlanData, MidsWeekData> mWeekMap;
    private List<GKPatientAdjustment> mPlanAdjustments;

    public FbgGraphUtil(List<GKPatientAdjustment> planAdjustments) {
        // Copies before reversing, so the caller's list keeps its order. After the reversal, the
        // first filtered adjustment supplies the start date and the last one supplies the end
        // date.
        mPlanAdjustments = new ArrayList<>(planAdjustments);
        Collections.reverse(mPlanAdjustments);
        mWeekMap = new LinkedHashMap<>();
        populateWeekMap();
    }

    /**
     * Sorts by timestamp and takes the earliest reading, so the adjustment needs a non-empty
     * fbgValues array.
     */
    private Date getDateOfFirstReading(GKPatientAdjustment adjustment) {
        Date firstReading = getSortedFbgValues(adjustment).get(0).timestamp;
        return firstReading;
    }

    private Date getDateOfLastReading(GKPatientAdjustment adjustment) {
        List<GKPatientAdjustment.Attribute> fbgValues = getSortedFbgValues(adjustment);
        Date lastReading = getSortedFbgValues(adjustment).get(fbgValues.size() - 1).timestamp;
        return lastReading;
    }

    /**
     * Returns a new sorted list and leaves the adjustment's own array in its original order.
     */
    private List<GKPatientAdjustment.Attribute> getSortedFbgValues(GKPatientAdjustment adjustment) {
        return Stream.of(Arrays.asList(adjustment.fbgValues))
                .sorted((Comparator<GKPatientAdjustment.Attribute>) (lhs, rhs) -> lhs.timestamp.compareTo(rhs.timestamp))
                .collect(Collectors.toList());
    }

    private void populateWeekMap() {
        //Keep only the adjustments the patient confirmed or rejected
        List<GKPatientAdjustment> adjustments = Stream.of(mPlanAdjustments)
                .filter(adjustment -> adjustment.patientAction == GKPatientAdjustment.PatientAction.CONFIRM
                        || adjustment.patientAction == GKPatientAdjustment.PatientAction.REJECT)
                .collect(Collectors.toList());

        // Only the first and last filtered adjustments must have fbgValues, because they set the
        // date range; the ones in between are null-checked later. An empty filter result leaves
        // the map empty, so hasData returns false.
        if (adjustments.isEmpty() || adjustments.get(0).fbgValues == null || adjustments.get(adjustments.size()-1).fbgValues == null) {
            return;
        }

        Date firstDate = DateUtil.getStartOfDayGMT(getDateOfFirstReading(adjustments.get(0)));
        Date lastDate = DateUtil.getEndOfDayGMT(getDateOfLastReading(adjustments.get(adjustments.size()-1)));

        // The loop below is inclusive, so it makes maximumWeeks + 1 buckets. A difference of 0 is
        // raised to 1, so at least two buckets are created.
        int maximumWeeks = DateUtil.getDifferenceWeeks(firstDate, lastDate);
        if (maximumWeeks == 0) {
            maximumWeeks = 1;
        }

        Date startDate = firstDate;

        for (int i = 0; i <= maximumWeeks; i++) {
            // Each bucket runs from its start to the end of the GMT day six days later. The next
            // bucket starts DAYS_PER_WEEK days after this one.
            Date endDate = DateUtil.getEndOfDayGMT(DateUtil.addDays(startDate, 6));
            MidsState.CompletedPlanData data = new MidsState.CompletedPlanData(startDate, endDate);
            mWeekMap.put(data, new MidsWeekData());
            startDate = DateUtil.addDays(startDate, DateUtil.DAYS_PER_WEEK);
        }

        //Add FBG values to each week
        for (int i = 0; i < adjustments.size(); i++) {
            GKPatientAdjustment.Attribute[] fbgValues = adjustments.get(i).fbgValues;
            if (fbgValues != null) {
                for (GKPatientAdjustment.Attribute value : fbgValues) {
                    for (MidsState.CompletedPlanData key : mWeekMap.keySet()) {
                        // The break files each reading in the first matching bucket only, so no
                        // reading is counted twice. Readings that match no bucket are not added
                        // anywhere.
                        if (key.isDateBetweenStartAndEnd(value.timestamp)) {
                            mWeekMap.get(key).add(value);
                            break;
                        }
                    }
                }
            }
        }
    }

    public List<MidsFbgGraphEntry> getFbgGraphEntry() {
        List<MidsFbgGraphEntry> fbgGraphEntryList = new ArrayList<>();

        for (Map.Entry<MidsState.CompletedPlanData, MidsWeekData> entry : mWeekMap.entrySet()) {
            MidsState.CompletedPlanData key = entry.getKey();
            MidsWeekData value = entry.getValue();

            MidsFbgGraphEntry fbgGraphEntry = getFbgGraphEntry(key.getEndDate(), key.getStartDate(), value.getAverage());
            fbgGraphEntryList.add(fbgGraphEntry);
        }

        // order: from latest week to oldest week
        Collections.reverse(fbgGraphEntryList);
        return fbgGraphEntryList;
    }

    /**
     * Returns true as soon as any bucket holds a reading. The null check never decides the result,
     * because every MidsWeekData creates its list in its constructor.
     */
    public boolean hasData() {
        for (MidsState.CompletedPlanData key : mWeekMap.keySet()) {
            if (MidsWeekData.getList(mWeekMap.get(key)) != null && !MidsWeekData.getList(mWeekMap.get(key)).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clamps non-positive averages to 0, so an empty week (average 0) and a negative average both
     * produce a zero-valued entry. The remaining DailyBgStats arguments are always 0, 0 and an
     * empty list.
     */
    public MidsFbgGraphEntry getFbgGraphEntry(Date start, Date end, int averageBg) {
        if (averageBg > 0) {
            return new MidsFbgGraphEntry(new DailyBgStats(start, end, new DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(averageBg), 0, 0,Collections.emptyList()));
        } else {
            return new MidsFbgGraphEntry(new DailyBgStats(start, end, new DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(0), 0, 0,Collections.emptyList()));
        }
    }

    public static class MidsFbgGraphEntry {
        public DailyBgStats dailyBgStats;

        MidsFbgGraphEntry(DailyBgStats dailyBgStats) {
            this.dailyBgStats = dailyBgStats;
        }
    }

    private static class MidsWeekData {
        private List<GKPatientAdjustment.Attribute> mList;

        MidsWeekData() {
            mList = new ArrayList<>();
        }

        static List getList(MidsWeekData data) {
            return data.mList;
        }

        /**
         * Maps the HI and LO sentinel readings to their interpreted values before averaging; all
         * other values pass through unchanged.
         */
        private double normalizeBgValue(double value) {
            if (value == GKReading.BG_VALUE_HI.intValue()){
                return GKReading.BG_INTERPRETED_VALUE_HI;
            }

            if (value == GKReading.BG_VALUE_LO.intValue()){
                return GKReading.BG_INTERPRETED_VALUE_LO;
            }
            return value;
        }

        public void add(GKPatientAdjustment.Attribute attribute) {
            mList.add(attribute);
        }

        /**
         * Normalizes each reading, truncates it to int, converts it with internalToMgdl and sums
         * the results. Integer division truncates the mean before Math.floor sees it, and
         * mgdlToInternal converts that mean back. For example, 100, 101 and 103 mg/dL sum to 304,
         * and 304 / 3 gives 101. An empty week returns 0.
         */
        public int getAverage() {
            // Calculates average BG from glucose values list
            int size = mList.size();
            if (size == 0) return 0;

            int total = 0;

            for (GKPatientAdjustment.Attribute reading : mList) {
                double value = normalizeBgValue(reading.value);
                total += ConversionUtil.internalToMgdl((int) value);
            }
            // calculate average:
            return ConversionUtil.mgdlToInternal(Math.floor(total / mList.size()));
        }
    }
}
