/*
 * Base for Fensalor devices whose extracted data is uploaded to the analyzer and then synced with
 * the server. A subclass fills extractorName and data, calls onDeviceExtracted, and supplies
 * syncWithServer. Server sync callbacks then feed progress, errors and completion back to the sync
 * handler.
 */
package com.garvelin.devicesync.meter

import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.error.EngineError
import com.garvelin.devicesync.R
import com.garvelin.devicesync.metersync.CommunicationParameters
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.devicesync.util.AnalyzerDataUploader
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.exception.BluetoothDeviceException
import com.garvelin.util.exception.FensalorDeviceException
import math.MathUtil

abstract class FensalorSyncDevice(
    syncHandler: SyncHandler?,
    syncDeviceType: SyncDeviceType,
    val type: String,
    var extractorName: String? = null
) : SyncDevice(syncHandler, 0, syncDeviceType), DeviceCommunicationListener, ServerSyncSession.ServerSyncProgressListener {
    var data: ByteArray? = null

    override fun onComplete() {
        syncComplete()
    }

    override fun onError(error: Throwable) {
        // The incoming error is not passed on, and the handler always gets a new
        // BluetoothDeviceException.
        syncHandler.onError(BluetoothDeviceException())
    }

    override fun onUpdate(current: Int, total: Int) {
        // Maps server sync progress onto the last part of the bar: with current 3 and total 4, 85
        // + 0.75 * 15 gives 96.25 before rounding.
        progressChanged(MathUtil.roundFloat(PROGRESS_DEVICE_SYNC_DONE + current.toFloat() / total * (MAX_PROGRESS - PROGRESS_DEVICE_SYNC_DONE)), MAX_PROGRESS)
    }

    override fun progressChanged(progress: Int, total: Int) {
        syncHandler.onProgressChanged(R.string.reading, progress, total)
    }

    override fun onStart(objectClass: Class<*>) {
        // not used
    }

    fun onDeviceExtracted() {
        // Both extractorName and data must be set before this call, or the non-null assertions
        // throw.
        val errorCode = AnalyzerDataUploader.uploadToAnalyzer(
            context,
            type,
            extractorName!!,
            data!!
        )

        // A nonzero analyzer code ends the sync with an upload error carrying that code, while
        // zero moves on to server sync.
        if (errorCode != 0) {
            syncHandler.onError(FensalorDeviceException(EngineError(BaseError.UPLOAD_FAILED, errorCode)))
        } else {
            syncWithServer(syncDeviceType)
        }
    }

    abstract fun syncWithServer(syncDeviceType: SyncDeviceType)

    override fun createCommunicationParameters(): CommunicationParameters? {
        return null
    }

    companion object {
        const val MAX_PROGRESS = 100
        const val PROGRESS_DEVICE_SYNC_DONE = 85

        const val FENSALOR_DEVICE_TYPE_BLE = "ble"
    }

}
