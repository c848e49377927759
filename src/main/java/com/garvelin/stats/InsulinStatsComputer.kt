package com.garvelin.stats

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pumps.GKBasal
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import com.garvelin.library.datasource.Stats
import math.MathUtil
import java.util.Date

/**
 * Fills InsulinStatsByDay with one InsulinStats per period through the TotalsStatsComputer hooks
 * below; isCro only changes which entries mark a day as active.
 */
open class InsulinStatsComputer(private val isCro: Boolean) : TotalsStatsComputer<GKInsulinEntry, InsulinStatsComputer.InsulinStatsByDay>()  {

    private fun totalBasal(medications: List<GKInsulinEntry>): Double {
        return getTotal(medications) { entry -> entry is GKBasal }
    }

    private fun totalBolus(medications: List<GKInsulinEntry>): Double {
        return getTotal(medications) { entry -> entry is GKBolus }
    }
    override fun getMaxRange(p: Double): Double {
        // Rounds up to the next multiple of 10, so p = 23.4 gives 30 and p = 30 stays 30; a zero
        // result, as from p = 0, falls back to 40.
        val d = 10 * kotlin.math.ceil(p / 10)
        return if (d == 0.0) 40.0 else d
    }

    /**
     * Sums insulinValue over the entries the predicate accepts; an empty list or no match gives
     * 0.0. totalBasal, totalBolus and totalInsulin all call it.
     */
    protected fun getTotal(
        meds: List<GKInsulinEntry>,
        predicate: (GKInsulinEntry) -> Boolean
    ): Double {
        var total = 0.0
        for (card in meds) {
            if (predicate(card)) {
                total += card.insulinValue
            }
        }

        return total
    }

    /**
     * No entry is excluded here.
     */
    override fun shouldSkip(obj: GKInsulinEntry): Boolean {
        return false
    }


    override fun instantiateResult(): InsulinStatsByDay {
        return InsulinStatsByDay()
    }

    override fun initCustomVars() {
    }

    override fun updateCustomVars(obj: GKInsulinEntry) {
    }

    override fun addEmptyStats(date: Date, endDate: Date, result: InsulinStatsByDay) {
        // Empty periods carry zero totals and a dayCount of 0, so they add nothing to the sums in
        // computeAverages.
        result.add(InsulinStats(date, endDate,0.0, 0.0, 0.0, 0.0, 0))
    }

    /**
     * GKInsulin entries make a day active only when they have a meter; any other entry does so
     * when isCro is set or it is a daily summary or basal.
     */
    override fun checkActiveDayData(obj: GKInsulinEntry): Boolean {
        return if (obj is GKInsulin) {
            obj.meter != null
        } else {
            isCro || obj is GKDailyInsulinSummary || obj is GKBasal
        }
    }


    override fun computeAverages(result: InsulinStatsByDay, sourceDevices: List<GKSyncDevice>, normalizeByTotal: Boolean) {
        var activeDays = 0
        var totalBasal = 0.0
        var totalBolus = 0.0
        var totalInsulin = 0.0

        // Summing dayCount makes the averages per active day, not per period: a basal total of
        // 25.37 over 2 days gives floor(126.85) = 126, so 12.6. With no active days, every average
        // is 0.0.
        for (stats in result) {
            activeDays += stats.dayCount
            totalBasal += stats.totalBasal
            totalBolus += stats.totalBolus
            totalInsulin += stats.totalInsulin
        }

        // Averages are kept to one decimal place
        result.averages = (InsulinAverages(
            if (activeDays > 0) MathUtil.floorToInt(10 * (totalBasal) / activeDays) / 10.0 else 0.0,
            if (activeDays > 0) MathUtil.floorToInt(10 * (totalBolus) / activeDays) / 10.0 else 0.0,
            if (activeDays > 0) MathUtil.floorToInt(10 * (totalInsulin) / activeDays) / 10.0 else 0.0,
            sourceDevices = sourceDevices
        ))
    }

    override fun computeStats(
        date: Date,
        endDate: Date,
        i: Int,
        dayObjects: List<GKInsulinEntry>,
        totals: MutableList<Double>,
        result: InsulinStatsByDay,
        normalizeByFill: Boolean
    ) {
        // Only GKInsulin entries flagged incomplete are dropped; every other entry type passes
        // through.
        val entriesWithoutIncompleteBoluses = dayObjects
            .filter { it !is GKInsulin || !it.isIncomplete }

        val summaries = entriesWithoutIncompleteBoluses.filterIsInstance<GKDailyInsulinSummary>()

        // Daily summaries, when present, replace the individual basal and bolus entries
        val dailyBasal = if (summaries.isEmpty()) {
            totalBasal(entriesWithoutIncompleteBoluses)
        } else {
            // Several summaries in one period are added together.
            summaries.sumOf { it.totalBasal }
        }

        val dailyBolus = if (summaries.isEmpty()) {
            totalBolus(entriesWithoutIncompleteBoluses)
        } else {
            summaries.sumOf { it.totalBolus }
        }

        // Meter-recorded GKInsulin doses are added on top of basal and bolus, even when summaries
        // supplied those two values.
        val totalInsulin = dailyBasal + dailyBolus + totalInsulin(entriesWithoutIncompleteBoluses)

        // i is stored as the period's dayCount. For example, 42 units over 3 days gives 14.0, and
        // an i of 0 gives 0.0 instead of dividing by zero.
        val averageInsulin = if (i > 0) totalInsulin / i else 0.0

        // With normalizeByFill, periods with no insulin are left out of totals, so totals can be
        // shorter than result. Otherwise every period adds a value, zeros included.
        if (normalizeByFill) {
            if (averageInsulin > 0) {
                totals.add(averageInsulin)
            }
        }
        else {
            totals.add(averageInsulin)
        }

        result.add(InsulinStats(date, endDate, totalInsulin, averageInsulin,  dailyBasal, dailyBolus, i))
    }

    protected open fun totalInsulin(medications: List<GKInsulinEntry>): Double {
        // Counts only meter-recorded GKInsulin entries that have no insulinType and are not
        // manually entered text.
        return getTotal(medications) { card ->
            card is GKInsulin && card.meter != null && card.insulinType == null && !card.manuallyEnteredText
        }
    }

    open class InsulinStats(
        val date: Date,
        val endDate: Date,
        val totalInsulin: Double,
        val averageInsulin: Double,
        val totalBasal: Double,
        val totalBolus: Double,
        val dayCount: Int
    ): Stats {

    }

    class InsulinStatsByDay : TotalsStatsComputer.TotalsStatsByDay<InsulinStats, InsulinAverages>() {

        override fun removeAt(index: Int): InsulinStats {
            // Narrows the element type returned by the superclass to InsulinStats.
            return super.removeAt(index) as InsulinStats
        }
    }

    open class InsulinAverages(
        val averageBasal: Double,
        val averageBolus: Double,
        val averageInsulin: Double,
        val sourceDevices: List<GKSyncDevice>
    ) : TotalsStatsComputer.Averages {

    }
}
