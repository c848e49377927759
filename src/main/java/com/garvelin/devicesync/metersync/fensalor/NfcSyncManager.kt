/*
 * Runs an NFC sync for a device of type D by handing control to the NfcDeviceCommunication created
 * in the constructor. startSync fixes which device is synced and makes this manager its handler
 * when it has none. It also registers the device as the communication listener when the device
 * implements that interface, then initializes and starts the communication. While the read runs,
 * the communication object calls back here for the tag, upload config and listener, and to store
 * device info. setFensalorEngine must be called before startSync.
 */
package com.garvelin.devicesync.metersync.fensalor

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.nfc.Tag

import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.network.UploadConfig
import com.garvelin.devicesync.meter.NfcSyncDevice
import com.garvelin.devicesync.meter.SyncDevice
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.MeterSyncListener
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.devicesync.util.UploaderUtility
import com.garvelin.localpersistence.DefaultUrlProvider
import com.garvelin.syncdevicetypes.TransportType

import app.preferences.AppPreferences

import com.fenlevio.fensalor.InternalEngine

open class NfcSyncManager<D: NfcSyncDevice>: SyncManager {
    constructor(saveDataContext: Context, syncDevice: D?, meterSyncManager: MeterSyncManager) :
            super(saveDataContext, meterSyncManager) {
        this.syncDevice = syncDevice
        deviceCommunication = NfcDeviceCommunication()
    }

    override fun startSync(syncDevice: SyncDevice) {
        // A device already set on this manager takes precedence over the one passed in
        val device = this.syncDevice ?: syncDevice
        this.syncDevice = device
        // An existing handler is kept; this manager is installed only when the field is null.
        device.syncHandler = device.syncHandler ?: this
        if (this.syncDevice is DeviceCommunicationListener) {
            deviceCommunication.setDeviceCommunicationListener(this.syncDevice as DeviceCommunicationListener)
        }
        deviceCommunication.initializeCommunication(context, this)
        deviceCommunication.start()
    }

    override fun outputAsCommand(bytes: ByteArray?, offset: Int, expectedResultLength: Int) {
        //nop
    }

    override fun outputDirect(bytes: ByteArray?) {
        //nop
    }

    override fun outputDirect(bytes: ByteArray?, characteristic: BluetoothGattCharacteristic?) {
        //nop
    }

    override fun getTransportType(): TransportType {
        // Throws NullPointerException if no device has been set, which can happen before startSync
        // when the constructor received null.
        return syncDevice!!.transportType
    }

    val deviceInfo: DeviceInfo?
        get() = nfcDevice?.deviceInfo

    fun setDeviceInfo(newValue: DeviceInfo?) {
        // Does nothing when the device is absent or is not an NfcSyncDevice.
        nfcDevice?.deviceInfo = newValue
    }

    val nfcTag: Tag?
        get() = nfcDevice?.nfcTag

    override fun getContext(): Context {
        return meterSyncManager.context
    }

    val meterSyncListener: MeterSyncListener
        get() = meterSyncManager.meterSyncListener


    protected val nfcDevice: D?
        get() = (syncDevice as? NfcSyncDevice) as D?

    fun setFensalorEngine(engine: InternalEngine) {
        (deviceCommunication as NfcDeviceCommunication).fensalorEngine = engine
    }

    val uploadConfig: UploadConfig
        get() {
            // A new config is built on every read, so it reflects the current software ID,
            // analyzer URL and stored cookies.
            val swid: String = UploaderUtility.getSwid(context)
            val analyzerUrl: String = DefaultUrlProvider.getAnalyzerUrl(context)
            val cookies: String = AppPreferences.getCookiesString(context)
            return UploadConfig(analyzerUrl, cookies, swid)
        }
}
