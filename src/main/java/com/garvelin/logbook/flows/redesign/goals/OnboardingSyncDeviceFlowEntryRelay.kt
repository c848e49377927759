/*
 * Starts the sync-device flow at the information screen or, when skipInformation is set, goes
 * straight to device selection.
 */
package com.garvelin.logbook.flows.redesign.goals

import android.content.Context
import android.os.Bundle
import flow.EntryNodeProvider
import flow.Flow

class OnboardingSyncDeviceFlowEntryRelay(val skipInformation: Boolean = false) :
    EntryNodeProvider {

    override fun getEntryNode(
        context: Context, flow: Flow, screenInput: Bundle?
    ): String? =
        if (skipInformation) StartPoint.DEVICE_SELECTION.destination else StartPoint.BEGINNING.destination

    /**
     * Each constant holds a node name, and getEntryNode always returns one, so its nullable result
     * is never null.
     */
    enum class StartPoint(val destination: String) {
        BEGINNING("redesignSyncGlucoseDeviceInformationActivity"),
        DEVICE_SELECTION("redesignSyncGlucoseDeviceSelectionActivity")
    }

}
