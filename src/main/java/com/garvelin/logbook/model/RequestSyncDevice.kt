/*
 * Describes a device a sync can be requested for; both Int fields hold string resource ids, as
 * RequestSyncDevices shows.
 */
package com.garvelin.logbook.model

import com.garvelin.syncdevicetypes.SyncDeviceType
import java.io.Serializable

data class RequestSyncDevice(
    val syncDeviceType: SyncDeviceType,
    val deviceName: Int,
    val deviceInstructions: Int
) : Serializable
