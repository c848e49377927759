/*
 * Turns a list of glucose readings into statistics for a date range: per-bucket averages for a
 * chart, and one overall summary with range percentages. getStatsByDay walks the readings from
 * newest to oldest. It closes a bucket each time a reading falls before the current bucket start,
 * then pads empty buckets back to startDate. getFullStats makes one pass that tallies sums,
 * meal-tagged averages and range counts. Both skip pump readings of type MANUAL and swap the LO/HI
 * marker values for their interpreted numbers through the same helpers.
 */
package com.garvelin.stats

import android.content.Context

import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.datasource.DailyBgStats
import com.garvelin.util.DateUtil
import com.garvelin.util.PercentagesUtil

import java.util.Date

import math.MathUtil

import app.preferences.AppPreferences

import com.annimon.stream.IntStream
import com.annimon.stream.Stream

class ReadingStatsComputer : StatsComputer<GKReadingEntry> {
    override fun getStatsByDay(
        context: Context,
        sortedObjects: List<GKReadingEntry>,
        startDate: Date,
        endDate: Date,
        sourceDevices: List<GKSyncDevice>
    ): List<DailyBgStats> {
        val dateSpan = DateUtil.getDateIntervalSpan(startDate, endDate)
        // Spans of 15 days or fewer keep each bucket's individual readings; longer spans carry
        // only average, min and max.
        val shouldShowAll = dateSpan <= 15
        // Longer ranges are grouped into weekly or monthly buckets
        val period = if (MathUtil.roundFloat(dateSpan.toFloat()) > 91) 30 else if (MathUtil.roundFloat(
                dateSpan.toFloat()
            ) > 31
        ) 7 else 1
        // latestIndex is the exclusive upper end of the readings not yet placed in a bucket; it
        // starts just past the last element.
        var latestIndex = sortedObjects.size
        // Buckets are anchored at the start of endDate's GMT day and step backwards. The walk
        // assumes sortedObjects is ascending by timestamp, so each bucket holds readings at or
        // after currentDate.
        var currentDate = DateUtil.getStartOfDayGMT(endDate)
        var dayObjects: List<GKReadingEntry>
        val statsByDay: MutableList<DailyBgStats> = ArrayList()
        // Walk from the newest reading back, closing a bucket whenever a reading falls before it
        for (i in latestIndex - 1 downTo 0) {
            val objectDate = sortedObjects[i].timestamp
            // This is a while loop because a gap of several periods emits one empty bucket per
            // skipped period. Example: period 1 and only a reading on D-3 yields empty buckets D,
            // D-1 and D-2, and the reading lands in D-3 after the loop.
            while (currentDate.after(objectDate)) {
                // Readings i+1 to latestIndex-1 are the ones at or after currentDate. When i+1
                // equals latestIndex there are none, and an empty list is used.
                dayObjects =
                    if (i + 1 < latestIndex) sortedObjects.subList(
                        i + 1,
                        latestIndex
                    ) else ArrayList()
                val dailyBgStats = getDailyBgStats(shouldShowAll, currentDate, dayObjects)
                statsByDay.add(dailyBgStats)
                currentDate = DateUtil.getDateOfFutureNumberOfDaysForDateGMT(
                    currentDate,
                    -1 * period
                )
                // Everything above i is now placed, so the next bucket's readings end at i+1.
                latestIndex = i + 1
            }
        }
        // The remaining readings, down to the oldest, go into the bucket at currentDate. With an
        // empty sortedObjects this still emits one empty bucket for endDate's day.
        dayObjects = sortedObjects.subList(0, latestIndex)
        statsByDay.add(getDailyBgStats(shouldShowAll, currentDate, dayObjects))
        // Padding continues until currentDate is no longer after startDate, so the list runs
        // newest first and its last bucket may land on or before startDate.
        while (currentDate.after(startDate)) {
            currentDate = DateUtil.getDateOfFutureNumberOfDaysForDateGMT(
                currentDate,
                -1 * period
            )
            // Detailed padding buckets get a zero average, zero min/max and no readings; grouped
            // ones use the two-argument constructor with endDate.
            if (shouldShowAll) {
                statsByDay.add(
                    DailyBgStats(
                        currentDate,
                        null,
                        DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(0),
                        0,
                        0,
                        emptyList()
                    )
                )
            } else {
                statsByDay.add(DailyBgStats(currentDate, endDate))
            }
        }
        return statsByDay
    }

