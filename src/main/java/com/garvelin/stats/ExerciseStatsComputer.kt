/*
 * Turns exercise entries into per-period ExerciseStats rows, then into period averages and a
 * maximum for the step axis. For each period, computeStats calls getStats, which sums steps,
 * distance and duration over the entries that shouldSkip keeps, then appends the row and adds its
 * average duration to totals. The step and distance day counters are shared state:
 * updateCustomVars raises them, getStats reads them and initCustomVars clears them. Nothing else
 * resets them, so each row carries the running counts reached so far. computeAverages then walks
 * every row of the result.
 */
package com.garvelin.stats

import com.garvelin.data.gkmodels.GKExerciseEntry
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.validic.GKValidicFitness
import com.garvelin.data.gkmodels.validic.GKValidicRoutine
import com.garvelin.library.datasource.Stats
import com.garvelin.util.DateUtil
import java.util.Date
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * This class computes exercise (steps, distance, duration) stats daily and the summary for
 * the specified time period
 */
class ExerciseStatsComputer : TotalsStatsComputer<GKExerciseEntry, ExerciseStatsComputer.ExerciseStatsByDay>() {
    /**
     * Averages shown in the summary: whole steps, whole minutes, and distance in miles with one
     * decimal.
     */
    class ExerciseAverages(val averageSteps: Int, val averageDuration: Int, val averageDistance: Double) : Averages

    class ExerciseStatsByDay : TotalsStatsByDay<ExerciseStats, ExerciseAverages>() {
        /**
         * Casts the removed element so callers get an ExerciseStats.
         */
        override fun removeAt(index: Int) = super.removeAt(index) as ExerciseStats
    }

    class ExerciseStats(
            val date: Date,
            val endDate: Date,
            val totalSteps: Int,
            val averageSteps: Int,
            val totalDuration: Double,      //minutes
            val averageDuration: Double,    //minutes
            val totalDistance: Double,      //meters
            val distanceDayCount: Int,
            val durationDayCount: Int,
            val stepDayCount: Int) : Stats

    /**
     * Number of distinct days with positive distance, raised by updateCustomVars; mDistanceDay
     * holds the last day counted.
     */
    private var mDistanceDayCount = 0
    private var mStepDayCount = 0
    private var mDistanceDay: Date? = null
    private var mStepDay: Date? = null

    // Max range has a minimum of 2000, and "rounds up" to the nearest thousand
    // to ensure that the highest point on the graph is above the highest amount
    // of steps
    private fun calculateMaxStepsRange(steps: List<Int>): Int {
        // Example: an empty list gives 0 and then 2000; a max of 2345 gives (3344 / 1000) * 1000 =
        // 3000; a max of 1500 gives 2000, which is kept.
        val max = steps.maxOrNull() ?: 0
        val maxRange = (((max + 999) / 1000) * 1000)

        return if (maxRange < 2000) 2000 else maxRange
    }

    private fun getStats(startDate: Date, endDate: Date, activeDayCount: Int, exercises: List<GKExerciseEntry>): ExerciseStats {
        var steps = 0
        var nonRoutineSteps = 0
        var duration = 0.0
        var distance = 0.0

        for (exercise in exercises) {
            if (shouldSkip(exercise)) continue

            // Routine steps and steps from other entry types go to separate sums so the fallback
            // below can choose one; distance and duration are summed from every kept entry.
            exercise.steps?.let {
                when (exercise) {
                    is GKValidicRoutine -> steps += it.toInt()
                    else -> nonRoutineSteps += it.toInt()
                }
            }
            exercise.distance?.let { distance += it }
            exercise.duration?.let { duration += it }
        }

        //use step count from exercise types other than routine only when routines report no steps
        if (steps == 0) steps = nonRoutineSteps

        // Duration is summed as stored and divided by 60 to give the minutes that ExerciseStats
        // records.
        val totalDuration = duration / 60

        val averageDuration = if (activeDayCount > 0) totalDuration / activeDayCount else 0.0
        // mStepDayCount is the running count from updateCustomVars, not a count of days within
        // this row's dates; 9000 steps with a count of 3 gives 3000.
        val averageSteps = if (mStepDayCount > 0) steps / mStepDayCount else 0
        return ExerciseStats(startDate, endDate, steps, averageSteps,
                totalDuration, averageDuration, distance, mDistanceDayCount, activeDayCount, mStepDayCount)
    }

    override fun getMaxRange(valueAtIndex: Double): Double {
        // Rounds up to a multiple of 30, then to a multiple of 60 once past 30: 25 gives 30, 45
        // gives 60, and 70 gives 90 and then 120. A value of 0 falls back to 60.
        var maxRange = 30.0 * ceil(valueAtIndex / 30.0)
        if (maxRange > 30.0) {
            maxRange = 60.0 * ceil(valueAtIndex / 60.0)
        }
        return if (maxRange != 0.0) maxRange else 60.0
    }

