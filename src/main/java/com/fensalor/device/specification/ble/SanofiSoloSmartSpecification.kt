/*
 * Defines the Bluetooth LE behaviour of one device type as a singleton specification. It covers
 * scan filtering, deciding whether a found device may connect, building and absorbing extractor
 * options, and mapping device-reported values to statuses. Per-device state lives in encrypted
 * preferences under keys combined with the device guid. createExtractionOptions loads that state
 * into the options before an extraction, and onExtractorOptionsUpdated writes changed values back
 * afterwards. It then derives upload, time-check, status and pen-selection events by comparing the
 * new values with the stored ones. A known device may reconnect only when its advertised service
 * data matches an AES check made with a stored masquerade key and IV.
 */
package com.fensalor.device.specification.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid

import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorConnectionState.NOT_CONNECTED
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceStatus.Active
import com.fensalor.device.FensalorDeviceStatus.Disconnected
import com.fensalor.device.FensalorDeviceStatus.Error
import com.fensalor.device.FensalorDeviceStatus.Standby
import com.fensalor.device.FensalorDeviceStatus.Unknown
import com.fensalor.device.specification.ConnectPermission
import com.fensalor.device.specification.DeviceStatusChangedResult
import com.fensalor.device.specification.DeviceStatusChangedResult.NoChange
import com.fensalor.device.specification.DeviceStatusChangedResult.StatusUpdated
import com.fensalor.device.specification.ExtractorOptionsEvents
import com.fensalor.device.specification.TimeVerificationResult
import com.fensalor.di.SharedPrefsQualifier
import com.fensalor.event.BluetoothEvent
import com.fensalor.event.FensalorError
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.event.FensalorScanEvent.DeviceFound
import com.fensalor.extraction.ExtractionErrorCodes
import com.fensalor.util.preferences.FensalorDevicePreferenceKey
import com.fensalor.util.preferences.FensalorDevicePreferenceKey.Guid
import com.fensalor.util.preferences.FensalorPreferences

import java.security.SecureRandom
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.koin.core.component.inject
import org.koin.core.qualifier.named

object SanofiSoloSmartSpecification : BluetoothDeviceSpecification {
    /**
     * Key names are persisted only through Guid, which pairs them with a device guid, so one set
     * of names serves every device. KEY_DEVICE_ERROR_CODE, KEY_NO_DATA_EXTRACTED and
     * KEY_NEEDS_CONNECTION are never stored; they are only read from or written to extractor
     * options.
     */
    private const val KEY_DEVICE_TIME_AT_TIME_SYNC = "A23005_KEY_DEVICE_TIME_AT_TIME_SYNC"
    private const val KEY_EPOCH_AT_TIME_SYNC = "A23005_KEY_EPOCH_AT_TIME_SYNC"
    private const val KEY_MASQUERADE = "A23005_KEY_MASQUERADE"
    private const val KEY_MASQUERADE_IV = "A23005_KEY_MASQUERADE_IV"
    private const val KEY_REG_ID = "A23005_KEY_REG_ID"
    private const val KEY_RES_UID = "A23005_KEY_RES_UID"
    private const val KEY_SESSION_ID = "A23005_KEY_SESSION_ID"
    private const val KEY_SHARED_SECRET = "A23005_KEY_SHARED_SECRET"
    private const val KEY_MOUNTING_ID = "A23005_KEY_MOUNTING_ID"
    private const val KEY_DEVICE_INFO = "A23005_KEY_DEVICE_INFO"
    private const val KEY_RTC_ID = "A23005_KEY_RTC_ID"
    private const val KEY_PARAMETER_ID = "A23005_KEY_PARAMETER_ID"
    private const val KEY_INSULIN_PEN = "A23005_KEY_INSULIN_PEN"
    private const val KEY_DEVICE_ERROR_CODE = "A23005_KEY_DEVICE_ERROR_CODE"
    private const val KEY_NO_DATA_EXTRACTED = "A23005_KEY_NO_DATA_EXTRACTED"
    private const val KEY_NEEDS_CONNECTION = "A23005_KEY_NEEDS_CONNECTION"

