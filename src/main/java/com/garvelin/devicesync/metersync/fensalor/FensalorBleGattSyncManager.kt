/*
 * Syncs the listed BLE meter types through a FensalorBleGattDeviceCommunication bound to this
 * manager's address. startSync keeps any device given at construction and builds and initializes
 * the communication. It then starts it, and its run() connects, discovers services and calls
 * onDeviceReady on the listener. startDataExtraction is called after that, adding the stored
 * serial number and last read record for Dialoq pens. address must be set before startSync and
 * onComplete because it is lateinit.
 */
package com.garvelin.devicesync.metersync.fensalor

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.DialoqMetadata
import com.garvelin.devicesync.meter.SyncDevice
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.DeviceSyncParameters
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType

import app.preferences.AppPreferences

class FensalorBleGattSyncManager(saveDataContext: Context, syncDevice: SyncDevice?, meterSyncManager: MeterSyncManager) : SyncManager(saveDataContext, meterSyncManager) {
    lateinit var address: String
    /**
     * Set only from Dialoq metadata, and used in onComplete when the meter has no serial number.
     */
    var serialNumber: String? = null

    init {
        this.syncDevice = syncDevice
    }

    /**
     * Returns the lastReadRecord of the first pen row with this serial number that is not
     * soft-deleted. For example, a stored 42 gives 42. It returns 0 when there is no row, the
     * value is null, or the query throws, which is logged.
     */
    private fun getLastRecord(context: Context, serialNumber: String?): Int {
        try {
            return DatabaseHelper.getHelper(context).penDao.queryBuilder()
                .where().eq("serialNumber_", serialNumber).and().eq("softDeleted", false)
                .queryForFirst()?.lastReadRecord?.toInt() ?: 0
        } catch (e: Exception) {
            logger.e("Exception while getting lastReadRecord ${e.message}")
        }
        return 0
    }

    /**
     * Init BT GATT SYnc comm.
     */
    private fun initDeviceCommunication() {
        syncDevice?.let {
            when(it.syncDeviceType) {
                SyncDeviceType.WAVESENSE_JAZZ_WIRELESS,
                SyncDeviceType.NIPRO_4SURE_SMART,
                SyncDeviceType.CARESENS_DUAL,
                SyncDeviceType.NOVO_NORDISK_DIALOQ,
                SyncDeviceType.FINE_TEST_LITE_SMART,
                SyncDeviceType.BIOSYS_VTRUST_TD_4279D,
                SyncDeviceType.ASCENSIA_CONTOUR_NEXT_BLE,
                SyncDeviceType.NIPRO_4SURE_SMART_DUO,
                SyncDeviceType.KETO_MOJO_GKI,
                SyncDeviceType.KETO_MOJO_GK_PLUS,
                SyncDeviceType.ASCENSIA_CONTOUR_PLUS_ONE,
                SyncDeviceType.EMBRACE_WAVE_PLUS,
                SyncDeviceType.ISENS_NO_CODING1_PLUS,
                SyncDeviceType.ON_CALL_SURE_SYNC -> {
                    deviceCommunication = FensalorBleGattDeviceCommunication(address)
                    // Only a device that implements the listener receives the extracted bytes and
                    // the ready signal.
                    if (it is DeviceCommunicationListener) {
                        deviceCommunication.setDeviceCommunicationListener(it)
                    }
                    // initializeCommunication returns early without building the GATT device if
                    // there is no Bluetooth adapter.
                    deviceCommunication.initializeCommunication(context, this)
                }
                else -> {
                    // An unsupported type fails here, before any communication exists.
                    throw(IllegalStateException("Tried to init FensalorBleGattSyncManager with an unsupported device type ${it.syncDeviceType}"))
                }
            }
        }
    }

    override fun cancelSync() {
        // Stops the native engine and closes the GATT device before the base cancel runs.
        deviceCommunication.stopCommunication()
        super.cancelSync()
    }

    public override fun getContext(): Context = meterSyncManager.context

    override fun getTransportType(): TransportType = TransportType.BLUETOOTH

    override fun onComplete(parameters: DeviceSyncParameters?) {
        // Stores the meter's serial number for this address, falling back to the one taken from
        // Dialoq metadata.
        BleMeterStorageManager.putSerialNumberForAddress(context, address, meter.serialNumber ?: serialNumber)
        super.onComplete(parameters)
    }

    override fun outputAsCommand(data: ByteArray?, offset: Int, length: Int) {}

    override fun outputDirect(data: ByteArray?) {}

    override fun outputDirect(
        data: ByteArray?,
        characteristic: BluetoothGattCharacteristic?
    ) {
    }

    fun startDataExtraction() {
        syncDevice?.let { device ->

            when (device.syncDeviceType) {
                SyncDeviceType.NOVO_NORDISK_DIALOQ -> {
                    // Without stored metadata the sync is cancelled and nothing is extracted.
                    val dialoqMetadata = AppPreferences.getDeviceMetadata(context, device.syncDeviceType, address) as DialoqMetadata?
                    if (dialoqMetadata == null) {
                        cancelSync()
                        return
                    }
                    serialNumber = dialoqMetadata.serialNumber
                    val options = ExtractorOptions()
                    // A missing record gives 0 here, while other device types pass the default of
                    // -1.
                    val lastReadRecord = getLastRecord(context, dialoqMetadata.serialNumber)
                    options.addOption("A19008_HRID", dialoqMetadata.serialNumber)
                    options.addOption("A19008_CONFIRMED_MEDS", dialoqMetadata.selectedInsulins)
                    (deviceCommunication as? FensalorBleGattDeviceCommunication)?.startDataExtraction(lastReadRecord, options)
                }
                else -> {
                    (deviceCommunication as? FensalorBleGattDeviceCommunication)?.startDataExtraction()
                }
            }
        }
    }

    override fun startSync(syncDevice: SyncDevice?) {
        // A device given to the constructor wins. For example, constructing with A and calling
        // startSync(B) still syncs A.
        this.syncDevice = this.syncDevice ?: syncDevice
        // Sets this manager as the handler only when the device has none.
        this.syncDevice.syncHandler = this.syncDevice.syncHandler ?: this

        initDeviceCommunication()

        deviceCommunication.start()
    }

}
