/*
 * Predicate that accepts only GKInsulin entries whose deviceDelivered flag is false; entries of
 * any other type are rejected.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.meds.GKInsulin

internal object ManualInsulinFilter : (GKInsulinEntry) -> Boolean {
    override fun invoke(insulinEntry: GKInsulinEntry): Boolean =
            insulinEntry is GKInsulin && !insulinEntry.deviceDelivered
}
