/*
 * Routes each device event from a flow to the matching handler on a LightBlueTutorialActivity. It
 * then updates the connection status on the page the activity's view pager is showing.
 */
package com.garvelin.library.activity

import com.garvelin.library.utilities.getConnectivityStatus
import com.fensalor.event.FensalorDeviceEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceEventCollector(private val activity: LightBlueTutorialActivity) : FlowCollector<FensalorDeviceEvent> {

    override suspend fun emit(event: FensalorDeviceEvent) {
        // Event types without a case are ignored here but still reach the status refresh below.
        when (event) {
            is FensalorDeviceEvent.Error              -> activity.onDeviceError(event)
            is FensalorDeviceEvent.SelectInsulinPenRequest -> activity.onInsulinPenRequest(event)
            is FensalorDeviceEvent.InsulinPenUpdated  -> activity.onInsulinPenUpdated(event)
            is FensalorDeviceEvent.DataUpload         -> activity.onDataUpload(event)
            is FensalorDeviceEvent.GuidUpdate         -> activity.onGuidUpdated(event)
            is FensalorDeviceEvent.ConnectionUpdate   -> activity.onConnectionUpdate(event)
            is FensalorDeviceEvent.StatusUpdate       -> activity.onStatusUpdate(event)
            is FensalorDeviceEvent.ProgressUpdate     -> activity.onProgressUpdate(event)
            else                                      -> Unit
        }

        // Every event refreshes the connection status shown on the current page
        val currentPage = activity.pages[activity.viewPager.currentItem]
        // The status comes from this event's own config, and pages must hold an entry for the
        // current pager position.
        currentPage.setConnectedStatus(event.config.getConnectivityStatus())
    }
}
