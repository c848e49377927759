/*
 * Identifies a recalled sync device by type, serial number and guid; the mutable dialog flag
 * starts true.
 */
package com.garvelin.data.models

import com.garvelin.syncdevicetypes.SyncDeviceType

data class RecalledDevice(val syncDeviceType: SyncDeviceType,
                          val serialNumber: String,
                          val guid: String,
                          var showRecalledDialog: Boolean = true)
