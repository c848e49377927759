/*
 * Computes blood-glucose and insulin statistics from reading entries, and loads those entries from
 * the ORMLite database for an inclusive date range. The query methods return lists of the entry
 * types that the calculators accept. calculateBgStats picks a CGM or meter path from the first
 * entry, getPerMeal buckets readings by hour of day into four MealStatistics, and calculateOverall
 * derives the average, extremes and readings per day. Range checks compare against
 * normalGlucoseMin and afterMealNormalGlucoseMax, with beforeMealNormalGlucoseMax applied to
 * meal-tag-1 meter readings, and HI/LO sentinel readings are replaced by interpreted numbers
 * before averaging. Apart from the logger, nothing is shared between calls.
 */
package com.garvelin.library.utilities;

import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKEvent;
import com.garvelin.data.gkmodels.GKInsulinEntry;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.gkmodels.cgms.GKCgmObject;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.data.gkmodels.pumps.GKBasal;
import com.garvelin.data.gkmodels.pumps.GKPumpObject;
import com.garvelin.data.gkmodels.pumps.GKPumpReading;
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal;
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.util.CollectionUtility;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Statistics {
    private static final Logging logger = Logging.getLoggerForThisClass();

    private static final String ERROR_QUERYING_READINGS = "Error querying readings";

    /**
     * Sentinel meaning high or low has not been set yet in calculateOverall; the loop replaces it
     * on the first entry.
     */
    private static final int UNINITIALIZED_BG_VALUE = -9999;

    /**
     * Tells getPerMeal whether meal tag 1 gets the before-meal limit (BG) or the same after-meal
     * limit as every other reading (CGM).
     */
    public enum ReadingsType {
        BG, CGM
    }

    /**
     * Result of calculateOverall; every field stays zero for an empty input list.
     */
    public static class OverallStatistics {
        public int average = 0;
        public int high = 0;
        public int low = 0;
        public double readingsPerDay = 0.0;
    }

    /**
     * Range counts and mean from calculateBgStats; this zeroed default is what a null or empty
     * input returns.
     */
    public static class BgStatistics {
        public int below = 0;
        public int inRange = 0;
        public int above = 0;
        public float average = 0.0f;
    }

    /**
     * Sums getInsulinValue over entries whose hasInsulin is true; other entries add nothing, so an
     * empty list gives 0.
     */
    public static <T extends GKInsulinEntry> float calculateTotalInsulin(List<T> entries) {
        float totalInsulin = 0.0f;

        for (T insulinEntry : entries) {
            if (insulinEntry.hasInsulin()) {
                totalInsulin += insulinEntry.getInsulinValue();
            }
        }

        return totalInsulin;
    }

    /**
     * Averages only the non-zero daily totals, so days without insulin do not pull the mean down:
     * [10, 0, 20] gives 30 / 2 = 15. If every total is zero or the list is empty, it returns 0
     * instead of dividing by zero.
     */
    public static float calculateAverageInsulin(List<Float> totalInsulinForDates) {
        float totalInsulin = 0.0f;
        int totalEntries = 0;

        for (Float total : totalInsulinForDates) {
            if (total != 0) {
                totalInsulin += total;
                totalEntries++;
            }
        }

        float averageInsulin = 0;
        if (totalEntries != 0) {
            averageInsulin = totalInsulin / totalEntries;
        }
        return averageInsulin;
    }

    /**
     * Tests below first, so a value under lowerBound is never counted as above. Meal tag 1 uses
     * upperBound and every other tag uses upperBoundNoMealTag. Counts are added to the existing
     * ones but total is overwritten with this list's size, so stats must start at zero, as
     * getPerMeal provides.
     */
    private static void mealReadingsToRanges(List<GKReadingEntry> readings, Statistics.MealStatistics stats, int lowerBound, int upperBound, int upperBoundNoMealTag) {
        for (GKReadingEntry reading : readings) {
            boolean tooLow = reading.getBgValue() < lowerBound;
            // meal tag 1 is checked against the before-meal limit
            boolean beforeMeal = reading.getMealTag() == 1;
            boolean tooHigh = reading.getBgValue() > (beforeMeal ? upperBound : upperBoundNoMealTag);

            if (tooLow) {
                stats.below++;
            } else if (tooHigh) {
                stats.above++;
            } else {
                stats.inRange++;
            }
        }

        stats.total = readings.size();
        stats.calculatePercentages();
    }

    /**
     * Range counts for one meal period plus whole-number percentages; after calculatePercentages
     * the three percentages always sum to exactly 100, because in-range takes the remainder.
     */
    public static class MealStatistics {
        public int below;
        public int inRange;
        public int above;
        public int total;
        public int percentageBelow;
        public int percentageInRange;
        public int percentageAbove;

        /**
         * With total zero, calculatePercentages divides 0 by 0 in float, giving NaN, which
         * Math.round turns into 0, so a fresh instance reports 0% above, 0% below and 100% in
         * range.
         */
        public MealStatistics() {
            below = 0;
            inRange = 0;
            above = 0;
            total = 0;
            calculatePercentages();
        }

        /**
         * Total is derived from the three counts, so the percentages agree with them.
         */
        public MealStatistics(int below, int inRange, int above) {
            this.below = below;
            this.inRange = inRange;
            this.above = above;
            this.total = below + inRange + above;
            calculatePercentages();
        }

        /**
         * Above and below are rounded independently and in-range gets the remainder. Example:
         * above 3, below 5, total 8 round to 38 and 63, summing 101, so above drops to 37 and
         * in-range is 0.
         */
        public void calculatePercentages() {
            this.percentageAbove = Math.round((float) 100 * this.above / this.total);
            this.percentageBelow = Math.round((float) 100 * this.below / this.total);

            // make sure we never return over 100 percentage
            if (this.percentageAbove + this.percentageBelow > 100) {
                this.percentageAbove -= 1;
            }

            this.percentageInRange = 100 - this.percentageAbove - this.percentageBelow;
        }
    }

    /**
     * Sums the counts and totals across the per-meal array; an empty array yields all zeros. The
     * percentage fields keep the values the no-argument constructor set (0, 0, 100);
     * calculatePercentages recomputes them from the summed counts.
     */
    public static MealStatistics aggregateMealStats(MealStatistics[] perMealStats) {
        MealStatistics total = new MealStatistics();

        int totalBelow = 0;
        int totalInRange = 0;
        int totalAbove = 0;
        int totalTotal = 0;

        for (MealStatistics stats : perMealStats) {
            totalBelow += stats.below;
            totalInRange += stats.inRange;
            totalAbove += stats.above;
            totalTotal += stats.total;
        }

        total.below = totalBelow;
        total.inRange = totalInRange;
        total.above = totalAbove;
        total.total = totalTotal;

        return total;
    }

    /**
     * Null or empty input gives zeroed stats. Only the first entry decides the path: if it is a
     * GKEgv the whole list goes through the CGM rules, otherwise through the meter rules, so the
     * list is expected to hold one kind.
     */
    public static BgStatistics calculateBgStats(List<GKReadingEntry> filteredEntries, GKPreferences preferences) {
        if (filteredEntries == null || filteredEntries.isEmpty()) {
            return new BgStatistics();
        }

        if (filteredEntries.get(0) instanceof GKEgv) {
            return calculateEgvBgStats(filteredEntries, preferences);
        } else {
            return calculateReadingBgStats(filteredEntries, preferences);
        }
    }

    /**
     * Maps each element to a Double with the mapper, then takes the median of those values.
     */
    public static <T> double getMedian(Collection<T> filteredEntries, CollectionUtility.Mapper<T, Double> mapper) {
        List<Double> doubleFiltered = CollectionUtility.map(filteredEntries, mapper);

        return getMedian(doubleFiltered);
    }

    /**
     * Sorts a copy, so the caller's list order is untouched. An odd count returns the middle
     * element and an even count the mean of the two central ones: [3, 1, 2, 5] sorts to [1, 2, 3,
     * 5], middle index 2, giving (2 + 3) / 2 = 2.5. An empty list throws IndexOutOfBoundsException
     * from get.
     */
    public static double getMedian(List<Double> entryBgValues) {
        List<Double> values = new ArrayList<>(entryBgValues);
        Collections.sort(values);

        int count = values.size();
        int middle = count / 2;
        double middleVal = values.get(middle);

        if (count % 2 == 1) {
            return middleVal;
        }

        double middleLeftVal = values.get(middle - 1);
        double center = (middleLeftVal + middleVal) / 2.0;

        return center;
    }

    /**
     * CGM values get no meal-tag check: only normalGlucoseMin and afterMealNormalGlucoseMax bound
     * the range, and every entry counts, unlike the meter path. The divisor is the list size,
     * which calculateBgStats has already checked is non-zero.
     */
    private static BgStatistics calculateEgvBgStats(List<GKReadingEntry> filteredEgvs, GKPreferences preferences) {
        int highBgTolerance = preferences.afterMealNormalGlucoseMax;
        int lowBgTolerance = preferences.normalGlucoseMin;

        BgStatistics bgStats = new BgStatistics();
        int totalCount = 0;
        for (GKReadingEntry entry : filteredEgvs) {
            int bgValue = entry.getBgValue();

            if (bgValue < lowBgTolerance) {
                bgStats.below++;
            } else if (bgValue > highBgTolerance) {
                bgStats.above++;
            } else {
                bgStats.inRange++;
            }

            // HI and LO sentinels are swapped for the EGV constants before summing, while the
            // range test above used the raw sentinel value.
            totalCount += bgValue == GKReading.BG_VALUE_HI ? GKEgv.EGV_VALUE_HI : bgValue == GKReading.BG_VALUE_LO ? GKEgv.EGV_VALUE_LO : bgValue;
        }

        bgStats.average = totalCount / (float) filteredEgvs.size();

        return bgStats;
    }

    /**
     * Entries not flagged for statistics are left out of both the counts and the average, so count
     * can end at zero even for a non-empty list, and the average is then 0.
     */
    private static BgStatistics calculateReadingBgStats(List<GKReadingEntry> filteredEntries, GKPreferences preferences) {
        int beforeMealLimit = preferences.beforeMealNormalGlucoseMax;
        int highBgTolerance = preferences.afterMealNormalGlucoseMax;
        int lowBgTolerance = preferences.normalGlucoseMin;

        BgStatistics bgStats = new BgStatistics();

        int count = 0;
        int totalValues = 0;
        for (GKReadingEntry entry : filteredEntries) {

            if (!entry.isUsedInStatistics()) {
                continue;
            }

            int bgValue = entry.getBgValue();
            int tag = entry.getMealTag();

            if (bgValue < lowBgTolerance) {
                bgStats.below++;
            } else if (bgValue > highBgTolerance || tag == 1 && bgValue > beforeMealLimit) {
                bgStats.above++;
            } else {
                bgStats.inRange++;
            }

            // Meter HI/LO sentinels are summed as the BG_INTERPRETED constants rather than the EGV
            // constants used on the CGM path.
            if (bgValue == GKReading.BG_VALUE_HI) {
                totalValues += GKReading.BG_INTERPRETED_VALUE_HI;
            } else if (bgValue == GKReading.BG_VALUE_LO) {
                totalValues += GKReading.BG_INTERPRETED_VALUE_LO;
            } else {
                totalValues += bgValue;
            }

            count++;
        }

        bgStats.average = count > 0 ? (totalValues / (float) count) : 0.0f;
        return bgStats;
    }

    /**
     * Reads the four meal start times and the range limits from preferences and delegates. For CGM
     * the meal-tag limit is set equal to the after-meal limit, so meal tag 1 makes no difference
     * to CGM classification.
     */
    public static MealStatistics[] getPerMeal(List<? extends GKReadingEntry> readings, GKPreferences preferences, ReadingsType type) {
        // converting meal start times stored in seconds to the hour of the day
        int breakfastBegin = DateUtil.getHourOfDayFromSeconds(preferences.breakfastBegin);
        int lunchBegin = DateUtil.getHourOfDayFromSeconds(preferences.lunchBegin);
        int dinnerBegin = DateUtil.getHourOfDayFromSeconds(preferences.dinnerBegin);
        int midnightSnackBegin = DateUtil.getHourOfDayFromSeconds(preferences.midnightSnackBegin);

        int lowerBound = preferences.normalGlucoseMin;
        int upperBoundDefault = preferences.afterMealNormalGlucoseMax;
        int upperBoundForMealTag = type == ReadingsType.BG ? preferences.beforeMealNormalGlucoseMax : upperBoundDefault;

        return getPerMeal(readings, breakfastBegin, lunchBegin, dinnerBegin, midnightSnackBegin, lowerBound, upperBoundForMealTag, upperBoundDefault);
    }

    /**
     * Each reading goes to the first matching hour window; the night window wraps past midnight,
     * taking hours from midnightSnackBegin on and before breakfastBegin. With starts 6, 11, 17 and
     * 22, hours 23 and 3 both go to night. A reading matching no condition is dropped. Insertion
     * at index 0 leaves each bucket in reverse input order.
     */
    private static MealStatistics[] getPerMeal(List<? extends GKReadingEntry> readings, int breakfastBegin, int lunchBegin, int dinnerBegin, int midnightSnackBegin, int lowerBound, int upperBoundWithMealTag, int upperBoundNoMealTag) {
        List<GKReadingEntry> collectedReadings = new ArrayList<>();
        List<GKReadingEntry> collectedLunch = new ArrayList<>();
        List<GKReadingEntry> collectedDinner = new ArrayList<>();
        List<GKReadingEntry> collectedMidnight = new ArrayList<>();

        for (int i = 0; i < readings.size(); i++) {
            GKReadingEntry reading = readings.get(i);
            // grouping readings for breakfast, lunch, dinner and midnight
            int hour = DateUtil.getHourOfDayGMT(reading.getTimestamp());
            if (hour >= breakfastBegin && hour < lunchBegin) {
                collectedReadings.add(0, reading);
            } else if (hour >= lunchBegin && hour < dinnerBegin) {
                collectedLunch.add(0, reading);
            } else if (hour >= dinnerBegin && hour < midnightSnackBegin) {
                collectedDinner.add(0, reading);
            } else if ((hour >= midnightSnackBegin) || (hour < breakfastBegin)) {
                collectedMidnight.add(0, reading);
            }
        }

        // The array is sized by the enum and indexed by MealType.getValue, so those values must
        // run from 0 to count - 1.
        MealStatistics[] mealStats = new MealStatistics[MealType.values().length];
        for (int i = 0; i < mealStats.length; i++) {
            mealStats[i] = new Statistics.MealStatistics();
        }

        // collectedReadings holds the breakfast-window readings.
        mealReadingsToRanges(collectedReadings, mealStats[MealType.MORNING.getValue()], lowerBound, upperBoundWithMealTag, upperBoundNoMealTag);
        mealReadingsToRanges(collectedLunch, mealStats[MealType.AFTERNOON.getValue()], lowerBound, upperBoundWithMealTag, upperBoundNoMealTag);
        mealReadingsToRanges(collectedDinner, mealStats[MealType.EVENING.getValue()], lowerBound, upperBoundWithMealTag, upperBoundNoMealTag);
        mealReadingsToRanges(collectedMidnight, mealStats[MealType.NIGHT.getValue()], lowerBound, upperBoundWithMealTag, upperBoundNoMealTag);

        return mealStats;
    }

    /**
     * Returns all-zero stats for an empty list. HI/LO sentinels are replaced per entry by the CGM
     * or meter interpretation, depending on whether that entry is a GKCgmObject, so mixed lists
     * work. The average is rounded to the nearest integer.
     */
    public static OverallStatistics calculateOverall(List<? extends GKReadingEntry> entries, Date startDateInclusive, Date endDateInclusive) {
        OverallStatistics stats = new OverallStatistics();
        if (entries.size() == 0) {
            return stats;
        }

        int high = UNINITIALIZED_BG_VALUE;
        int low = UNINITIALIZED_BG_VALUE;
        long sum = 0;
        for (int i = 0; i < entries.size(); i++) {
            GKReadingEntry reading = entries.get(i);
            int value = reading.getBgValue();

            boolean isCgm = reading instanceof GKCgmObject;
            if (value == GKReading.BG_VALUE_HI) {
                value = isCgm ? GKEgv.EGV_VALUE_HI : GKReading.BG_INTERPRETED_VALUE_HI;
            } else if (value == GKReading.BG_VALUE_LO) {
                value = isCgm ? GKEgv.EGV_VALUE_LO : GKReading.BG_INTERPRETED_VALUE_LO;
            }

            sum += value;

            // The sentinel check makes the first value set both extremes, whatever its value.
            if (value > high || high == UNINITIALIZED_BG_VALUE) {
                high = value;
            }
            if (value < low || low == UNINITIALIZED_BG_VALUE) {
                low = value;
            }
        }

        stats.average = Math.round(sum / (float) entries.size());
        stats.high = high;
        stats.low = low;

        // Both dates are inclusive, so one day is added: if getDifferenceInDaysGMT returns 6, days
        // is 7 and 14 readings give 2.0 per day.
        int days = DateUtil.getDifferenceInDaysGMT(startDateInclusive, endDateInclusive) + 1;
        stats.readingsPerDay = entries.size() / (double) days;
        return stats;
    }

    /**
     * Combines meter readings and pump-reported readings in the inclusive range, skipping
     * soft-deleted rows and manual pump entries. mealTag 0 applies no meal filter; otherwise a
     * meter reading matches on either its user or its meter tag, and a pump reading on the MealTag
     * constant at index mealTag. Each query orders by value descending, but the result is meter
     * rows followed by pump rows, not one sorted list.
     */
    public static List<GKReadingEntry> getReadings(GarvelinDatabaseHelper databaseHelper, Date startDateInclusive, Date endDateInclusive, int mealTag) {
        List<GKReadingEntry> readings = new ArrayList<>();
        try {
            QueryBuilder<GKReading, String> bgQueryBuilder = databaseHelper.getReadingDao().queryBuilder();
            QueryBuilder<GKPumpReading, String> pumpQueryBuilder = databaseHelper.getPumpReadingDao().queryBuilder();

            PreparedQuery<GKReading> bgQuery;
            PreparedQuery<GKPumpReading> pumpQuery;

            if (mealTag == 0) {
                bgQuery = bgQueryBuilder.orderBy("bg", false).where()
                        .eq("softDeleted", false)
                        .and().ge("timestamp", startDateInclusive)
                        .and().le("timestamp", endDateInclusive)
                        .prepare();
                pumpQuery = pumpQueryBuilder.orderBy("value", false).where()
                        .eq("softDeleted", false)
                        .and().ge("pumpTimestamp", startDateInclusive)
                        .and().le("pumpTimestamp", endDateInclusive)
                        .and().ne("type", GKPumpReading.Type.MANUAL)
                        .prepare();
            } else {
                // The nested and/or calls build (not deleted AND within range) AND (userMealTag OR
                // meterMealTag equals mealTag).
                Where<GKReading, String> bgQueryWhere = bgQueryBuilder.orderBy("bg", false).where();
                bgQueryWhere
                        .and(bgQueryWhere.and(bgQueryWhere.eq("softDeleted", false),
                                        bgQueryWhere.ge("timestamp", startDateInclusive),
                                        bgQueryWhere.le("timestamp", endDateInclusive)),
                                bgQueryWhere.or(bgQueryWhere.eq("userMealTag", mealTag), bgQueryWhere.eq("meterMealTag", mealTag))
                        );
                bgQuery = bgQueryWhere.prepare();

                Where<GKPumpReading, String> pumpQueryWhere = pumpQueryBuilder.orderBy("value", false).where();
                // The MealTag lookup is by array index, so a mealTag outside its range throws
                // ArrayIndexOutOfBoundsException, which the SQLException handler does not catch.
                pumpQueryWhere.and(pumpQueryWhere.and(pumpQueryWhere.eq("softDeleted", false),
                        pumpQueryWhere.ge("pumpTimestamp", startDateInclusive),
                        pumpQueryWhere.le("pumpTimestamp", endDateInclusive))
                        , pumpQueryWhere.eq("mealTag", GKPumpReading.MealTag.values()[mealTag])
                        , pumpQueryWhere.ne("type", GKPumpReading.Type.MANUAL)
                );

                pumpQuery = pumpQueryWhere.prepare();
            }

            // If the pump query fails, the meter readings already added here stay in the returned
            // list after the error is logged.
            readings.addAll(databaseHelper.getReadingDao().query(bgQuery));
            readings.addAll(databaseHelper.getPumpReadingDao().query(pumpQuery));
        } catch (SQLException e) {
            logger.e(ERROR_QUERYING_READINGS, e);
            EventLogging.logCrashlyticsException(new Exception(ERROR_QUERYING_READINGS, e));
        }
        return readings;
    }

    /**
     * Returns non-deleted EGVs whose displayTime lies in the inclusive range, highest glucoseValue
     * first; on a query error it logs and returns an empty list.
     */
    public static List<GKReadingEntry> getEgvs(GarvelinDatabaseHelper databaseHelper, Date startDateInclusive, Date endDateInclusive) {
        List<GKReadingEntry> egvs = new ArrayList<>();
        try {
            egvs.addAll(databaseHelper.getEgvDao().queryBuilder().orderBy("glucoseValue", false).where()
                    .eq("softDeleted", false)
                    .and().ge("displayTime", startDateInclusive)
                    .and().le("displayTime", endDateInclusive)
                    .query());
        } catch (SQLException e) {
            logger.e("Error querying EGVs", e);
            EventLogging.logCrashlyticsException(new Exception("Error querying EGVs", e));
        }
        return egvs;
    }

    /**
     * Uses timestampFieldForClass to pick the date column, then restricts to the inclusive range
     * on it, non-deleted rows and the caller's whereClauses. Errors are logged and leave the
     * returned list empty.
     */
    public static <T extends GKObject> List<T> getObjects(Class<T> klass, Dao<T, String> dao, QueryBuilder<T, String> queryBuilder, Date startDateInclusive, Date endDateInclusive, Where<T, String> whereClauses) {
        List<T> egvs = new ArrayList<>();
        try {
            Where<T, String> baseWhere = queryBuilder.where();
            String timestampField = timestampFieldForClass(klass);
            baseWhere.ge(timestampField, startDateInclusive)
                    .and().le(timestampField, endDateInclusive)
                    .and(baseWhere.eq("softDeleted", false), whereClauses);

            PreparedQuery<T> query = baseWhere.prepare();
            egvs.addAll(dao.query(query));
        } catch (SQLException e) {
            logger.e(ERROR_QUERYING_READINGS, e);
            EventLogging.logCrashlyticsException(new Exception(ERROR_QUERYING_READINGS, e));
        }
        return egvs;
    }

    /**
     * The checks run in the order event, pump, CGM, so a class matching more than one gets the
     * first; any other class yields null.
     */
    public static String timestampFieldForClass(Class<? extends GKObject> klass) {
        String timestampField;
        if (GKEvent.class.isAssignableFrom(klass)) {
            timestampField = "timestamp";
        } else if (GKPumpObject.class.isAssignableFrom(klass)) {
            timestampField = "pumpTimestamp";
        } else if (GKCgmObject.class.isAssignableFrom(klass)) {
            timestampField = "displayTime";
        } else {
            timestampField = null;
        }
        return timestampField;
    }

    /**
     * Same rounding as MealStatistics.calculatePercentages, but the total is summed from the three
     * counts. With all counts zero, both divisions give NaN, which rounds to 0, so the result is
     * 100.
     */
    public static int calculateInRangeRoundedPercentage(BgStatistics stats) {
        int total = stats.below + stats.inRange + stats.above;
        int aboveRoundedPercentage = Math.round((float) 100 * stats.above / total);
        int belowRoundedPercentage = Math.round((float) 100 * stats.below / total);
        // make sure we never return over 100 percentage
        if (aboveRoundedPercentage + belowRoundedPercentage > 100) {
            aboveRoundedPercentage -= 1;
        }

        return 100 - aboveRoundedPercentage - belowRoundedPercentage;
    }

    /**
     * Uses the stored total rather than summing the counts, so it relies on total matching them,
     * as the constructors and mealReadingsToRanges keep it.
     */
    public static int calculateInRangeRoundedPercentage(MealStatistics mealStats) {
        int aboveRoundedPercentage = Math.round((float) 100 * mealStats.above / mealStats.total);
        int belowRoundedPercentage = Math.round((float) 100 * mealStats.below / mealStats.total);
        // make sure we never return over 100 percentage
        if (aboveRoundedPercentage + belowRoundedPercentage > 100) {
            aboveRoundedPercentage -= 1;
        }

        return 100 - aboveRoundedPercentage - belowRoundedPercentage;
    }

    /**
     * Adds rate times running hours for each basal, with startTime and duration in seconds within
     * one day. Example: rate 1.2 starting at 82800 for 7200 seconds is cut to 3600 seconds, adding
     * 1.2. A basal of any other subclass counts with rate 0.
     */
    public static float calculateTotalBasalsInsulinForDate(List<GKBasal> basals) {
        float total = 0.0f;

        for (GKBasal basal : basals) {
            long hourStartTime = basal.startTime;
            // basals running past the end of the day are cut off at 86400 seconds
            long hourEndTime = Math.min(basal.startTime + basal.duration, 86400L);
            long hourDuration = hourEndTime - hourStartTime;

            float rate = 0.0f;
            if (basal instanceof GKScheduledBasal) {
                GKScheduledBasal scheduledBasal = (GKScheduledBasal) basal;
                rate = scheduledBasal.rate;
            } else if (basal instanceof GKTemporaryBasal) {
                GKTemporaryBasal temporaryBasal = (GKTemporaryBasal) basal;
                rate = temporaryBasal.rate;
            }

            total += rate * (hourDuration / 3600.0f);
        }
        return total;
    }

    public static int getColorForAverageValue(BgStatistics stats, GKPreferences preferences) {
        return getColorForAverageValue(stats.average, preferences);
    }

    /**
     * Both limits count as in range: an average exactly equal to either limit gets the in-range
     * color.
     */
    public static int getColorForAverageValue(double average, GKPreferences preferences) {
        if (average > preferences.afterMealNormalGlucoseMax) {
            return AdapterUtility.COLOR_ABOVE;
        } else if (average < preferences.normalGlucoseMin) {
            return AdapterUtility.COLOR_BELOW;
        }

        return AdapterUtility.COLOR_IN_RANGE;
    }

    /**
     * Each value is an index into the array that getPerMeal returns.
     */
    public enum MealType {
        MORNING(0), AFTERNOON(1), EVENING(2), NIGHT(3);

        private final int value;

        MealType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }
}
