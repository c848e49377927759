/*
 * Drives a BLE sync for the LillyTempo extractor. When the device is ready, it asks the handler to
 * start extraction, but only if the handler is a LillyTempoSyncManager. Received bytes are stored
 * and then handed to onDeviceExtracted. On completion, the metadata is saved before the base
 * completion runs. syncComplete reports the dose and battery fields, and the server upload goes
 * through ServerSyncUtility.syncInsulinPens.
 */
package com.garvelin.devicesync.meter

import app.preferences.AppPreferences
import com.garvelin.data.models.LillyTempoMetadata
import com.garvelin.devicesync.metersync.LillyTempoSyncParameters
import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.devicesync.metersync.lilly.LillyTempoSyncManager
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.TransportNotSupportedException

private const val EXTRACTOR_NAME = "LillyTempo"

class LillyTempoDevice @Throws(MeterNotSupportedException::class, TransportNotSupportedException::class) constructor(
    syncHandler: SyncHandler?,
    syncDeviceType: SyncDeviceType
) : FensalorSyncDevice(
    syncHandler = syncHandler,
    syncDeviceType = syncDeviceType,
    type = "ble",
    extractorName = EXTRACTOR_NAME
) {

    /**
     * Starts as an empty array rather than null.
     */
    var serializedData: ByteArray = ByteArray(0)

    var metadata: LillyTempoMetadata? = null

    /**
     * These start at zero or false and are read only when syncComplete runs, so they must be set
     * before then.
     */
    var numNewDoses = 0
    var isBatteryLow = false
    var hasNewIncompleteDoses = false
    var hasBatteryDrainageEvents = false
    var hasConnectionFailure = false
    var hasDoseGaps = false

    override fun onBytesReceived(buffer: ByteArray) {
        // Assigned before notifying, so data already holds this buffer when onDeviceExtracted
        // runs.
        data = buffer
        onDeviceExtracted()
    }

    override fun onComplete() {
        (syncHandler as? LillyTempoSyncManager)?.let {
            // Stored under the handler's address, and a null metadata is passed as is.
            AppPreferences.setDeviceMetadata(context, SyncDeviceType.TEMPO_SMART_BUTTON, it.getAddress(), metadata)
        }
        // Runs after the save, and runs even when the handler is another type.
        super.onComplete()
    }

    override fun onDeviceReady() {
        (syncHandler as? LillyTempoSyncManager)?.startDataExtraction()
    }

    override fun syncComplete() {
        syncHandler.onComplete(LillyTempoSyncParameters(
            numNewDoses,
            isBatteryLow,
            hasNewIncompleteDoses,
            hasBatteryDrainageEvents,
            hasConnectionFailure,
            hasDoseGaps
        ))
    }

    override fun syncWithServer(syncDeviceType: SyncDeviceType) {
        // Ignores the syncDeviceType argument and uploads this device.
        ServerSyncUtility.syncInsulinPens(context, this)
    }

    fun setSerialNumber(serialNumber: String) {
        this.serialNumber = serialNumber
    }

    companion object {
        const val PROGRESS_CONNECTING = 5
        const val PROGRESS_CONNECTED = 30
    }

}
