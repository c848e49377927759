/*
 * Models a Dexcom transmitter as a CGM sync device whose readings are pushed in from outside
 * instead of read over a transfer. Callers run setup to attach a CGM record, reusing a stored one
 * with the same serial number. They then pass readings to addEgvs, which ends the sync at once.
 */
package com.garvelin.devicesync.meter

import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.devicesync.metersync.CommunicationParameters
import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.devicesync.metersync.bluetooth.BluetoothCommunicationParameters
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.exception.TransportNotSupportedException
import app.preferences.AppPreferences
import java.util.Date

class DexcomTransmitter(syncHandler: SyncHandler?, syncDeviceType: SyncDeviceType?) :
    Cgm(syncHandler, 15000, syncDeviceType) {

    fun addEgvs(egvs: List<GKEgv>) {
        egvs.forEach { addEgv(it) }

        // Runs even for an empty list, so the sync always completes after this call.
        onSyncStart()
    }

    override fun onSyncStart() {
        super.onSyncStart()
        // Completing here means the sync finishes as soon as it starts, with no transfer step
        // after it.
        complete()
    }

    fun setup(serialNumber: String, displayTime: Date) {
        val syncDeviceType = SyncDeviceType.DEXCOM_TRANSMITTER
        val cgm = GKCgm("dexcom", syncDeviceType.uniqueName)
        cgm.serialNumber = serialNumber
        cgm.activelyUploaded = true
        cgm.referenceDeviceId = syncDeviceType.toString()
        setCgm(cgm)

        // Reuse device if we have a matching serial number
        val existingCgm = getCgmBySerialNumber(serialNumber)
        // A stored match replaces the new record, keeping its guid, and is taken off the inactive
        // device list.
        if (existingCgm != null) {
            SyncDevice.logger.i("Got cgm by serial number, guid ${existingCgm.guid}")
            SyncDevice.logger.i("Removing guid from inactive devices")
            AppPreferences.removeInactiveDevice(syncHandler.context, existingCgm.guid)
            setCgm(existingCgm)
        }

        setDisplayTime(displayTime)
        setSystemTime(displayTime)
    }

    override fun createCommunicationParameters(): CommunicationParameters {
        // Only Bluetooth transport is supported, and any other type throws.
        if (transportType != TransportType.BLUETOOTH) {
            throw TransportNotSupportedException()
        } else {
            return BluetoothCommunicationParameters()
        }
    }

}
