/*
 * Splits timestamp-sorted entries into consecutive day, week or month periods, walking backward
 * from the end date, and passes each period's sublist to subclass hooks that fill a list-like
 * result. getStatsByDay drives the walk. Subclasses supply the result object, the per-period and
 * empty-period stats, and the per-entry hooks, then set the chart range and averages at the end.
 * The custom vars are reset at each period boundary, so updateCustomVars only accumulates the
 * current period. percentileSorted is a standalone helper for ascending value lists.
 */
package com.garvelin.stats

import android.content.Context
import android.util.Pair
import com.garvelin.data.gkmodels.GKEntry
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.library.datasource.Stats
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import java.util.Collections
import java.util.Date

abstract class TotalsStatsComputer<T : GKEntry, R : TotalsStatsComputer.TotalsStatsByDay<*, *>> : StatsComputer<T> {

    /**
     * Steps back to the period before startDate. The end becomes the end of the day before
     * startDate. The start is that day's month start when spanDays exceeds 91, seven days earlier
     * when spanDays is 32 to 91, and the previous day otherwise. For example, with span 60 and
     * startDate the 15th, the result runs from the 8th at day start to the 14th at day end.
     */
    private fun resolveDates(startDate: Date, spanDays: Int): Pair<Date, Date> {
        val newEndDate = DateUtil.getEndOfDayGMT(DateUtil.getDateOfFutureNumberOfDaysForDateGMT(startDate, -1))
        val newStartDate = DateUtil.getStartOfDayGMT(
            if (spanDays > 3 * 30 + 1) DateUtil.getStartOfMonthGMT(DateUtil.getDateOfFutureNumberOfDaysForDateGMT(startDate, -1))
            else DateUtil.getDateOfFutureNumberOfDaysForDateGMT(startDate, if (spanDays <= 31) -1 else -7)
        )
        return Pair(newStartDate, newEndDate)
    }

    override fun getFullStats(context: Context, objects: List<T>,
                              sourceDevices: List<GKSyncDevice>): Stats {
        throw AssertionError("Unused method!")
    }

    override fun getStatsByDay(
        context: Context,
        sortedObjects: List<T>,
        startDate: Date,
        endDate: Date,
        sourceDevices: List<GKSyncDevice>
    ): R {
        var endDate = endDate
        var lastDayStart = DateUtil.getStartOfDayGMT(endDate)
        // Exclusive upper index of the current period's entries. It starts at the list size and
        // drops to posS + 1 whenever a period closes, so higher indices already belong to later
        // periods.
        var failSafe = sortedObjects.size
        val daySpan = DateUtil.getDateIntervalSpan(startDate, endDate)

        // longer ranges are grouped by month or by week
        if (daySpan > 3 * 30 + 1) {
            // Over 91 days, the last period starts at the month start. From 32 to 91 days, it
            // starts 6 days before the end day, giving a 7-day week that includes the end day.
            lastDayStart = DateUtil.getStartOfMonthGMT(lastDayStart)
        } else if (daySpan > 31) {
            lastDayStart = DateUtil.getDateOfFutureNumberOfDaysForDateGMT(lastDayStart, -6)
        }
        lastDayStart = DateUtil.getStartOfDayGMT(lastDayStart)
        // Widened to the end of day so that entries from the whole last day fall inside the
        // period.
        endDate = DateUtil.getEndOfDayGMT(endDate)

        // Shared by every computeStats call across all periods. Its maximum later sets maxRange.
        val dayObjectsRangeValues = mutableListOf<Double>()
        var previousDay: Date? = null
        var activeDayCount = 0

        initCustomVars()
        val statsByDay = instantiateResult()

        // evaluates data in reverse order to pay only 1 iteration cost
        for (posS in sortedObjects.indices.reversed()) {
            val obj = sortedObjects[posS]
            val objDate = obj.timestamp

            // while the object is older than the current period, compute the stats of the current period
            // on its sublist and move on to the previous period
            while (lastDayStart.after(objDate)) {
                // When no entry lies between posS and failSafe, an empty list is passed instead of
                // an invalid range.
                val dayObjects =
                        if (posS + 1 < failSafe) sortedObjects.subList(posS + 1, failSafe)
                        else mutableListOf()
                computeStats(lastDayStart, endDate, activeDayCount, dayObjects, dayObjectsRangeValues, statsByDay, false)
                val dates = resolveDates(lastDayStart, daySpan)
                lastDayStart = dates.first
                endDate = dates.second

                // reset counters for the day
                initCustomVars()
                activeDayCount = 0
                failSafe = posS + 1
                previousDay = null
            }

            // if this function returns true this object will be ignored
            if (shouldSkip(obj)) {
                continue
            }

            // only counts 1 active point a day
            if (previousDay == null || !DateUtil.areSameDate(objDate!!, previousDay)) {
                // If the entry doesn't qualify, previousDay stays unchanged, so a later entry on
                // the same day can still count the day.
                if (checkActiveDayData(obj)) {
                    previousDay = objDate
                    activeDayCount++
                }
            }

            updateCustomVars(obj)
        }
        // Entries from index 0 up to failSafe form the oldest period with data. That period is the
        // only one whose computeStats call gets true for isSublist.
        val dayObjects = sortedObjects.subList(0, failSafe)

        computeStats(lastDayStart, endDate, activeDayCount, dayObjects, dayObjectsRangeValues, statsByDay, true)

        // adds remaining empty days
        while (lastDayStart.after(startDate)) {
            val dates = resolveDates(lastDayStart, daySpan)
            lastDayStart = dates.first
            endDate = dates.second
            addEmptyStats(lastDayStart, endDate, statsByDay)
        }

        // Defaults to 0.0 because Collections.max throws on an empty list.
        val maxRangeY = if (dayObjectsRangeValues.isEmpty()) 0.0 else Collections.max(dayObjectsRangeValues)
        statsByDay.maxRange = getMaxRange(maxRangeY)

        // The activeDaysOnly flag comes from GKConfig.isCro(context), not the default.
        computeAverages(statsByDay, sourceDevices, GKConfig.isCro(context))
        return statsByDay
    }