    /**
     * Serves as the length of a generated shared secret and as the block size that a changed
     * characteristic value must be a multiple of.
     */
    private const val BIOCORP_SIZE_OF_SECRETS = 16
    /**
     * A device with no stored mounting or RTC id compares against 0. A reported id of 0 therefore
     * counts as unchanged and triggers no request.
     */
    private const val DEFAULT_MOUNTING_ID = 0L
    private const val DEFAULT_RTC_ID = 0L
    /**
     * Reconnect permission is decided from advertised service data in canDeviceReconnect, and only
     * a scan result carries that data.
     */
    override val needsScanOnReconnect = true

    private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val SECRET_KEY_ALGORITHM = "AES"

    /**
     * Minimum RSSI in dBm for a first connection, compared inclusively: -95 passes, -96 fails.
     */
    private const val SCAN_RSSI_MIN_REQUIREMENT = -95

    /**
     * Parameter values reported by the device: 1 maps to Standby and 2 to Active in
     * deviceHasNewStatus. Any other Long value leaves the status unchanged.
     */
    private const val BIOCORP_PARAMETER_BODY_NOT_MOUNTED = 1L
    private const val BIOCORP_PARAMETER_READY_TO_INJECT = 2L

    /**
     * Both dependencies are resolved lazily by Koin on first use. The preferences come from the
     * instance registered under the encrypted qualifier.
     */
    private val eventHandler by inject<FensalorEventHandlerProtocol>()
    private val fensalorPrefs: FensalorPreferences by inject(named(SharedPrefsQualifier.ENCRYPTED))

    /**
     * The single advertised service UUID. It is used for the scan filter, the service-data lookup
     * and the head of the service list.
     */
    private val soloSmartUUid = ParcelUuid.fromString("0000efd3-0000-1000-8000-00805f9b34fb")

    /**
     * Values that round-trip both ways: they are copied from preferences into extractor options
     * before extraction and copied back after every options update.
     */
    private fun extractorOptionsKeys(guid: String) =
        listOf(
            Guid<ByteArray>(KEY_SESSION_ID, guid, ByteArray::class),
            Guid<ByteArray>(KEY_SHARED_SECRET, guid, ByteArray::class),
            Guid<ByteArray>(KEY_DEVICE_INFO, guid, ByteArray::class),
            Guid<ByteArray>(KEY_MASQUERADE, guid, ByteArray::class),
            Guid<ByteArray>(KEY_MASQUERADE_IV, guid, ByteArray::class),
            Guid<Long>(KEY_EPOCH_AT_TIME_SYNC, guid, Long::class),
            Guid<Long>(KEY_DEVICE_TIME_AT_TIME_SYNC, guid, Long::class),
            Guid<Long>(KEY_REG_ID, guid, Long::class),
            Guid<Long>(KEY_RES_UID, guid, Long::class),
        )

    /**
     * Adds the keys kept only in preferences: mounting, parameter, RTC id and insulin pen. This
     * full list is what device removal and guid migration act on.
     */
    private fun allDeviceKeys(guid: String) =
        extractorOptionsKeys(guid) + listOf(
            Guid<Long>(KEY_MOUNTING_ID, guid, Long::class),
            Guid<Long>(KEY_PARAMETER_ID, guid, Long::class),
            Guid<Long>(KEY_RTC_ID, guid, Long::class),
            Guid<String>(KEY_INSULIN_PEN, guid, String::class),
        )

    /**
     * Returns null when nothing is stored for the guid, and callers substitute the 0 defaults.
     */
    private fun currentLongValue(guid: String, key: String) =
        fensalorPrefs.getValue(Guid<Long>(key, guid, Long::class))

