/*
 * Connects a `LillyTempoDeviceCommunication`, built with a `LillyDataSerializer`, to the generic
 * `SyncManager` flow. The init block stores the device and creates the communication. `startSync`
 * then attaches the device and starts communication. The address accessors and
 * `startDataExtraction` act only when the communication has that concrete type; otherwise they
 * return null or do nothing. On completion the meter serial number is saved against the address
 * before the base class completes.
 */
package com.garvelin.devicesync.metersync.lilly

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.garvelin.devicesync.meter.SyncDevice
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.DeviceSyncParameters
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.syncdevicetypes.TransportType

class LillyTempoSyncManager(saveDataContext: Context, syncDevice: SyncDevice?, meterSyncManager: MeterSyncManager
) : SyncManager(saveDataContext, meterSyncManager) {

    fun getAddress(): String? {
        return (deviceCommunication as? LillyTempoDeviceCommunication)?.address
    }

    fun setAddress(value: String?) {
        (deviceCommunication as? LillyTempoDeviceCommunication)?.address = value
    }

    override fun getContext(): Context {
        return meterSyncManager.context
    }

    override fun getTransportType(): TransportType {
        return syncDevice.transportType
    }

    override fun onComplete(parameters: DeviceSyncParameters?) {
        // The mapping is stored before the base completion runs, using the current address, which
        // may be null.
        BleMeterStorageManager.putSerialNumberForAddress(context, getAddress(), meter.serialNumber)
        super.onComplete(parameters)
    }

    fun startDataExtraction() {
        (deviceCommunication as? LillyTempoDeviceCommunication)?.extractAllData()
    }

    override fun cancelSync() {
        // Communication is stopped before the base cancellation runs.
        deviceCommunication.stopCommunication()
        super.cancelSync()
    }

    override fun startSync(syncDevice: SyncDevice?) {
        // A device already held from the constructor wins over the argument; if both are null,
        // `!!` throws.
        val device = this.syncDevice ?: syncDevice
        this.syncDevice = device
        // An existing handler is kept; this manager becomes the handler only when none is set.
        device!!.syncHandler = device.syncHandler ?: this

        val syncDeviceCommunicationListener = this.syncDevice

        // The device is registered as the listener only when it implements
        // `DeviceCommunicationListener`.
        if (syncDeviceCommunicationListener is DeviceCommunicationListener) {
            deviceCommunication.setDeviceCommunicationListener(syncDeviceCommunicationListener)
        }
        // Initialization must come before `start`, since it passes in the context and this
        // manager.
        deviceCommunication.initializeCommunication(context, this)
        deviceCommunication.start()
    }

    /**
     * Incoming bytes are ignored by all three output methods.
     */
    override fun outputAsCommand(bytes: ByteArray?, responseLength: Int, responseExpected: Int) {
        // No-op.
    }

    override fun outputDirect(bytes: ByteArray?) {
        // No-op.
    }

    override fun outputDirect(bytes: ByteArray?, characteristic: BluetoothGattCharacteristic?) {
        // No-op.
    }

    init {
        this.syncDevice = syncDevice
        deviceCommunication = LillyTempoDeviceCommunication(LillyDataSerializer())
    }
}
