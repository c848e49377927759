/*
 * Turns carb entries into per-period FoodStats rows that hold carb and calorie totals, then
 * averages those totals over the days that had data. computeStats sums carbs and calories for one
 * period, adds the carb average to totals, and stores the row with the active day count and the
 * running calorie day count. The calorie day counter is shared state: updateCustomVars raises it,
 * initCustomVars clears it, and each new row reads it. computeAverages then divides both sums by
 * the summed day counts and rounds to one decimal.
 */
package com.garvelin.stats

import com.garvelin.data.gkmodels.GKCarbEntry
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.i18n.InputUtility
import com.garvelin.library.datasource.Stats
import com.garvelin.util.DateUtil
import java.util.Date
import kotlin.math.ceil

/**
 * This class computes carb (and calorie) stats daily and the summary for the specified time period
 */
class FoodStatsComputer : TotalsStatsComputer<GKCarbEntry, FoodStatsComputer.FoodStatsByDay>() {

    /**
     * Carb and calorie averages per counted day, each rounded to one decimal.
     */
    class FoodAverages(val averageCarbs: Double, val averageCalories: Double) : Averages

    class FoodStatsByDay : TotalsStatsByDay<FoodStats, FoodAverages>() {
        override fun removeAt(index: Int) = super.removeAt(index) as FoodStats
    }

    class FoodStats(val date: Date,
                    val endDate: Date,
                    val totalCarbs: Double,
                    val averageCarbs: Double,
                    val totalCalories: Double,
                    val carbDayCount: Int,
                    val calorieDayCount: Int) : Stats

    /**
     * Number of distinct days with positive calories; mCalorieDay is the last day counted.
     */
    private var mCalorieDayCount = 0
    private var mCalorieDay: Date? = null

    private fun totalCarbs(foods: List<GKCarbEntry>): Double {
        return foods.asSequence().map {
            // Each carb value goes through InputUtility.formatAndRoundNumberAsFloat with 1 before
            // summing; a null value adds 0.
            it.carbValue?.let { value -> InputUtility.formatAndRoundNumberAsFloat(value, 1).toDouble() } ?: 0.0
        }.sum()
    }

    private fun totalCalories(foods: List<GKCarbEntry>): Double {
        return foods.asSequence().map {
            it.calories?.toDouble() ?: 0.0
        }.sum()
    }

    /**
     * Every carb entry counts as active data, whatever its values.
     */
    override fun checkActiveDayData(`object`: GKCarbEntry) = true

    override fun getMaxRange(valueAtIndex: Double): Double {
        // Rounds up to a multiple of 10: 43 gives 50, and 0 falls back to 100.
        val maxRange = 10 * ceil(valueAtIndex / 10)
        return if (maxRange != 0.0) maxRange else 100.0
    }

    override fun instantiateResult() = FoodStatsByDay()

    override fun shouldSkip(`object`: GKCarbEntry) = false

    override fun addEmptyStats(date: Date, endDate: Date, result: FoodStatsByDay) {
        result.add(FoodStats(date, endDate, 0.0, 0.0, 0.0, 0, 0))
    }

    override fun computeAverages(result: FoodStatsByDay, sourceDevices: List<GKSyncDevice>, onlyPositive: Boolean) {
        var totalCarbSum = 0.0
        var totalCaloriesSum = 0.0
        var carbDayCount = 0
        var calorieDayCount = 0

        for (foodStats in result) {
            // Rows with zero totals add neither to the sum nor to the day count.
            if (foodStats.totalCarbs != 0.0) {
                totalCarbSum += foodStats.totalCarbs
                carbDayCount += foodStats.carbDayCount
            }
            if (foodStats.totalCalories != 0.0) {
                totalCaloriesSum += foodStats.totalCalories
                calorieDayCount += foodStats.calorieDayCount
            }
        }

        // Each average keeps one decimal: 305 carbs over 2 days gives round(1525.0) / 10.0 =
        // 152.5.
        result.averages = FoodAverages(
                if (carbDayCount > 0) Math.round(10 * totalCarbSum / carbDayCount) / 10.0 else 0.0,
                if (calorieDayCount > 0) Math.round(10 * totalCaloriesSum / calorieDayCount) / 10.0 else 0.0)
    }

    override fun updateCustomVars(`object`: GKCarbEntry) {
        // Counts a day when the entry's date differs from the last counted day and its calories
        // are positive; the count equals the number of distinct days only if entries arrive
        // grouped by day.
        if (mCalorieDay == null || !DateUtil.areSameDate(`object`.timestamp, mCalorieDay!!)) {
            `object`.calories?.let {
                if (it.toFloat() > 0) {
                    mCalorieDayCount += 1
                    mCalorieDay = `object`.timestamp
                }
            }
        }
    }

    override fun computeStats(date: Date, endDate: Date, activeDayCount: Int,
                              dayObjects: List<GKCarbEntry>, totals: MutableList<Double>,
                              result: FoodStatsByDay, onlyPositive: Boolean) {
        val totalForToday = totalCarbs(dayObjects)
        // With activeDayCount 0 the average is 0 instead of a division by zero.
        val averageForToday = if (activeDayCount > 0) totalForToday / activeDayCount else 0.0
        if (onlyPositive) {
            if (averageForToday > 0) {
                totals.add(averageForToday)
            }
        } else {
            totals.add(averageForToday)
        }
        // The active day count is stored as the carb day count; the calorie count is the running
        // value so far, not one for this period alone.
        result.add(FoodStats(date, endDate, totalForToday, averageForToday, totalCalories(dayObjects), activeDayCount, mCalorieDayCount))
    }

    override fun initCustomVars() {
        mCalorieDay = null
        mCalorieDayCount = 0
    }
}