    override fun applyConnectionState(
        fensalorDeviceConfig: FensalorDeviceConfig,
        connectionState: FensalorConnectionState
    ) =
        if (connectionState == NOT_CONNECTED) {
            // On disconnect, an Error status is kept rather than overwritten with Disconnected.
            // shouldDeviceReconnect relies on that to keep refusing an errored device.
            fensalorDeviceConfig.copy(
                deviceStatus = if (fensalorDeviceConfig.deviceStatus is Error) {
                    fensalorDeviceConfig.deviceStatus
                } else {
                    Disconnected
                },
                connectionState = connectionState
            )
        } else {
            // Any other connection state changes only connectionState and leaves deviceStatus as
            // it was.
            fensalorDeviceConfig.copy(connectionState = connectionState)
        }

    override fun checkInsulinPenOnUpload(config: FensalorDeviceConfig) =
        config.deviceStatus == Active

    override fun createExtractionOptions(needsConnection: Boolean, config: FensalorDeviceConfig) =
        ExtractorOptions().apply {
            // Only keys with a stored value are added, so a first extraction starts with none of
            // them.
            extractorOptionsKeys(config.guid).forEach { guid ->
                fensalorPrefs.getValue(guid)?.let { addOption(guid.prefixKey, it) }
            }
            if (!map.containsKey(KEY_INSULIN_PEN)) {
                addOption(KEY_INSULIN_PEN, config.insulinPen)
            }
            // Mounting and RTC ids are always present, with stored values or 0. If the extractor
            // leaves them unchanged, the comparisons made after the update see no change.
            addOption(KEY_MOUNTING_ID, currentLongValue(config.guid, KEY_MOUNTING_ID) ?: DEFAULT_MOUNTING_ID)
            addOption(KEY_RTC_ID, currentLongValue(config.guid, KEY_RTC_ID) ?: DEFAULT_RTC_ID)

            // The first extraction for a guid generates a random 16-byte secret and persists it at
            // once. Later calls then load the stored secret through extractorOptionsKeys instead
            // of creating a new one.
            if (!map.containsKey(KEY_SHARED_SECRET)) {
                val sharedSecret = ByteArray(BIOCORP_SIZE_OF_SECRETS).also { SecureRandom().nextBytes(it) }
                addOption(KEY_SHARED_SECRET, sharedSecret)
                fensalorPrefs.putValue(Guid<ByteArray>(KEY_SHARED_SECRET, config.guid, ByteArray::class), sharedSecret)
            }

            if (needsConnection) {
                addOption(KEY_NEEDS_CONNECTION, true)
            }
        }

    @SuppressLint("InlinedApi")
    override fun getDeviceName(bluetoothDevice: BluetoothDevice) = bluetoothDevice.name ?: "BioCorp"

    /**
     * Returns the fixed service UUID first, followed by every discovered GATT service. If
     * discovery includes the same UUID again, it appears twice, and with a null gatt only the
     * fixed UUID is returned.
     */
    override fun getServiceUUIDs(bluetoothGatt: BluetoothGatt?) =
        mutableListOf(soloSmartUUid.uuid.toString()).apply {
            bluetoothGatt?.services?.forEach {
                add(it.uuid.toString())
            }
        }.toTypedArray()

    override fun getScanFilter(fensalorDeviceConfig: FensalorDeviceConfig?) =
        mutableListOf(
            ScanFilter.Builder().setServiceData(soloSmartUUid, byteArrayOf()).build()
        ).also { filters ->
            fensalorDeviceConfig?.guid
                ?.let { fensalorPrefs.getValue(FensalorDevicePreferenceKey.BluetoothAddress(it)) }
                ?.let {
                    // The address filter is added only when a Bluetooth address has been saved for
                    // the config's guid. With a null config, only the service-data filter is
                    // returned.
                    filters.add(
                        ScanFilter.Builder().setDeviceAddress(it).build()
                    )
                }
        }

