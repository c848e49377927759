/*
 * Runs a sync with an Acon meter over Bluetooth LE by driving an AconDeviceCommunication it
 * creates for itself. startSync wires the device as listener and starts the communication. The
 * output methods pass command bytes to sendSerialRequest, and onComplete records the meter's
 * serial number against the Bluetooth address. Its status field is shared with the communication's
 * GATT callbacks and gates what they do.
 */
package com.garvelin.devicesync.metersync.acon

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.garvelin.devicesync.meter.SyncDevice
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.DeviceSyncParameters
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.exception.MeterSyncException

open class AconMeterSyncManager(saveDataContext: Context,
                           syncDevice: SyncDevice?,
                           meterSyncManager: MeterSyncManager?)
    : SyncManager(saveDataContext, meterSyncManager) {

    /**
     * Starts as NOT_STARTED; AconDeviceCommunication sets CONNECTING and CONNECTED, and onComplete
     * sets DONE.
     */
    var status: Status = Status.NOT_STARTED

    init {
        this.syncDevice = syncDevice
        deviceCommunication = AconDeviceCommunication(getContext(), this)
    }

    override fun getDeviceCommunication(): AconDeviceCommunication? {
        return deviceCommunication as? AconDeviceCommunication
    }

    /**
     * Closes the Bluetooth connection before the base class cancels.
     */
    @Synchronized
    override fun cancelSync() {
        getDeviceCommunication()?.stopCommunication()
        super.cancelSync()
    }

    override fun getContext(): Context {
        return meterSyncManager.context
    }

    override fun getTransportType(): TransportType {
        return TransportType.ACON_BLE
    }

    /**
     * The whole array is sent; offset and length are not applied.
     */
    override fun outputAsCommand(bs: ByteArray?, offset: Int, length: Int) {
        bs?.let { outputDirect(bs) }
    }

    override fun outputDirect(buffer: ByteArray) {
        getDeviceCommunication()?.sendSerialRequest(buffer)
    }

    override fun outputDirect(buffer: ByteArray, characteristic: BluetoothGattCharacteristic) {
    }

    /**
     * The passed device is adopted only on the first start, when none is held and status is
     * NOT_STARTED. The listener, though, is replaced on every call.
     */
    override fun startSync(syncDevice: SyncDevice? ) {
        if (this.syncDevice == null && status === Status.NOT_STARTED) {
            this.syncDevice = syncDevice
            syncDevice?.setSyncHandler(this)
            logger.i("-- Serial over Bluetooth Sync started --")
        }

        if (syncDevice is DeviceCommunicationListener) {
            deviceCommunication.setDeviceCommunicationListener(syncDevice)
        }

        try {
            deviceCommunication.initializeCommunication(getContext().applicationContext, this)
            deviceCommunication.start()
        } catch (e: MeterSyncException) {
            handleMeterSyncException(e)
        }
    }

    fun getAddress() : String? {
        return (deviceCommunication as? AconDeviceCommunication)?.address
    }

    fun getGatt() : BluetoothGatt? {
        return (deviceCommunication as? AconDeviceCommunication)?.bluetoothGatt
    }

    fun setGatt(gatt : BluetoothGatt?) {
        (deviceCommunication as? AconDeviceCommunication)?.let {
            it.bluetoothGatt = gatt
        }
    }

    /**
     * Call before startSync so the connection has a target.
     */
    fun setAddress(address : String?) {
        (deviceCommunication as? AconDeviceCommunication)?.let {
            it.address = address
        }
    }

    /**
     * The serial number is stored only when an address is known; DONE is set before the base
     * completion runs.
     */
    override fun onComplete(deviceSyncParameters: DeviceSyncParameters) {
        getAddress()?.let {
            BleMeterStorageManager.putSerialNumberForAddress(getContext(),
                    it, meter.serialNumber)
        }
        status = Status.DONE
        super.onComplete(deviceSyncParameters)
    }


    enum class Status {
        NOT_STARTED,
        CONNECTING,
        DISCOVERY,
        CONNECTED,
        DONE
    }
}
