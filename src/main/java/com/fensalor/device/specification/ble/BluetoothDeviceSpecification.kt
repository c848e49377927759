package com.fensalor.device.specification.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanFilter

import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.device.specification.DeviceStatusChangedResult
import com.fensalor.device.specification.ExtractorOptionsEvents
import com.fensalor.device.specification.FensalorDeviceSpecification
import com.fensalor.device.specification.TimeVerificationResult
import com.fensalor.di.FensalorKoinComponent
import com.fensalor.di.SharedPrefsQualifier
import com.fensalor.event.BluetoothEvent
import com.fensalor.event.FensalorError
import com.fensalor.event.FensalorScanEvent
import com.fensalor.util.preferences.FensalorPreferences

import org.koin.core.component.get
import org.koin.core.qualifier.named

/**
 * Defaults are inert: no manual bonding, no reconnect scan and no extraction options.
 * Implementations override only what their device needs.
 */
interface BluetoothDeviceSpecification : FensalorDeviceSpecification, FensalorKoinComponent {
    val requiresCreateBondManually: Boolean get() = false
    val needsScanOnReconnect: Boolean get() = false

    /**
     * Determine if the broadcast found device should actually connect
     * @param newDevice if true, the device is new and never before seen (not in the persisted table)
     * @param event The newly found device
     */
    fun canDeviceConnect(
        newDevice: Boolean,
        event: FensalorScanEvent.DeviceFound,
    ): Boolean

    fun checkInsulinPenOnUpload(
        config: FensalorDeviceConfig
    ) = false

    /**
     * @param needsConnection if the extraction must be able to perform a device connection
     */
    fun createExtractionOptions(
        needsConnection: Boolean,
        config: FensalorDeviceConfig,
    ): ExtractorOptions? = null

    /**
     * Whether the device should be disconnected when a device error occurs
     */
    fun disconnectOnError(
        error: FensalorError.DeviceError
    ): Boolean = false

    @SuppressLint("InlinedApi")
    fun getDeviceName(
        bluetoothDevice: BluetoothDevice,
    ): String {
        // BluetoothDevice.name can be null, for example when the name is unknown. The fallback
        // keeps this return non-null.
        return bluetoothDevice.name ?: ""
    }

    /**
     * Resolved from Koin on every access, not stored by the interface.
     */
    val deviceRepository: FensalorDeviceRepository
        get() = get<FensalorDeviceRepository>()

    fun getScanFilter(
        fensalorDeviceConfig: FensalorDeviceConfig? = null
    ): List<ScanFilter>

    fun getServiceUUIDs(
        bluetoothGatt: BluetoothGatt?,
    ): Array<String> {
        // A null gatt gives an empty array rather than null.
        return bluetoothGatt?.services?.map { it.uuid.toString() }?.toTypedArray() ?: emptyArray()
    }

    suspend fun isPersisted(guid: String) = deviceRepository.isPersisted(guid)

    fun onDeviceFound(
        event: FensalorScanEvent.DeviceFound
    ) {}

    /**
     * Returns the events that follow from updated extractor options. By default the data is
     * uploaded without a time check, status change or insulin pen selection.
     */
    fun onExtractorOptionsUpdated(
        config: FensalorDeviceConfig,
        extractorOptions: ExtractorOptions
    ): ExtractorOptionsEvents {
        return ExtractorOptionsEvents(
            shouldUpload = true,
            timeCheck = TimeVerificationResult.NoTimeVerification,
            deviceStatusChanged = DeviceStatusChangedResult.NoChange,
            requestInsulinPenSelection = false,
        )
    }

    override fun onGuidChanged(oldGuid: String, newGuid: String) {
        // Persisted through encrypted preferences. An override that skips this call also skips
        // that save.
        getFensalorPrefs().saveBluetoothAddress(oldGuid, newGuid)
    }

    fun runStartExtractOnCharacteristicChanged(
        characteristicChanged: BluetoothEvent.CharacteristicChanged
    ): Boolean = false

    /**
     * Unless overridden, background use alone decides whether to auto-connect.
     */
    fun shouldAutoConnect(
        deviceConfig: FensalorDeviceConfig
    ) = deviceConfig.useBackground

    /**
     * Check whether the device should clear its notification channels
     */
    fun shouldClearNotificationsChannel() = true

    fun shouldDeviceReconnect(
        fensalorDeviceConfig: FensalorDeviceConfig,
    ): Boolean = false

    /**
     * By default, extraction starts on every connect.
     */
    suspend fun startExtractionOnConnect(guid: String) = true

    private fun getFensalorPrefs(): FensalorPreferences {
        // The ENCRYPTED qualifier selects which FensalorPreferences binding Koin returns.
        return get<FensalorPreferences>(qualifier = named(SharedPrefsQualifier.ENCRYPTED))
    }
}