    override fun onExtractorOptionsUpdated(
        config: FensalorDeviceConfig,
        extractorOptions: ExtractorOptions
    ): ExtractorOptionsEvents {
        FensalorLogger.d("onExtractorOptionsUpdated\nguid: ${config.guid}")

        // Persists round-trip values before the event helpers run. Those helpers read only the
        // mounting and RTC ids, which they compare and store themselves.
        extractorOptionsKeys(config.guid).forEach { guid ->
            extractorOptions.getOption(guid.prefixKey)?.let {
                fensalorPrefs.putValue(guid, it)
            }
        }

        // Upload is requested exactly when the extractor did not set KEY_NO_DATA_EXTRACTED.
        val noDataExtracted = extractorOptions.getOption(KEY_NO_DATA_EXTRACTED) == null

        return ExtractorOptionsEvents(
            shouldUpload = noDataExtracted,
            timeCheck = timeVerification(config, extractorOptions),
            deviceStatusChanged = deviceHasNewStatus(extractorOptions),
            requestInsulinPenSelection = requestInsulinPen(config, extractorOptions)
        )
    }

    /**
     * Reports true and stores the new id only when the reported mounting id differs from the
     * stored one. For example, with nothing stored, a reported 5 returns true and saves 5, and a
     * later 5 returns false. An absent option gives false.
     */
    private fun requestInsulinPen(config: FensalorDeviceConfig, extractorOptions: ExtractorOptions): Boolean =
        extractorOptions
            .getOption(KEY_MOUNTING_ID)
            ?.let { it as Long }
            ?.let {
                val requested = it != (currentLongValue(config.guid, KEY_MOUNTING_ID) ?: DEFAULT_MOUNTING_ID)
                FensalorLogger.d("requestInsulinPen: $requested")
                if (requested) {
                    fensalorPrefs.putValue(Guid<Long>(KEY_MOUNTING_ID, config.guid, Long::class), it)
                }
                requested
            }
            ?: false

    /**
     * Follows the same compare-then-store pattern as requestInsulinPen, using the RTC id. A
     * changed id is saved and returned inside TimeVerificationNeeded, and an unchanged or absent
     * id gives NoTimeVerification.
     */
    private fun timeVerification(
        config: FensalorDeviceConfig,
        extractorOptions: ExtractorOptions
    ): TimeVerificationResult =
        extractorOptions
            .getOption(KEY_RTC_ID)
            ?.let { it as Long }
            ?.let {
                FensalorLogger.d("needsTimeVerification\n${it != (currentLongValue(config.guid, KEY_RTC_ID) ?: DEFAULT_RTC_ID)}")
                if (it != (currentLongValue(config.guid, KEY_RTC_ID) ?: DEFAULT_RTC_ID)) {
                    fensalorPrefs.putValue(Guid<Long>(KEY_RTC_ID, config.guid, Long::class), it)
                    TimeVerificationResult.TimeVerificationNeeded(it)
                } else {
                    TimeVerificationResult.NoTimeVerification
                }
            }
            ?: TimeVerificationResult.NoTimeVerification

    private fun deviceHasNewStatus(extractorOptions: ExtractorOptions): DeviceStatusChangedResult {
        // A device error code takes precedence over the parameter. A non-Long error value is only
        // logged, and evaluation falls through to the parameter check.
        extractorOptions.getOption(KEY_DEVICE_ERROR_CODE)?.let {
            if (it is Long) {
                FensalorLogger.d("deviceHasNewStatus: ERROR $it")
                return StatusUpdated(Error(it))
            }
            FensalorLogger.e("error get option $KEY_DEVICE_ERROR_CODE as Long, value is %s", it.toString())
        }

        extractorOptions.getOption(KEY_PARAMETER_ID)?.let {
            return if (it is Long) {
                when (it) {
                    BIOCORP_PARAMETER_BODY_NOT_MOUNTED -> {
                        FensalorLogger.d("deviceHasNewStatus: STANDBY")
                        StatusUpdated(Standby)
                    }
                    BIOCORP_PARAMETER_READY_TO_INJECT -> {
                        FensalorLogger.d("deviceHasNewStatus: ACTIVE")
                        StatusUpdated(Active)
                    }
                    else -> NoChange
                }
            } else {
                // A parameter of the wrong type yields Unknown rather than NoChange. Only the
                // absence of both options gives NoChange.
                FensalorLogger.e("error get option $KEY_PARAMETER_ID as Long, value is %s", it.toString())
                StatusUpdated(Unknown)
            }
        }

        return NoChange
    }

