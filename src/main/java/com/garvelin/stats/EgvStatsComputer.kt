/*
 * Computes glucose-reading statistics: averages with minimum and maximum per day or per week,
 * range percentages and extremes for a whole period, and hourly percentile bands. getStatsByDay
 * walks a time-sorted list from newest to oldest and cuts it into contiguous sublists at each
 * bucket boundary, handing each sublist to getStats. getFullStats makes one pass over all readings
 * and counts each range class. egvHourlyPercentiles converts the readings, orders them by time of
 * day, splits them into 24 bins centred on the hours, and feeds each sorted bin to
 * bgPercentileSorted. The class keeps no state between calls apart from the constants in its
 * companion.
 */
package com.garvelin.stats

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.datasource.DailyBgStats
import com.garvelin.library.datasource.Stats
import com.garvelin.util.CollectionUtility
import com.garvelin.util.ConversionUtil
import com.garvelin.util.DateUtil
import com.garvelin.util.PercentagesUtil
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.floor

class EgvStatsComputer : StatsComputer<GKReadingEntry> {
    /**
     * Returns buckets newest first, each dated by its start in GMT. sortedObjects must be
     * ascending by timestamp, because each bucket is taken as a contiguous sublist. Example: if
     * the end day is D and readings fall at D-1 10:00 and D 08:00, the result is a D bucket
     * holding the 08:00 reading, then a D-1 bucket holding the 10:00 reading, then empty buckets
     * back to startDate.
     */
    override fun getStatsByDay(
        context: Context,
        sortedObjects: List<GKReadingEntry>,
        startDate: Date,
        endDate: Date,
        sourceDevices: List<GKSyncDevice>
    ): List<DailyBgStats> {
        // Start of the newest bucket; readings at or after it belong to that bucket.
        var statsEndDate = DateUtil.getStartOfDayGMT(endDate)
        // Exclusive upper index of the readings not yet assigned to a bucket.
        var egvsForCurrentStats = sortedObjects.size
        val stats = mutableListOf<DailyBgStats>()

        val dateInterval = DateUtil.getDateIntervalSpan(startDate, endDate)
        // Spans longer than 31 days use 7-day buckets instead of 1-day ones.
        val weeklyInterval = if (dateInterval > 31) 7 else 1

        for (i in (sortedObjects.size - 1) downTo 0) {
            val egv = sortedObjects[i]
            // This is a while rather than an if, so a gap spanning several buckets emits an empty
            // bucket for each one before this reading is placed.
            while (statsEndDate.after(egv.timestamp)) {
                val startPosition = i + 1 // object with date outside this day
                // Indices from startPosition up to egvsForCurrentStats are the readings at or
                // after statsEndDate; when none remain, the bucket is empty.
                val egvsForThisStats = if (startPosition < egvsForCurrentStats)
                    sortedObjects.subList(startPosition, egvsForCurrentStats)
                else
                    mutableListOf()
                stats.add(getStats(statsEndDate, egvsForThisStats))
                statsEndDate =
                    DateUtil.getDateOfFutureNumberOfDaysForDateGMT(statsEndDate, -weeklyInterval)
                // Every reading up to and including this one is still unassigned.
                egvsForCurrentStats = i + 1
            }
        }
        // The oldest remaining readings, all at or after the current statsEndDate, form the last
        // bucket that has data.
        stats.add(getStats(statsEndDate, sortedObjects.subList(0, egvsForCurrentStats)))

        // Adds empty buckets until the boundary reaches or passes startDate, so the result covers
        // the whole requested span.
        while (statsEndDate.after(startDate)) {
            statsEndDate =
                DateUtil.getDateOfFutureNumberOfDaysForDateGMT(statsEndDate, -weeklyInterval)
            stats.add(getStats(statsEndDate, emptyList()))
        }
        return stats
    }

