/*
 * Models the rows of the sync device list as a closed set: one add-device row kind, or a row
 * carrying a stored device with its connectivity data and an optional error and Fensalor data.
 */
package com.garvelin.logbook.adapter.sync_device

import com.garvelin.data.models.BleCommunicationError
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.models.SyncDeviceConnectivityData
import com.garvelin.library.models.SyncDeviceListModel

sealed class SyncDeviceAdapterListItem {
    /**
     * An object with no fields, so every add-device row is the same instance and carries no device
     * data.
     */
    object AdditionalDevice : SyncDeviceAdapterListItem()
    /**
     * The error and Fensalor data are null when absent.
     */
    data class DeviceView(
        val device: SyncDeviceListModel,
        val connectivityData: SyncDeviceConnectivityData,
        val bleCommunicationError: BleCommunicationError?,
        val fensalorDeviceData: FensalorDeviceData? = null
    ) : SyncDeviceAdapterListItem()
}