    override fun getFullStats(
        context: Context,
        objects: List<GKReadingEntry>,
        sourceDevices: List<GKSyncDevice>
    ): ReadingStats {
        val appPrefs = AppPreferences.getGKPreferences(context)
        if (objects.isEmpty()) {
            return ReadingStats.EMPTY
        }
        var count = 0
        var sum = 0.0
        var sumBeforeMeal = 0.0
        var beforeMealCount = 0
        var sumAfterMeal = 0.0
        var afterMealCount = 0
        var maxValue = Int.MIN_VALUE
        var minValue = Int.MAX_VALUE
        var countVeryHigh = 0
        var countHigh = 0
        var countInRange = 0
        var countLow = 0
        var countVeryLow = 0
        for (reading in objects) {
            // Manual pump readings are left out of every tally, including count, min and max.
            if (isManualReading(reading)) {
                continue
            }
            count += 1
            // Sums and range checks use the LO/HI-interpreted value.
            val value = getStatsBgValue(reading)
            val bgValue = value.toDouble()
            sum += bgValue

            // Readings with other mealTag values count only toward the overall average.
            val isBeforeMeal = reading.mealTag == 1
            val isAfterMeal = reading.mealTag == 2

            if (isBeforeMeal) {
                sumBeforeMeal += bgValue
                beforeMealCount += 1
            } else if (isAfterMeal) {
                sumAfterMeal += bgValue
                afterMealCount += 1
            }

            // The very-high and very-low limits are tested first, so such a value is never counted
            // as plain high or low. Any reading not tagged before-meal, untagged ones included, is
            // judged against afterMealNormalGlucoseMax.
            if (value > EgvStatsComputer.VERY_HIGH_LIMIT) {
                countVeryHigh++
            } else if (value < EgvStatsComputer.VERY_LOW_LIMIT) {
                countVeryLow++
            } else if (isBeforeMeal && value > appPrefs.beforeMealNormalGlucoseMax || !isBeforeMeal && value > appPrefs.afterMealNormalGlucoseMax) {
                countHigh++
            } else if (value < appPrefs.normalGlucoseMin) {
                countLow++
            } else {
                countInRange++
            }

            // Max and min use the raw bgValue, not the interpreted one. If every reading is manual
            // they stay at Int.MIN_VALUE and Int.MAX_VALUE.
            if (reading.bgValue > maxValue) {
                maxValue = reading.bgValue
            }

            if (reading.bgValue < minValue) {
                minValue = reading.bgValue
            }
        }
        // Indexes 0 to 4 below read the results back in the same order as these counts.
        val statsWithPercentages = PercentagesUtil.calculateIntegerPercentages(
            listOf(
                countInRange,
                countVeryHigh,
                countHigh,
                countLow,
                countVeryLow
            )
        )
        return ReadingStats(
            sourceDevices,
            count,
            normalizeDouble(sum, count),
            normalizeDouble(sumBeforeMeal, beforeMealCount),
            normalizeDouble(sumAfterMeal, afterMealCount),
            statsWithPercentages[0],
            statsWithPercentages[1],
            statsWithPercentages[2],
            statsWithPercentages[3],
            statsWithPercentages[4],
            maxValue,
            minValue
        )
    }

    /**
     * Both modes average only non-manual readings. Detailed mode attaches those readings with
     * min/max of 0, while grouped mode computes min and max.
     */
    private fun getDailyBgStats(
        shouldShowAll: Boolean,
        date: Date,
        dayObjects: List<GKReadingEntry>
    ): DailyBgStats {
        if (shouldShowAll) {
            val readingsWithoutManual: MutableList<GKReadingEntry> = ArrayList()
            val manualReadings: MutableList<GKReadingEntry> = ArrayList()
            for (reading in dayObjects) {
                if (isManualReading(reading)) {
                    manualReadings.add(reading)
                } else {
                    readingsWithoutManual.add(reading)
                }
            }
            return DailyBgStats(
                date,
                null,
                DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(averageBg(dayObjects)),
                0,
                0,
                readingsWithoutManual
            )
        }
        return DailyBgStats(
            date, null,
            DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(averageBg(dayObjects)),
            minBg(dayObjects), maxBg(dayObjects)
        )
    }