    /**
     * Summarises all readings at once, and every element must be a GKEgv or
     * IllegalArgumentException is thrown. Empty input returns EgvStats.EMPTY before preferences
     * are read.
     */
    override fun getFullStats(
        context: Context,
        objects: List<GKReadingEntry>,
        sourceDevices: List<GKSyncDevice>
    ): EgvStats {

        if (objects.isEmpty()) return EgvStats.EMPTY

        val prefs = AppPreferences.getGKPreferences(context)

        var inRange = 0
        var veryHigh = 0
        var high = 0
        var low = 0
        var veryLow = 0
        var sum = 0
        var max = Integer.MIN_VALUE
        var min = Integer.MAX_VALUE

        for (egv in objects) {
            if (egv !is GKEgv) throw IllegalArgumentException("Expected GKEgv in ReactEgvStatistics")
            // clamp the summed value to EGV_VALUE_LO & EGV_VALUE_HI
            val rawLevel = when {
                egv.glucoseValue < GKEgv.EGV_VALUE_LO -> GKEgv.EGV_VALUE_LO
                egv.glucoseValue > GKEgv.EGV_VALUE_HI -> GKEgv.EGV_VALUE_HI
                else -> egv.glucoseValue
            }
            sum += rawLevel
            // The checks run in order, so each reading lands in exactly one class, and a value
            // above VERY_HIGH_LIMIT counts only as very high. Without preferences, the high and
            // low thresholds fall back to the Int extremes, so those two classes stay zero and
            // such readings count as in range.
            when {
                egv.glucoseValue > VERY_HIGH_LIMIT -> veryHigh++
                egv.glucoseValue > (prefs?.afterMealNormalGlucoseMax ?: Integer.MAX_VALUE) -> high++
                egv.glucoseValue < VERY_LOW_LIMIT -> veryLow++
                egv.glucoseValue < (prefs?.normalGlucoseMin ?: Integer.MIN_VALUE) -> low++
                else -> inRange++
            }
            // Extremes use the raw value, not the clamped value used for the sum.
            if (egv.glucoseValue > max) max = egv.glucoseValue
            if (egv.glucoseValue < min) min = egv.glucoseValue
        }
        // Integer division truncates; for example, a sum of 301 over 2 readings gives 150.
        val average = sum / objects.size

        // The order of this list fixes the indices read from rounded below.
        val rounded =
            PercentagesUtil.calculateIntegerPercentages(listOf(inRange, veryHigh, high, low, veryLow))

        return EgvStats(
            sourceDevices = sourceDevices,
            count = objects.size,
            average = average.toDouble(),
            inRange = rounded[0],
            veryHigh = rounded[1],
            high = rounded[2],
            low = rounded[3],
            veryLow = rounded[4],
            max = max,
            min = min
        )
    }

    /**
     * The range fields hold percentages from PercentagesUtil, not counts; average is a truncated
     * whole number stored as a Double.
     */
    open class EgvStats(
        val sourceDevices: List<GKSyncDevice>,
        val count: Int,
        val average: Double,
        val inRange: Int,
        val veryHigh: Int,
        val high: Int,
        val low: Int,
        val veryLow: Int,
        val max: Int,
        val min: Int
    ) :
        Stats {
        companion object {
            /**
             * Result for no readings: every number is zero and there are no source devices.
             */
            val EMPTY = EgvStats(emptyList(), 0, 0.toDouble(), 0, 0, 0, 0, 0, 0, 0)
        }
    }

    /**
     * Averages the clamped bgValue with integer division, while min and max use raw values. An
     * empty list gives a null average and zero extremes.
     */
    private fun getStats(date: Date, egvs: List<GKReadingEntry>): DailyBgStats {
        if (egvs.isEmpty()) return DailyBgStats(date, null, min = 0, max = 0)

        var sum = 0
        var min = Integer.MAX_VALUE
        var max = 0

        for (egv in egvs) {
            // clamp the summed value to EGV_VALUE_LO & EGV_VALUE_HI
            val rawLevel = when {
                egv.bgValue < GKEgv.EGV_VALUE_LO -> GKEgv.EGV_VALUE_LO
                egv.bgValue > GKEgv.EGV_VALUE_HI -> GKEgv.EGV_VALUE_HI
                else -> egv.bgValue
            }
            sum += rawLevel
            if (egv.bgValue < min) min = egv.bgValue
            if (egv.bgValue > max) max = egv.bgValue
        }
        return DailyBgStats(
            date,
            average = DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(sum / egvs.size),
            min = min,
            max = max
        )
    }

