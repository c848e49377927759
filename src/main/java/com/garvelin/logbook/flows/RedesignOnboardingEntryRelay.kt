/*
 * Chooses the flow's entry node: the unit-of-measurement step while no preferred glucose unit is
 * stored, otherwise the destination given at construction.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import com.garvelin.data.models.BloodGlucoseUnits
import flow.EntryNodeProvider
import flow.Flow
import app.preferences.AppPreferences

class RedesignOnboardingEntryRelay(private val destination: String) : EntryNodeProvider {

    override fun getEntryNode(context: Context, flow: Flow, bundle: Bundle?): String? {
        // Any stored unit skips the unit step.
        return if (AppPreferences.getPreferredUnitOfMeasure(context) == BloodGlucoseUnits.NOT_SET.value) {
            "unitOfMeasurement"
        } else {
            destination
        }
    }
}