    /**
     * Gives null when the scan result has no record or no data for the service UUID.
     */
    private fun serviceDataUuid(scanResult: ScanResult) =
        scanResult.scanRecord?.serviceData?.get(soloSmartUUid)

    override fun onDeviceFound(event: DeviceFound) {
        val serviceData = serviceDataUuid(event.scanResult)
        if (event.scanResult.isFirstConnect()) {
            FensalorLogger.d("New device id: $serviceData")
        }
    }

    /**
     * && binds tighter than ||. A known device passes only through the reconnect check, and a new
     * device passes only through the first-time check.
     */
    override fun canDeviceConnect(newDevice: Boolean, event: DeviceFound): Boolean =
        !newDevice && canDeviceReconnect(event) is ConnectPermission.PermissionAllow ||
            canDeviceFirstTimeConnect(event, newDevice)

    override fun cancelExtractOnDisconnect(): Boolean = false

    /**
     * Deletes every per-device key, including those kept only in preferences, for the given guid.
     */
    override fun removeDevice(guid: String) = allDeviceKeys(guid).forEach {
        fensalorPrefs.remove(it)
    }

    override fun onGuidChanged(oldGuid: String, newGuid: String) {
        allDeviceKeys(oldGuid).forEach {
            // The cast lets copy accept the new guid for keys of mixed value types. Each stored
            // value is moved from the old guid to the new one.
            @Suppress("UNCHECKED_CAST")
            val key = it as Guid<Any?>
            fensalorPrefs.replaceKey(key, key.copy(guid = newGuid))
        }
        fensalorPrefs.saveBluetoothAddress(oldGuid, newGuid)
    }

    override fun shouldAutoConnect(deviceConfig: FensalorDeviceConfig) = false

    override fun shouldClearNotificationsChannel() = false

    override fun shouldDeviceReconnect(fensalorDeviceConfig: FensalorDeviceConfig) =
        fensalorDeviceConfig.deviceStatus !is Error

    /**
     * DEVICE_FAILED always disconnects. EXTRACTION_FAILED disconnects only for the codes accepted
     * by shouldDisconnectOnError, and every other base error keeps the connection.
     */
    override fun disconnectOnError(error: FensalorError.DeviceError) = when (error.baseError) {
        BaseError.DEVICE_FAILED -> true
        BaseError.EXTRACTION_FAILED -> shouldDisconnectOnError(error.errorCode)
        else -> false
    }

    override fun runStartExtractOnCharacteristicChanged(
        characteristicChanged: BluetoothEvent.CharacteristicChanged
    ): Boolean {
        // The value length must be a multiple of 16: a 32-byte value passes and a 20-byte one is
        // rejected. An empty value also passes this check.
        if (characteristicChanged.value.size % BIOCORP_SIZE_OF_SECRETS != 0) return false

        return !characteristicsToSkip.any { it == characteristicChanged.characteristic.uuid }
    }

    private fun shouldDisconnectOnError(errorCode: Int) =
        errorCode == 100000 ||
            shouldDisconnectOnGenericError(errorCode)

    private fun shouldDisconnectOnGenericError(errorCode: Int) =
        errorCode == ExtractionErrorCodes.ERROR_CODE_UNEXPECTED_DATA_FROM_DEVICE.errorCode

    // Characteristics whose changes never start an extraction
    private val characteristicsToSkip =
        listOf(
            "e3b2",
            "e372"
        ).map { id ->
            UUID.fromString("0000$id-0000-1000-8000-00805f9b34fb")
        }

    // First connection
    private fun canDeviceFirstTimeConnect(event: DeviceFound, newDevice: Boolean): Boolean =
        newDevice && eventHandler.checkAndReturnActionResultIfBluetoothPermission(
            { false },
            { canDeviceFirstTimeConnect(event.scanResult) }
        )

