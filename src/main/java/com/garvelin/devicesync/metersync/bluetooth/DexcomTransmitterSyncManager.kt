/*
 * Keeps the serial number, display time and EGV list given to setData, and passes them to a
 * DexcomTransmitter when sync starts. No bytes are sent: the three output methods only log.
 * setData must run before startSync, or reading a lateinit field throws.
 */
package com.garvelin.devicesync.metersync.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.devicesync.meter.DexcomTransmitter
import com.garvelin.devicesync.meter.SyncDevice
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.syncdevicetypes.TransportType

import java.util.Date

class DexcomTransmitterSyncManager(
    saveDataContext: Context,
    meterSyncManager: MeterSyncManager?
) : SyncManager(saveDataContext, meterSyncManager) {

    private lateinit var serialNumber : String
    private lateinit var displayTime : Date
    private lateinit var egvs : List<GKEgv>
    override fun getContext(): Context = meterSyncManager.context
    override fun getTransportType(): TransportType = TransportType.BLUETOOTH

    override fun outputAsCommand(
        data: ByteArray?,
        offset: Int,
        length: Int
    ) {
        logger.i("outputAsCommand")
    }

    override fun outputDirect(data: ByteArray?) {
        logger.i("outputDirect")
    }

    /**
     * The cast throws if the device is null or is not a DexcomTransmitter.
     */
    override fun startSync(syncDevice: SyncDevice?) {
        (syncDevice as DexcomTransmitter).apply {
            // Inside apply the transmitter is the first receiver, so the qualifier is needed to
            // read this manager's serialNumber. The unqualified displayTime and egvs bind to the
            // manager's fields only while the transmitter has no member with the same name.
            setup(this@DexcomTransmitterSyncManager.serialNumber, displayTime)
            addEgvs(egvs)
        }
    }

    override fun outputDirect(
        data: ByteArray?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        logger.i("outputDirect")
    }

    /**
     * The list is stored as the reference passed in, and a later call replaces all three values.
     */
    fun setData(serialNumber: String, displayTime: Date, egvs: List<GKEgv>) {
        this.serialNumber = serialNumber
        this.displayTime = displayTime
        this.egvs = egvs
    }

}