    /**
     * Returns hourly percentiles of bg values, keyed by percentile name
     */
    fun egvHourlyPercentiles(entries: List<GKReadingEntry>): Map<String, List<Int>> {
        // Works on converted copies, so HI and LO sentinels become the clamp limits and the sort
        // below reorders only this list.
        val oldReadings = mapEgvsWithHiLoConversion(entries)
        val prevCal = GregorianCalendar().apply { timeZone = DateUtil.TIME_ZONE_GMT }
        val curCal = GregorianCalendar().apply { timeZone = DateUtil.TIME_ZONE_GMT }
        // Orders by GMT hour and minute only, ignoring the date, so readings from many days merge
        // into one 24-hour cycle. The two calendars are reused across comparisons.
        oldReadings.sortWith { reading, prevReading ->
            prevCal.time = reading.displayTime
            val hours = prevCal[Calendar.HOUR_OF_DAY]
            val minutes = prevCal[Calendar.MINUTE]
            curCal.time = prevReading.displayTime
            val prevHours = curCal[Calendar.HOUR_OF_DAY]
            val prevMinutes = curCal[Calendar.MINUTE]
            when {
                hours > prevHours -> 1
                prevHours > hours -> -1
                else -> minutes.compareTo(prevMinutes)
            }
        }
        // Holds 25 start indices: entry h is where bin h begins in the sorted list, and entry 24
        // is where readings at or after 23:30 begin.
        val indexArr = mutableListOf<Int>()
        for (i in 0..24L) indexArr.add(0)
        var bin = 0
        for (i in 0 until oldReadings.size) {
            val nextReading = oldReadings[i]
            val startOfDayGMT = GregorianCalendar().apply {
                timeZone = DateUtil.TIME_ZONE_GMT
                time = nextReading.displayTime
            }
            val hour = startOfDayGMT[Calendar.HOUR_OF_DAY]
            val min = startOfDayGMT[Calendar.MINUTE]

            // Bin h covers (h-1):30 up to h:30, with bin 0 starting at midnight. When a reading
            // skips past empty bins, each skipped bin and the reading's own bin receive this
            // index, so empty bins have zero length. Example: a first reading at 02:10 sets
            // entries 0 to 2 to 0, and bin becomes 3.
            if (hour > bin || hour == bin && min >= 30) {
                val from = bin
                val to = if (min < 30) hour else hour + 1
                for (j in from..to) {
                    indexArr[j] = i
                    bin++
                }
            }
            // Opens the next bin when this reading is the first at or after its half-hour
            // boundary; for example, 00:40 with bin 1 sets entry 1.
            if (hour == bin - 1 && min >= 30 || hour == bin) {
                indexArr[bin] = i
                bin++
            }
        }
        // Bins never reached start at the end of the list, so they hold no readings.
        for (i in bin until indexArr.size) {
            indexArr[i] = oldReadings.size
        }

        val arrayP10 = ArrayList<Int>(24)
        val arrayP25 = ArrayList<Int>(24)
        val arrayP50 = ArrayList<Int>(24)
        val arrayP75 = ArrayList<Int>(24)
        val arrayP90 = ArrayList<Int>(24)
        // Produces 24 values per percentile, one for each pair of consecutive start indices.
        for (i in 0 until indexArr.size - 1) {
            var readings: List<GKEgv> = CopyOnWriteArrayList(oldReadings).subList(indexArr[i], indexArr[i + 1])
            // Bin 0 also takes the readings from 23:30 onwards, so it spans 23:30 to 00:30 around
            // midnight.
            if (i == 0) {
                val lastIndex = indexArr[indexArr.size - 1]
                val aheadReadings: MutableList<GKEgv> =
                    if (lastIndex <= oldReadings.size) oldReadings.subList(lastIndex, oldReadings.size).toMutableList()
                    else CopyOnWriteArrayList<GKEgv>()
                aheadReadings.addAll(readings)
                readings = aheadReadings
            }
            val sortedBgReadings = ArrayList<GKEgv>()
            for (r in readings) {
                sortedBgReadings.add(r)
            }
            // bgPercentileSorted requires ascending glucoseValue.
            Collections.sort(sortedBgReadings, EGV_BG_VALUE_COMPARATOR)
            arrayP10.add(bgPercentileSorted(sortedBgReadings, P_10_INT))
            arrayP25.add(bgPercentileSorted(sortedBgReadings, P_25_INT))
            arrayP50.add(bgPercentileSorted(sortedBgReadings, P_50_INT))
            arrayP75.add(bgPercentileSorted(sortedBgReadings, P_75_INT))
            arrayP90.add(bgPercentileSorted(sortedBgReadings, P_90_INT))
        }

        return HashMap<String, List<Int>>(5).apply {
            put(P_10_STRING, arrayP10)
            put(P_25_STRING, arrayP25)
            put(P_50_STRING, arrayP50)
            put(P_75_STRING, arrayP75)
            put(P_90_STRING, arrayP90)
        }
    }