    // Custom classes must be overriden
    protected abstract fun instantiateResult(): R
    protected abstract fun computeAverages(statsByDay: R, sourceDevices: List<GKSyncDevice>,
                                           activeDaysOnly: Boolean = true)
    protected abstract fun computeStats(
        startDate: Date,
        endDate: Date,
        activeDays: Int,
        dayObjects: List<T>,
        dayObjectsRangeValues: MutableList<Double>,
        result: R,
        isSublist: Boolean
    )
    protected abstract fun addEmptyStats(startDate: Date, endDate: Date, result: R)

    // Reference Custom functions
    protected abstract fun shouldSkip(object_: T) : Boolean
    protected abstract fun initCustomVars()
    protected abstract fun updateCustomVars(object_: T)
    protected abstract fun checkActiveDayData(object_: T): Boolean

    // Maps the largest collected value to the chart's max range
    protected abstract fun getMaxRange(maxRangeY: Double): Double

    /**
     * A MutableList that forwards every operation to a private ArrayList. It also carries the
     * chart range fields and the averages.
     */
    open class TotalsStatsByDay<T : Stats, A : Averages> : MutableList<T> {
        var maxRange: Double = 0.0
        var maxRangeSteps: Double = 0.0
        private val list = ArrayList<T>()
        var averages: A? = null

        override fun isEmpty(): Boolean = list.isEmpty()

        override fun contains(element: T): Boolean = list.contains(element)

        override fun containsAll(elements: Collection<T>): Boolean =
            list.containsAll(elements)

        override val size: Int
            get() = list.size

        override fun get(index: Int): T = list.get(index)

        override fun indexOf(element: T): Int = list.indexOf(element)

        override fun iterator(): MutableIterator<T> = list.iterator()

        override fun lastIndexOf(element: T): Int = list.lastIndexOf(element)

        override fun add(element: T): Boolean = list.add(element)

        override fun add(index: Int, element: T) = list.add(index, element)

        override fun addAll(index: Int, elements: Collection<T>): Boolean = list.addAll(index, elements)

        override fun addAll(elements: Collection<T>): Boolean  = list.addAll(elements)

        override fun clear() = list.clear()

        override fun listIterator(): MutableListIterator<T> = list.listIterator()

        override fun listIterator(index: Int): MutableListIterator<T> = list.listIterator(index)

        override fun remove(element: T): Boolean = list.remove(element)

        override fun removeAll(elements: Collection<T>): Boolean = list.removeAll(elements)

        override fun removeAt(index: Int): T = list.removeAt(index)

        override fun retainAll(elements: Collection<T>): Boolean = list.retainAll(elements)

        override fun set(index: Int, element: T): T = list.set(index, element)

        /**
         * Returns a view backed by the internal list, so changes write through.
         */
        override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> = list.subList(fromIndex, toIndex)
    }

    interface Averages

    companion object {
        /**
         * Expects numbers sorted ascending and uses the 1-based position percentile/100*(n+1). For
         * [10,20,30]: 50 gives pos 2.0, which returns 20; 60 gives pos 2.4, which returns
         * 20+0.4*10=24; 10 gives pos 0.4, which returns 10; and 90 gives pos 3.6, which returns
         * 30.
         */
        fun percentileSorted(numbers: List<Double>, percentile: Int): Double {
            if (numbers.isEmpty()) return 0.0
            if (numbers.size == 1) return numbers[0]
            val pos = percentile.toDouble() / 100 * (numbers.size + 1)
            val floorPos = Math.floor(pos)
            // A whole position returns that element. The clamp turns percentile 0, whose position
            // is 0, into index 0 and caps positions past the end at the last element.
            if (pos == floorPos) return numbers[(floorPos.toInt() - 1).coerceIn(0, numbers.size - 1)]
            val delta = pos - Math.floor(pos)

            // A fractional position below 1 or above n has only one neighbour, so the nearest end
            // value is returned instead of interpolating.
            return when (floorPos) {
                0.0 -> numbers[floorPos.toInt()]
                numbers.size.toDouble() -> numbers[floorPos.toInt() - 1]
                else -> numbers[floorPos.toInt() - 1] + delta * (numbers[floorPos.toInt()] - numbers[floorPos.toInt() - 1])
            }
        }
    }
}