    override fun addEmptyStats(date: Date, endDate: Date, result: ExerciseStatsByDay) {
        result.add(ExerciseStats(date, endDate, 0, 0, 0.0, 0.0, 0.0, 0, 0, 0))
    }

    /**
     * Only an entry with positive duration counts as active; a null duration counts as inactive.
     */
    override fun checkActiveDayData(`object`: GKExerciseEntry): Boolean {
        return `object`.duration?.let { it > 0.0 } ?: false
    }

    override fun computeAverages(result: ExerciseStatsByDay, sourceDevices: List<GKSyncDevice>, onlyPositive: Boolean) {
        var stepSum = 0
        var durationSum = 0.0
        var distanceSum = 0.0
        var stepDayCount = 0
        var durationDayCount = 0
        var distanceDayCount = 0
        var averageSteps = 0
        var averageTime = 0
        var averageDistance = 0.0

        for (exerciseStats in result) {
            // A row adds its day counts only when its total is nonzero, so empty rows do not pull
            // the averages down.
            if (exerciseStats.totalSteps != 0) {
                stepSum += exerciseStats.totalSteps
                stepDayCount += exerciseStats.stepDayCount
            }
            if (exerciseStats.totalDuration != 0.0) {
                durationSum += exerciseStats.totalDuration
                durationDayCount += exerciseStats.durationDayCount
            }
            if (exerciseStats.totalDistance != 0.0) {
                distanceSum += exerciseStats.totalDistance
                distanceDayCount += exerciseStats.distanceDayCount
            }
        }

        if (stepDayCount != 0) {
            averageSteps = (stepSum.toDouble() / stepDayCount).roundToInt()
        }
        if (durationDayCount != 0) {
            averageTime = (durationSum / durationDayCount).roundToInt()
        }
        if (distanceDayCount != 0) {
            // Multiplying by 10 before rounding keeps one decimal: 16093.4 meters over 2 days
            // gives 49.9999, which rounds to 50 and yields 5.0 miles.
            val averageInMiles = distanceSum * 10 * MILES_IN_METER / distanceDayCount
            averageDistance = averageInMiles.roundToInt() / 10.0
        }

        result.averages = ExerciseAverages(averageSteps, averageTime, averageDistance)

        // The step axis is sized from each row's average steps, not from its total.
        val stepsList = ArrayList<Int>(result.size)
        for (stat in result) {
            stepsList.add(stat.averageSteps)
        }
        val maxStepRange = calculateMaxStepsRange(stepsList)
        result.maxRangeSteps = maxStepRange.toDouble()
    }

    override fun computeStats(date: Date, endDate: Date, activeDayCount: Int, dayObjects: List<GKExerciseEntry>,
                              totals: MutableList<Double>,
                              result: ExerciseStatsByDay, onlyPositive: Boolean) {
        val stats = getStats(date, endDate, activeDayCount, dayObjects)
        // With onlyPositive, rows whose average duration is zero are left out of totals but are
        // still added to the result.
        if (onlyPositive) {
            if (stats.averageDuration > 0) {
                totals.add(stats.averageDuration)
            }
        } else {
            totals.add(stats.averageDuration)
        }
        result.add(stats)
    }

    override fun instantiateResult() = ExerciseStatsByDay()

    /**
     * Excludes fitness entries whose source contains MOVES_APP_STRING; every other entry is kept.
     */
    override fun shouldSkip(`object`: GKExerciseEntry) = `object` is GKValidicFitness && `object`.source.contains(MOVES_APP_STRING)

    override fun updateCustomVars(`object`: GKExerciseEntry) {
        // A day is counted only when the entry's date differs from the last counted day and its
        // value is positive. Entries for one day must arrive together, or that day is counted
        // again after a different day comes between them.
        if (mDistanceDay == null || !DateUtil.areSameDate(`object`.timestamp, mDistanceDay!!)) {
            `object`.distance?.let {
                if (it.toFloat() > 0) {
                    mDistanceDayCount += 1
                    mDistanceDay = `object`.timestamp
                }
            }
        }
        if (mStepDay == null || !DateUtil.areSameDate(`object`.timestamp, mStepDay!!)) {
            `object`.steps?.let {
                if (it.toFloat() > 0) {
                    mStepDayCount += 1
                    mStepDay = `object`.timestamp
                }
            }
        }
    }

    /**
     * Clears the day counters and the last-counted days; without this the counts carry over into
     * the next computation.
     */
    override fun initCustomVars() {
        mDistanceDayCount = 0
        mStepDayCount = 0
        mDistanceDay = null
        mStepDay = null
    }

    companion object {
        private const val MOVES_APP_STRING = "movesapp"
        private const val MILES_IN_METER = 0.00062137
    }
}
