/*
 * Groups a device type, address and nullable message for one communication error.
 */
package com.garvelin.data.models

import com.garvelin.syncdevicetypes.SyncDeviceType

data class BleCommunicationError(
    val syncDeviceType: SyncDeviceType,
    val address: String,
    val message: String?
)
