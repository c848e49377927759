/*
 * Maps an insulin entry to the guid of the pump that recorded it, as a function value. Daily
 * insulin summaries, boluses and extended boluses give their pumpGuid, and every other entry type
 * gives null.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus

internal object InsulinSourceGuids : (GKInsulinEntry) -> String? {
    override fun invoke(insulinEntry: GKInsulinEntry): String? =
            when (insulinEntry) {
                is GKDailyInsulinSummary -> insulinEntry.pumpGuid
                is GKBolus -> insulinEntry.pumpGuid
                is GKExtendedBolus -> insulinEntry.pumpGuid
                else -> null
            }
}
