/*
 * Fensalor sync device for BLE GATT meters that receives extracted data as byte buffers. The first
 * buffer names the extractor, and each later one is device data that starts the analyzer upload
 * and server sync in the base class. Server sync completion is then reported to the handler with
 * fresh sync parameters.
 */
package com.garvelin.devicesync.meter

import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.devicesync.metersync.fensalor.FensalorBleGattSyncManager
import com.garvelin.devicesync.metersync.fensalor.FensalorSyncParameters
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType

class FensalorBleGattDevice(
    syncHandler: SyncHandler?,
    syncDeviceType: SyncDeviceType
) : FensalorSyncDevice(syncHandler, syncDeviceType, FENSALOR_DEVICE_TYPE_BLE) {

    /**
     * Moves only from EXTRACTOR_NAME to DEVICE_DATA and never back, so every buffer after the
     * first replaces data and starts another upload.
     */
    private var dataState = DataState.EXTRACTOR_NAME

    override fun onBytesReceived(buffer: ByteArray) {
        when (dataState) {
            DataState.EXTRACTOR_NAME -> {
                extractorName = String(buffer, Charsets.UTF_8)
                dataState = DataState.DEVICE_DATA
            }

            DataState.DEVICE_DATA -> {
                data = buffer

                onDeviceExtracted()
            }
        }
    }

    /**
     * Does nothing unless the handler is a FensalorBleGattSyncManager.
     */
    override fun onDeviceReady() {
        (syncHandler as? FensalorBleGattSyncManager)?.startDataExtraction()
    }

    override fun syncWithServer(syncDeviceType: SyncDeviceType) {
        when (syncDeviceType) {
            // Insulin pens go through a separate server sync path from ordinary readings.
            SyncDeviceType.NOVO_NORDISK_DIALOQ -> {
                ServerSyncUtility.syncInsulinPens(context, this)
            }

            else -> {
                ServerSyncUtility.syncReadings(context, this)
            }
        }
    }

    override fun syncComplete() {
        syncHandler.onComplete(FensalorSyncParameters())
    }

    fun setSerialNumber(serialNumber: String) {
        this.serialNumber = serialNumber
    }

    private enum class DataState {
        EXTRACTOR_NAME,
        DEVICE_DATA
    }

}
