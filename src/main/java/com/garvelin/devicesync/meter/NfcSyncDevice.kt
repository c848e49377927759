/*
 * Base for NFC-read devices. Setting deviceInfo also updates serialNumber. Progress is forwarded
 * to the handler as the reading message. Any received bytes finish the sync at once by sending
 * NfcSyncParameters built from deviceInfo. It passes 0 to SyncDevice, supplies no communication
 * parameters and does nothing when ready.
 */
package com.garvelin.devicesync.meter

import android.nfc.Tag
import com.fenlevio.fensalor.device.DeviceInfo
import com.garvelin.devicesync.R
import com.garvelin.devicesync.metersync.CommunicationParameters
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.devicesync.metersync.fensalor.NfcSyncParameters
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.TransportNotSupportedException

open class NfcSyncDevice @Throws(MeterNotSupportedException::class, TransportNotSupportedException::class) constructor(
    syncHandler: SyncHandler?,
    syncDeviceType: SyncDeviceType
) : SyncDevice(syncHandler, 0, syncDeviceType),
    DeviceCommunicationListener {

    var nfcTag: Tag? = null

    var deviceInfo: DeviceInfo? = null
        set(deviceInfo) {
            field = deviceInfo
            // Setting deviceInfo to null also clears serialNumber.
            serialNumber = deviceInfo?.serialnumber
        }

    override fun onDeviceReady() { }

    override fun progressChanged(current: Int, total: Int) {
        syncHandler.onProgressChanged(R.string.reading, current, total)
    }

    override fun onBytesReceived(bytes: ByteArray?) {
        // The bytes, even null, are ignored, so deviceInfo must be set before this call.
        syncComplete()
    }

    override fun syncComplete() {
        syncHandler.onComplete(getDeviceSyncParameters())
    }

    protected fun getDeviceSyncParameters(): NfcSyncParameters {
        return NfcSyncParameters(deviceInfo)
    }

    override fun createCommunicationParameters(): CommunicationParameters? {
        // Null means this device has no communication parameters.
        return null
    }

}
