/*
 * Builds per-period insulin statistics from pen or manually logged insulin entries, splitting each
 * period's dose into basal, bolus and premixed portions plus an untyped remainder. The
 * TotalsStatsComputer base drives it: computeStats yields one PenInsulinStats row per period with
 * data, and addEmptyStats yields a zeroed row for periods without. After the rows are built,
 * computeAverages reduces the whole InsulinStatsByDay list into a PenInsulinAverages stored on it.
 * The shared totals list collects each period's daily average, and getMaxRange turns a peak value
 * into a chart ceiling.
 */
package com.garvelin.stats

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pumps.GKBasal
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.models.MedicationConstants.InsulinType
import java.util.Date

open class PenOrManualInsulinStatsComputer :
    TotalsStatsComputer<GKInsulinEntry, PenOrManualInsulinStatsComputer.InsulinStatsByDay>() {
    override fun instantiateResult(): InsulinStatsByDay = InsulinStatsByDay()

    override fun initCustomVars() {}

    override fun updateCustomVars(entry: GKInsulinEntry) {}

    // Only insulin entries without a meter, or with an insulin type, count as active day data
    override fun checkActiveDayData(entry: GKInsulinEntry): Boolean =
        (entry as? GKInsulin)?.run {
            // Entries that are not GKInsulin fall through to false and never mark a day active.
            meter == null || insulinType != null
        } ?: false

    override fun addEmptyStats(
        date: Date,
        endDate: Date,
        result: InsulinStatsByDay,
    ) {
        // A zero row with dayCount 0 keeps the period in the result without adding to the day
        // count used by computeAverages.
        result.add(PenInsulinStats(date, endDate, 0.0, 0.0, 0.0, 0.0, 0.0, 0))
    }

    override fun shouldSkip(entry: GKInsulinEntry): Boolean = false

    override fun computeStats(
        date: Date,
        endDate: Date,
        dayCount: Int,
        dayObjects: List<GKInsulinEntry>,
        totals: MutableList<Double>,
        result: InsulinStatsByDay,
        nonZeroOnly: Boolean,
    ) {
        // Keeps every entry except GKInsulin entries flagged incomplete, so entries of other types
        // pass through unchanged.
        val incompleteEntries =
            mutableListOf<GKInsulinEntry>().apply {
                dayObjects.forEach {
                    if (it !is GKInsulin || !it.isIncomplete) {
                        this.add(it)
                    }
                }
            }
        val manualBasal = totalManualBasal(incompleteEntries)
        val manualBolus = totalManualBolus(incompleteEntries)
        val manualPremixed = totalManualPremixed(incompleteEntries)
        // The typed sums and getTotal never count the same entry twice, since getTotal only takes
        // GKInsulin with a null insulinType; a GKInsulin with a meter and no type lands in none of
        // the four sums.
        val total = manualBasal + manualBolus + manualPremixed + getTotal(incompleteEntries)
        // Total over days, e.g. 30 units over a 3-day period gives 10.0; zero days gives 0.0
        // rather than dividing by zero.
        val averageInsulin = if (dayCount > 0) total / dayCount else 0.0
        // With nonZeroOnly, periods averaging zero are left out of totals but still get a result
        // row.
        if (nonZeroOnly) {
            if (averageInsulin > 0) {
                totals.add(averageInsulin)
            }
        } else {
            totals.add(averageInsulin)
        }
        result.add(
            PenInsulinStats(
                date,
                endDate,
                total,
                averageInsulin,
                manualBasal,
                manualBolus,
                manualPremixed,
                dayCount,
            ),
        )
    }

    override fun computeAverages(
        result: InsulinStatsByDay,
        sourceDevices: List<GKSyncDevice>,
        useDayCount: Boolean,
    ) {
        var averageBasal: Double
        var averageBolus: Double
        var averageInsulin: Double
        var averagePremixed: Double
        var dayCount = 0
        var totalBasal = 0.0
        var totalBolus = 0.0
        var totalPremixed = 0.0
        var totalInsulin = 0.0
        // With useDayCount each row contributes its own dayCount, including 0 for empty rows;
        // otherwise every row counts as one day.
        for (stats in result) {
            if (useDayCount) {
                dayCount += stats.dayCount
            } else {
                dayCount++
            }
            totalBasal += stats.totalBasal
            totalBolus += stats.totalBolus
            totalPremixed += stats.totalPremixed
            totalInsulin += stats.totalInsulin
        }
        // Rounds to one decimal, e.g. totalBasal 47 over 3 days gives 15.666…, round(156.67) =
        // 157, so 15.7; the totals passed below stay unrounded.
        averageBasal = if (dayCount > 0) Math.round(10 * totalBasal / dayCount) / 10.0 else 0.0
        averageBolus = if (dayCount > 0) Math.round(10 * totalBolus / dayCount) / 10.0 else 0.0
        averageInsulin = if (dayCount > 0) Math.round(10 * totalInsulin / dayCount) / 10.0 else 0.0
        averagePremixed = if (dayCount > 0) Math.round(10 * totalPremixed / dayCount) / 10.0 else 0.0
        val averages =
            PenInsulinAverages(
                averageBasal,
                averageBolus,
                averageInsulin,
                sourceDevices,
                averagePremixed,
                totalBasal,
                totalBolus,
                totalPremixed,
                totalInsulin,
            )
        result.averages = averages
    }

    override fun getMaxRange(p: Double): Double {
        // Rounds p up to the next multiple of ten, e.g. 23 gives 30 and 30 stays 30; a peak of 0
        // gives 0 and falls back to MAX_RANGE.
        val maxRange = 10 * kotlin.math.ceil(p / 10).toDouble()
        return if (maxRange == 0.0) MAX_RANGE else maxRange
    }

    /**
     * Sums insulinValue of GKInsulin entries whose insulinType equals the given type; entries with
     * a null type are never counted here.
     */
    private fun getTotalManual(
        meds: List<GKInsulinEntry>,
        insulinType: InsulinType,
    ) = meds
        .filterIsInstance<GKInsulin>()
        .filter { it.insulinType?.let { type -> type == insulinType } ?: false }
        .fold(0.0) { acc, insulin -> acc + insulin.insulinValue }

    protected fun totalManualBasal(medications: List<GKInsulinEntry>): Double =
        getTotalManual(medications, InsulinType.BASAL)

    protected fun totalManualBolus(medications: List<GKInsulinEntry>): Double =
        getTotalManual(medications, InsulinType.BOLUS)

    protected fun totalManualPremixed(medications: List<GKInsulinEntry>): Double =
        getTotalManual(medications, InsulinType.PREMIXED)

    protected fun totalBasal(medications: List<GKInsulinEntry>): Double =
        getTotal(
            medications,
        ) { it is GKBasal }

    protected fun totalBolus(medications: List<GKInsulinEntry>): Double =
        getTotal(
            medications,
        ) { it is GKBolus }

    protected fun getTotal(meds: List<GKInsulinEntry>): Double =
        getTotal(meds) { it is GKInsulin && it.meter == null && it.insulinType == null }

    /**
     * Sums insulinValue over entries matching predicate, giving 0.0 for an empty list or no
     * matches.
     */
    protected fun getTotal(
        meds: List<GKInsulinEntry>,
        predicate: (GKInsulinEntry) -> Boolean,
    ): Double =
        meds
            .filter { predicate(it) }
            .fold(0.0) { result, insulinEntry -> result + insulinEntry.insulinValue }

    class InsulinStatsByDay : TotalsStatsComputer.TotalsStatsByDay<PenInsulinStats, PenInsulinAverages>() {
        /**
         * Narrows the base removeAt result to PenInsulinStats; the cast throws if the list holds
         * some other stats type.
         */
        override fun removeAt(index: Int): PenInsulinStats = super.removeAt(index) as PenInsulinStats
    }

    /**
     * Adds the premixed total to the base per-period stats, since the base carries only basal and
     * bolus.
     */
    class PenInsulinStats(
        date: Date,
        endDate: Date,
        totalInsulin: Double,
        averageInsulin: Double,
        totalBasal: Double,
        totalBolus: Double,
        val totalPremixed: Double,
        dayCount: Int,
    ) : InsulinStatsComputer.InsulinStats(
            date,
            endDate,
            totalInsulin,
            averageInsulin,
            totalBasal,
            totalBolus,
            dayCount,
        )

    /**
     * The average fields are rounded to one decimal by computeAverages, while the total fields
     * hold the raw sums over all rows.
     */
    class PenInsulinAverages(
        averageBasal: Double,
        averageBolus: Double,
        averageInsulin: Double,
        sourceDevices: List<GKSyncDevice>,
        val averagePremixed: Double,
        val totalBasal: Double,
        val totalBolus: Double,
        val totalPremixed: Double,
        val totalInsulin: Double,
    ) : InsulinStatsComputer.InsulinAverages(averageBasal, averageBolus, averageInsulin, sourceDevices)

    companion object {
        /**
         * Chart ceiling used when getMaxRange would otherwise return zero.
         */
        const val MAX_RANGE = 40.0
    }
}
