/*
 * Counts only complete GKInsulin entries toward the insulin total, yet treats every entry as
 * active-day data.
 */
package com.garvelin.stats

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.meds.GKInsulin

class TotalInsulinStatsComputer(isCro: Boolean) : InsulinStatsComputer(isCro) {
    override fun totalInsulin(medications: List<GKInsulinEntry>): Double {
        // Other entry types and incomplete insulin entries add nothing to the total.
        return getTotal(medications) { it is GKInsulin && !it.isIncomplete() }
    }

    override fun checkActiveDayData(`object`: GKInsulinEntry): Boolean {
        // Every insulin entry counts as active day data
        return true
    }
}
