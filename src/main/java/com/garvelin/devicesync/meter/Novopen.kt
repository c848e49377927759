/*
 * An NFC pen device whose sync behaviour comes entirely from NfcSyncDevice, adding only a
 * medication reference.
 */
package com.garvelin.devicesync.meter

import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.TransportNotSupportedException

class Novopen @Throws(MeterNotSupportedException::class, TransportNotSupportedException::class) constructor(
    syncHandler: SyncHandler?,
    syncDeviceType: SyncDeviceType
) : NfcSyncDevice(syncHandler, syncDeviceType) {

    /**
     * Stays null until a caller assigns it.
     */
    var medicationReferenceGuid: String? = null

}
