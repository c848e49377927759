/*
 * Function value that returns the insulin pen guid for GKMedication entries and null for every
 * other insulin entry type.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.meds.GKMedication

internal object PenSourceGuids : (GKInsulinEntry) -> String? {
    override fun invoke(insulinEntry: GKInsulinEntry): String? =
            when (insulinEntry) {
                is GKMedication -> insulinEntry.insulinPenGuid
                else -> null
            }
}
