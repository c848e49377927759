/*
 * Drives one NFC read through the Fensalor engine and relays the engine's callbacks to the owning
 * NfcSyncManager and to an optional listener. initializeCommunication must bind the manager, and
 * fensalorEngine must be assigned, before start runs. start then registers this object as the
 * engine callback and calls syncDevice with the manager's tag, upload config and, for a
 * NovopenSyncManager, its medication GUID. From then on, extracted bytes go to the listener, a
 * CONNECTED status marks the device ready and the sync started, and progress, device info and
 * errors go to the manager.
 */
package com.garvelin.devicesync.metersync.fensalor

import android.content.Context

import com.fenlevio.fensalor.EngineCallback
import com.fenlevio.fensalor.EngineStatus
import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.error.EngineError
import com.garvelin.devicesync.R
import com.garvelin.devicesync.metersync.DeviceCommunication
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.util.Logging
import com.garvelin.util.exception.FensalorDeviceException

import com.fenlevio.fensalor.InternalEngine

class NfcDeviceCommunication: DeviceCommunication,
        EngineCallback {
    private var status: EngineStatus? = null
    private var listener: DeviceCommunicationListener? = null
    /**
     * Must be assigned via NfcSyncManager.setFensalorEngine before start or stopCommunication, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var fensalorEngine: InternalEngine
    private var lastError: EngineError? = null

    protected lateinit var nfcSyncManager: NfcSyncManager<*>

    override fun initializeCommunication(context: Context, syncManager: SyncManager) {
        // The cast throws ClassCastException for any other SyncManager type, and every manager
        // callback below needs this field set first.
        nfcSyncManager = syncManager as NfcSyncManager<*>
    }

    override fun onBackgroundSyncDeviceListUpdated(addresses: ArrayList<String>) {
        // nop
    }

    override fun sendSignal(bytes: ByteArray?) {
        // nop
    }

    override fun getMaxParsedByteCount(): Int {
        return 0
    }

    override fun setDeviceCommunicationListener(listener: DeviceCommunicationListener) {
        this.listener = listener
    }

    override fun onDeviceExtracted(extractorName: String, data: ByteArray) {
        // The extractor name is not used, and the data is dropped when no listener has been set.
        listener?.onBytesReceived(data)
    }

    override fun getDeviceCommunicationListener(): DeviceCommunicationListener? {
        return listener
    }

    override fun onDeviceInfoUpdated(deviceInfo: DeviceInfo) {
        logger.d("Fensalor device info updated: $deviceInfo")
        nfcSyncManager.setDeviceInfo(deviceInfo)
    }

    override fun onDeviceListUpdated(deviceList: List<DeviceInfo>) {
        //nop
    }

    override fun onStatusUpdated(status: EngineStatus) {
        this.status = status
        // Only CONNECTED triggers any action, notifying the listener and then the meter sync
        // listener; every other status is just stored.
        if (status == EngineStatus.CONNECTED) {
            listener?.onDeviceReady()
            nfcSyncManager.meterSyncListener.onSyncStarted()
        }
    }

    override fun onErrorOccurred(error: EngineError) {
        lastError = error
        // The raw engine error is wrapped in a FensalorDeviceException so the manager receives it
        // through its usual error path.
        nfcSyncManager.onError(FensalorDeviceException(error))
    }

    override fun onProgressUpdated(progress: Int) {
        logger.d("Fensalor device extraction progress updated: $progress")
        // The maximum is fixed at 100, so the engine's value is shown as a share of 100; for
        // example, 42 appears as 42 of 100 under the reading string.
        nfcSyncManager.onProgressChanged(R.string.reading, progress, 100)
    }

    override fun start() {
        // With no tag, start returns before the callback is registered, so the engine reports
        // nothing for this call.
        val tag = nfcSyncManager.nfcTag ?: return
        fensalorEngine.setCallback(this)
        val config = nfcSyncManager.uploadConfig
        var guid: String? = null
        // Only a NovopenSyncManager supplies a GUID; any other manager type sends null to
        // syncDevice.
        when(nfcSyncManager) {
            is NovopenSyncManager -> {
                guid = (nfcSyncManager as NovopenSyncManager).medicationReferenceGuid
            }
        }
        fensalorEngine.syncDevice(tag, config, guid)
    }

    override fun stopCommunication() {
        fensalorEngine.stop()
    }

    val logger: Logging = Logging.getLoggerForThisClass()
}