    /**
     * Integer division truncates: a sum of 251 over 2 readings gives 125. A zero sum, as for an
     * empty or all-manual list, returns 0 before any division by a zero count.
     */
    private fun averageBg(bgValues: List<GKReadingEntry>): Int {
        val bgSum = getStream(bgValues).sum()
        return if (bgSum == 0) 0 else bgSum / getNormalReadingsCount(bgValues)
    }

    /**
     * An empty or all-manual bucket yields Int.MAX_VALUE.
     */
    private fun minBg(bgValues: List<GKReadingEntry>): Int {
        return getStream(bgValues).min().orElse(Int.MAX_VALUE)
    }

    /**
     * An empty or all-manual bucket yields 0.
     */
    private fun maxBg(bgValues: List<GKReadingEntry>): Int {
        return getStream(bgValues).max().orElse(0)
    }

    private fun getNormalReadingsCount(bgValues: List<GKReadingEntry>): Int {
        return Stream.of(bgValues)
            .filter { current: GKReadingEntry? -> isNotManualReading(current!!) }
            .count().toInt()
    }

    /**
     * This stream, shared by the average, min and max helpers, drops manual readings and maps
     * LO/HI markers.
     */
    private fun getStream(bgValues: List<GKReadingEntry>): IntStream {
        return Stream.of<GKReadingEntry?>(bgValues)
            .filter { current: GKReadingEntry? -> isNotManualReading(current!!) }
            .mapToInt { current: GKReadingEntry? -> getStatsBgValue(current!!) }
    }

    private fun isNotManualReading(reading: GKReadingEntry): Boolean {
        return !isManualReading(reading)
    }

    private fun isManualReading(reading: GKReadingEntry): Boolean {
        // Only a GKPumpReading can be manual; other entry types never are.
        return reading is GKPumpReading && reading.type === GKPumpReading.Type.MANUAL
    }

    /**
     * Each marker check is skipped when its constant is null; values matching neither marker pass
     * through unchanged.
     */
    private fun getStatsBgValue(reading: GKReadingEntry): Int {
        var bgValue = reading.bgValue
        if (GKReading.BG_VALUE_LO != null && bgValue == GKReading.BG_VALUE_LO.toInt()) {
            bgValue = GKReading.BG_INTERPRETED_VALUE_LO!!.toInt()
        } else if (GKReading.BG_VALUE_HI != null && bgValue == GKReading.BG_VALUE_HI.toInt()) {
            bgValue = GKReading.BG_INTERPRETED_VALUE_HI!!.toInt()
        }
        return bgValue
    }

    private fun normalizeDouble(
        sum: Double,
        count: Int
    ): Double {
        // Truncates the mean to one decimal: a sum of 355 over count 3 gives 1183.33, floored to
        // 1183, then 118.3. A sum of zero or less returns 0.0, which covers count 0.
        return if (sum > 0) MathUtil.floorToInt(10 * sum / count) / 10.0 else 0.0
    }

    /**
     * Extends the EgvStats fields with before-meal and after-meal averages.
     */
    class ReadingStats(
        sourceDevices: List<GKSyncDevice>,
        count: Int,
        average: Double,
        beforeMealAverage: Double,
        afterMealAverage: Double,
        percentageInRange: Int,
        percentageVeryHigh: Int,
        percentageHigh: Int,
        percentageLow: Int,
        percentageVeryLow: Int,
        maximum: Int,
        minimum: Int
    ) : EgvStatsComputer.EgvStats(
        sourceDevices,
        count,
        average,
        percentageInRange,
        percentageVeryHigh,
        percentageHigh,
        percentageLow,
        percentageVeryLow,
        maximum,
        minimum
    ) {
        val beforeMealAverage: Double
        val afterMealAverage: Double

        init {
            this.beforeMealAverage = beforeMealAverage
            this.afterMealAverage = afterMealAverage
        }

        companion object {
            /**
             * Returned for empty input by both this computer and ServerStatsComputer.
             */
            val EMPTY = ReadingStats(
                emptyList<GKSyncDevice>(),
                0,
                0.0,
                0.0,
                0.0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
            )
        }
    }
}