    /**
     * Estimate percentiles of @param entries using interpolation formula
     */
    private fun bgPercentileSorted(entries: List<GKEgv>, percentile: Int): Int {
        // An empty bin yields 0, and a single reading yields its own value.
        if (entries.isEmpty()) return 0
        if (entries.size == 1) return entries[0].glucoseValue

        // Uses the 1-based rank p/100*(n+1). Example with values 100, 120, 140, 160: p=25 gives
        // rank 1.25 and 100+0.25*20=105; p=10 gives rank 0.5 and the lowest value; p=90 gives 4.5,
        // whose floor 4 equals n, so the highest value.
        val valueIndexExact = percentile.toDouble() / 100 * (entries.size + 1)
        val valueIndexRounded = floor(valueIndexExact)
        val fractional = valueIndexExact - valueIndexRounded

        return when (valueIndexRounded) {
            // exact index, no interpolation needed
            valueIndexExact -> entries[valueIndexRounded.toInt() - 1].glucoseValue
            // we use the lowest reading in this case to prevent negative numbers in formula below
            0.0 -> entries[valueIndexRounded.toInt()].glucoseValue
            // we use the highest reading in this case to prevent IndexOutOfBound exception
            entries.size.toDouble() -> entries[valueIndexRounded.toInt() - 1].glucoseValue
            // real interpolation
            else -> {
                val from = entries[valueIndexRounded.toInt() - 1].glucoseValue
                val to = entries[valueIndexRounded.toInt()].glucoseValue
                // toInt truncates the interpolated value toward zero.
                return (from + fractional * (to - from)).toInt()
            }
        }
    }

    /**
     * Each entry must be a GKEgv or the cast throws ClassCastException. A new GKEgv is filled by
     * copyFrom, then its glucoseValue is set from bgValue, mapping the HI and LO sentinels to
     * EGV_VALUE_HI and EGV_VALUE_LO.
     */
    private fun mapEgvsWithHiLoConversion(list: List<GKReadingEntry>): MutableList<GKEgv> = CollectionUtility.map(list) {
        val hiLoEgv = GKEgv()
        hiLoEgv.copyFrom(it as GKEgv)
        hiLoEgv.glucoseValue = when {
            it.bgValue == GKReading.BG_VALUE_HI -> GKEgv.EGV_VALUE_HI
            it.bgValue == GKReading.BG_VALUE_LO -> GKEgv.EGV_VALUE_LO
            else -> it.bgValue
        }
        hiLoEgv
    }

    companion object {
        /**
         * Thresholds converted by ConversionUtil from the mg/dL values 54 and 250 into internal
         * units.
         */
        val VERY_LOW_LIMIT = ConversionUtil.mgdlToInternal(54.0)
        val VERY_HIGH_LIMIT = ConversionUtil.mgdlToInternal(250.0)
        /**
         * Keys of the map returned by egvHourlyPercentiles.
         */
        const val P_10_STRING = "p10";
        const val P_25_STRING = "p25";
        const val P_50_STRING = "p50";
        const val P_75_STRING = "p75";
        const val P_90_STRING = "p90";
        private const val P_10_INT = 10;
        private const val P_25_INT = 25;
        private const val P_50_INT = 50;
        private const val P_75_INT = 75;
        private const val P_90_INT = 90;
        /**
         * Sorts ascending by glucoseValue, as bgPercentileSorted requires.
         */
        private val EGV_BG_VALUE_COMPARATOR: Comparator<GKEgv> = Comparator { o1, o2 -> o1.glucoseValue.compareTo(o2.glucoseValue) }
    }
}
