/*
 * Holds the fixed list of devices offered for sync requests. It has one entry, which pairs a
 * SyncDeviceType with string resources for its name and instructions.
 */
package com.garvelin.logbook.model

import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType

object RequestSyncDevices {
    val ALL_DEVICES: List<RequestSyncDevice> = listOf(
        RequestSyncDevice(
            SyncDeviceType.NOVO_NORDISK_DIALOQ,
            R.string.device_name_dialoq,
            R.string.request_sync_instructions_dialoq
        )
    )
}
