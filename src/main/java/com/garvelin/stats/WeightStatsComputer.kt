/*
 * Turns weight entries grouped by day into per-day `WeightStats` records and one `WeightAverages`
 * summary, filling in the weight-specific hooks of `TotalsStatsComputer`. `computeStats` converts
 * each day's entries to the user's preferred or country-default units. It adds that day's mean to
 * the shared `totals` list and appends a record with the latest, highest and lowest readings and
 * their source device types. `addEmptyStats` appends a blank record instead, and `computeAverages`
 * reduces all collected day records into overall latest, highest, lowest and distinct sources.
 * `getMaxRange` rounds a chart upper bound up to a multiple of 5.
 */
package com.garvelin.stats

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.GKWeightEntry
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.data.gkmodels.validic.GKValidicObject
import com.garvelin.data.gkmodels.validic.GKValidicWeight
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.datasource.DailyAverageStats.AverageTypeWithValue
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import java.util.Date
import kotlin.math.ceil

class WeightStatsComputer(private val context: Context)
    : TotalsStatsComputer<GKWeightEntry, WeightStatsComputer.WeightStatsByDay>() {

    class WeightStats(date: Date,
                      endDate: Date,
                      val latest: Float? = null,
                      override val average: AverageTypeWithValue.Single.Weight? = AverageTypeWithValue.Single.Weight(null),
                      override val min: Float? = null,
                      override val max: Float? = null,
                      override val values: List<GKWeightEntry> = emptyList(),
                      val sourceDeviceTypes: List<SyncDeviceType> = emptyList()
    ) : DailyAverageStats<GKWeightEntry, AverageTypeWithValue.Single.Weight>(date, endDate, average, min, max, values) {

        /**
         * True only when every measured field is unset. An average of 0 also counts as empty,
         * matching the `Weight(null)` default used by `addEmptyStats`. `sourceDeviceTypes` is not
         * checked, so a day holding only fallback sources still reports empty.
         */
        fun isEmpty(): Boolean =
                latest == null && (average == null || average.value == 0f || average.value == null) &&
                        min == null && max == null && values.isEmpty()
    }

    class WeightAverages(val latest: Float?,
                         val highest: Float?,
                         val lowest: Float?,
                         val sourceDeviceTypes: List<SyncDeviceType>
    ) : TotalsStatsComputer.Averages

    open class WeightStatsByDay : TotalsStatsComputer.TotalsStatsByDay<WeightStats, WeightAverages>() {
        override fun removeAt(index: Int): WeightStats = super.removeAt(index) as WeightStats
    }

    override fun getMaxRange(upperRange: Double): Double {
        // Rounds up to the next multiple of 5, for example 37.2 gives ceil(7.44) = 8, so 40; an
        // exact 40 stays 40. A result of 0 falls back to 100.
        val finalUpperRange = 5 * ceil(upperRange / 5)
        return if (finalUpperRange == 0.0) {
            100.0
        }
        else {
            finalUpperRange
        }
    }

    override fun addEmptyStats(date: Date, endDate: Date, outPutVals: WeightStatsByDay) {
        outPutVals.add(WeightStats(date = date, endDate = endDate))
    }

    override fun initCustomVars() { }

    /**
     * `GKWeight` entries count as active only with a positive value; every other entry type always
     * counts.
     */
    override fun checkActiveDayData(entry: GKWeightEntry): Boolean {
        if (entry is GKWeight) {
            return entry.value > 0
        }
        else {
            return true
        }
    }

    override fun shouldSkip(entry: GKWeightEntry): Boolean = false

    override fun updateCustomVars(data: GKWeightEntry) {
    }

    private fun getWeights(dayObjects: List<GKWeightEntry>): List<Float> {
        // `deserialize` is called on each Validic object before any value is read from the list
        // below.
        dayObjects.forEach {
            (it as? GKValidicObject)?.deserialize()
        }
        val weightUnits = UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(context, true)
        // Unrecognised entry types map to 0, and zero readings are then dropped, so readings of
        // 70, 0 and 72 yield only 70 and 72.
        return dayObjects.map { entry ->
            when (entry) {
                is GKWeight -> entry.getValueForUnits(weightUnits)
                is GKValidicWeight -> entry.getValueForUnits(weightUnits)
                else -> 0.0f
            }
        }
            .filter { it != 0.0f }
    }

    override fun computeStats(date: Date, endDate: Date, numDays: Int, dayObjects: List<GKWeightEntry>,
                              totals: MutableList<Double>, outPutVals: WeightStatsByDay, isMultiDay: Boolean) {
        val weights = getWeights(dayObjects)
        // Mean of the nonzero readings, so 70 and 72 give 71; a day with no readings gives 0.
        val totalWeights = if (weights.isEmpty()) {
            0.0f
        } else {
            weights.sum() / weights.size
        }
        // Multi-day ranges record only days with a positive average, so empty days do not pull the
        // range average down; a single day always records its average, even 0.
        if (isMultiDay) {
            if (totalWeights > 0) {
                totals.add(totalWeights.toDouble())
            }
        } else {
            totals.add(totalWeights.toDouble())
        }
        // One source per entry with duplicates removed. The list is mutable so the fallback and
        // the reordering below can change it.
        val sourceDeviceTypes = dayObjects.map { entry ->
            when (entry) {
                is GKWeight -> SyncDeviceType.fromString(entry.source)
                is GKValidicWeight -> SyncDeviceType.fromString(entry.source)
                else -> SyncDeviceType.NO_METER
            }
        }.distinct().toMutableList()

        val units = UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(context, true)
        // `latest`, `highest` and `lowest` read every entry, including zero readings that the
        // average skips, so a zero reading can become `lowest`. They are all null only when the
        // day has no entries.
        val latest = dayObjects.sortedByDescending { it.timestamp }.firstOrNull()?.getValueForUnits(units)
        val highest = dayObjects.maxByOrNull { it.getValueForUnits(units) }?.getValueForUnits(units)
        val lowest = dayObjects.minByOrNull { it.getValueForUnits(units) }?.getValueForUnits(units)

        // No data for this day: fall back to every source that has ever recorded a weight
        if (latest == null && highest == null && lowest == null && sourceDeviceTypes.isEmpty()) {
            val databaseHelper = DatabaseHelper.getHelper(context)

            // Collects source strings of Validic weights that are not soft-deleted. Ordering by
            // newest timestamp first means `distinctBy` keeps each source in order of its most
            // recent use.
            val validicSources = databaseHelper.validicWeightDao.queryBuilder()
                    .orderBy("timestamp", false)
                    .where()
                    .eq("softDeleted", false)
                    .query()
                    .distinctBy { it.source }.map { it.source }

            val weightSources = databaseHelper.weightsDao.queryBuilder()
                    .orderBy("timestamp", false)
                    .where()
                    .eq("softDeleted", false)
                    .query()
                    .distinctBy { it.source }
                    .map { it.source }

            // The result may be null, so sources are added only when a list comes back.
            val consolidatedSources = SyncDeviceType.fromListOfStrings(validicSources + weightSources)

            consolidatedSources?.let {
                sourceDeviceTypes.addAll(it)
            }

        }

        // Keep manual entries (no meter) at the end of the source list
        val oldNoMeterIndex = sourceDeviceTypes.indexOf(SyncDeviceType.NO_METER)

        // Moves `NO_METER` from any position to the end, for example [NO_METER, A, B] becomes [A,
        // B, NO_METER].
        if (oldNoMeterIndex != -1) {
            sourceDeviceTypes.add(sourceDeviceTypes.removeAt(oldNoMeterIndex))
        }

        // The average is stored even when it is 0, whether or not it was added to `totals`.
        outPutVals.add(WeightStats(date = date, endDate = endDate,
                average = AverageTypeWithValue.Single.Weight(totalWeights),
                latest = latest,
                max = highest,
                min = lowest,
                values = dayObjects,
                sourceDeviceTypes = sourceDeviceTypes))
    }

    override fun computeAverages(summary: WeightStatsByDay, sourceDevices: List<GKSyncDevice>, isMultiDay: Boolean) {
        // Days without a max are ranked as 0. If no day has one, the chosen day's max is null, so
        // `maxValue` stays null.
        val maxDayStat = summary.maxByOrNull { it.max ?: 0f }
        val maxValue = maxDayStat?.max

        // Days without a min are filtered out first, so an empty day cannot win the minimum.
        val minDayStat = summary.filter { it.min != null }.minByOrNull { it.min!! }
        val minValue = minDayStat?.min

        // Takes the latest reading from the most recent date that has one, not from the last
        // record in the list.
        val latestDayStat = summary.filter { it.latest != null }.maxByOrNull { it.date }
        val latestValue = latestDayStat?.latest

        // Union of all days' sources in first-seen order, with duplicates removed.
        val sourceDeviceTypes = summary.flatMap { it.sourceDeviceTypes }.distinct()
        summary.averages = WeightAverages(latestValue, maxValue, minValue, sourceDeviceTypes)
    }

    override fun instantiateResult() = WeightStatsByDay()
}