    /**
     * Applies the first-connection checks to a scan result without any permission check. The
     * advertised TX power must be negative and the RSSI must be at least -95.
     */
    internal fun canDeviceFirstTimeConnect(scanResult: ScanResult) =
        scanResult.isFirstConnect() && scanResult.firstConnectRssiFulfilled()

    /**
     * A scan result without a scan record never counts as a first connect.
     */
    private fun ScanResult.isFirstConnect() = scanRecord?.txPowerLevel?.let { it < 0 } ?: false

    private fun ScanResult.firstConnectRssiFulfilled() = rssi >= SCAN_RSSI_MIN_REQUIREMENT

    // Reconnect
    private fun canDeviceReconnect(event: DeviceFound): ConnectPermission {
        // An errored device is refused before its service data is read.
        if (!shouldDeviceReconnect(event.fensalorDeviceConfig)) return ConnectPermission.PermissionError

        // The first four service-data bytes are required. Fewer than four, or no data at all,
        // refuses the connection.
        val bs0 = serviceDataUuid(event.scanResult)?.getOrNull(0) ?: return ConnectPermission.PermissionError
        val bs1 = serviceDataUuid(event.scanResult)?.getOrNull(1) ?: return ConnectPermission.PermissionError
        val bs2 = serviceDataUuid(event.scanResult)?.getOrNull(2) ?: return ConnectPermission.PermissionError
        val bs3 = serviceDataUuid(event.scanResult)?.getOrNull(3) ?: return ConnectPermission.PermissionError

        val sharedMasquerade: ByteArray? =
            fensalorPrefs.getValue(Guid<ByteArray>(KEY_MASQUERADE, event.fensalorDeviceConfig.guid, ByteArray::class))
        val sharedMasqueradeIV: ByteArray? =
            fensalorPrefs.getValue(Guid<ByteArray>(KEY_MASQUERADE_IV, event.fensalorDeviceConfig.guid, ByteArray::class))

        FensalorLogger.d("canDeviceConnect")
        if (sharedMasquerade != null && sharedMasqueradeIV != null) {
            // Example: service data [b0, b1, b2, b3, …] gives a 16-byte block [b2, b3, 0, …, 0].
            // The device is allowed only if the first two encrypted bytes equal b0 and b1.
            val srcData = ByteArray(16).apply {
                set(0, bs2)
                set(1, bs3)
            }
            // The first ciphertext block does not depend on the padding, so only the stored key
            // and IV decide the compared bytes. A null result, such as from a key of invalid AES
            // length, refuses the connection.
            val encryptedData = aesEncryptWithCBCZeroPadding(srcData, sharedMasquerade, sharedMasqueradeIV)
            if (encryptedData != null && encryptedData[0] == bs0 && encryptedData[1] == bs1) {
                FensalorLogger.d("canDeviceConnect The hash matched for a device")
                return ConnectPermission.PermissionAllow
            } else {
                FensalorLogger.w("canDeviceConnect Calculated hashes did not match what we were looking for")
            }
        }
        // This is also the result when no masquerade key or IV has been stored yet, for instance
        // before any extraction has returned them.
        return ConnectPermission.PermissionError
    }

    /**
     * Encrypts [data] with AES in CBC mode, returning null on failure.
     */
    private fun aesEncryptWithCBCZeroPadding(
        data: ByteArray,
        key: ByteArray,
        iv: ByteArray
    ): ByteArray? {
        try {
            val cp = javax.crypto.Cipher.getInstance(CIPHER_TRANSFORMATION)
            val secretKeySpec = SecretKeySpec(
                key,
                SECRET_KEY_ALGORITHM
            )
            val ivParameterSpec =
                IvParameterSpec(iv)
            // Initialisation fails on a key that is not 16, 24 or 32 bytes long, or on an IV that
            // is not 16 bytes. That exception is caught below and turned into null.
            cp.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)

            // With PKCS5 padding, the 16-byte input used here produces 32 bytes of output.
            return cp.doFinal(data)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
