/*
 * Predicate that accepts an entry only if it is a GKInsulin, has a non-null pen guid and is marked
 * device-delivered.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.meds.GKInsulin

internal object PenInsulinFilter : (GKInsulinEntry) -> Boolean {
    override fun invoke(insulinEntry: GKInsulinEntry): Boolean =
            insulinEntry is GKInsulin && insulinEntry.insulinPenGuid != null && insulinEntry.deviceDelivered
}
