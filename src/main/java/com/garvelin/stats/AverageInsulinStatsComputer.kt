/*
 * Computes the average daily insulin for a date range by summing pen, manual and pump insulin and
 * dividing by calendar days, then appends that average to the caller's totals list and a stats
 * record to the result.
 */
package com.garvelin.stats

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pumps.GKBasal
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import java.util.Date

class AverageInsulinStatsComputer : PenOrManualInsulinStatsComputer() {
    /**
     * Only pen insulin, daily pump summary and basal entries count as data for an active day.
     */
    override fun checkActiveDayData(entry: GKInsulinEntry) = entry is GKInsulin
            || entry is GKDailyInsulinSummary || entry is GKBasal

    override fun computeStats(date: Date, endDate: Date, calendarDays: Int,
                              dayObjects: List<GKInsulinEntry>,
                              totals: MutableList<Double>,
                              result: InsulinStatsByDay,
                              withInsulinDataOnly: Boolean) {

        // Incomplete insulin entries are left out of the statistics
        val filteredDayObjects = dayObjects.filter {
            !(it is GKInsulin && it.isIncomplete())
        }

        val insulinSummaries = filteredDayObjects.filterIsInstance<GKDailyInsulinSummary>()
        // Pump summaries replace the basal-plus-bolus sum rather than adding to it, so pump
        // insulin comes from one source only.
        val systemInsulin = if (insulinSummaries.isEmpty()) {
            (totalBasal(filteredDayObjects) + totalBolus(filteredDayObjects))
        } else {
            insulinSummaries.sumOf { it.totalInsulin }
        }
        val basal = totalManualBasal(filteredDayObjects)
        val bolus = totalManualBolus(filteredDayObjects)
        val premixed = totalManualPremixed(filteredDayObjects)
        val total = basal + bolus + premixed + getTotal(filteredDayObjects) + systemInsulin
        // For example, 42 units over 7 calendar days gives 6.0; zero days gives 0.0.
        val totalAverage = if (calendarDays > 0) total / calendarDays else 0.0

        // With this flag set, zero averages stay out of totals but still produce a result entry.
        if (withInsulinDataOnly) {
            if (totalAverage > 0.0) {
                totals.add(totalAverage)
            }
        } else {
            totals.add(totalAverage)
        }

        result.add(PenOrManualInsulinStatsComputer.PenInsulinStats(date, endDate, total,
            totalAverage, basal, bolus, premixed, calendarDays))
    }
}
