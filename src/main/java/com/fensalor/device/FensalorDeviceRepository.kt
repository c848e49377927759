/*
 * Stores and reads device configurations through DeviceDao, converting between stored entities and
 * FensalorDeviceConfig with toEntity and toInternal. Every suspend read and write runs inside
 * withContext on the injected ioDispatcher, while the two Flow methods only map what the DAO
 * emits. Each update or clear method builds a changed copy, writes that whole copy back with
 * updateEntity and returns it, so callers should carry on with the returned config rather than the
 * one they passed in.
 */
package com.fensalor.device

import com.fensalor.FensalorLogger
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.extensions.toEntity
import com.fensalor.extensions.toInternal
import com.fensalor.storage.DeviceDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class FensalorDeviceRepository(
    private val deviceDao: DeviceDao,
    private val ioDispatcher: CoroutineContext,
) {
    suspend fun getDevice(guid: String): FensalorDeviceConfig? =
        withContext(ioDispatcher) { deviceDao.getDevice(guid)?.toInternal() }

    /**
     * Delegates to the config's own specification, so how a connection state changes the config is
     * decided there and not in this class.
     */
    private fun applyConnectionState(fensalorDeviceConfig: FensalorDeviceConfig, connectionState: FensalorConnectionState) =
        fensalorDeviceConfig.specification.applyConnectionState(fensalorDeviceConfig, connectionState)

    private fun applyDeviceStatus(fensalorDeviceConfig: FensalorDeviceConfig, deviceStatus: FensalorDeviceStatus) =
        fensalorDeviceConfig.copy(deviceStatus = deviceStatus)

    private fun applyBusyStatus(fensalorDeviceConfig: FensalorDeviceConfig, isBusy: Boolean) =
        fensalorDeviceConfig.copy(isBusy = isBusy)

    /**
     * Resets busy flag, status and connection state together, leaving every other field, such as
     * insulin pen and medication, unchanged.
     */
    private fun withClearedStatus(fensalorDeviceConfig: FensalorDeviceConfig): FensalorDeviceConfig =
        fensalorDeviceConfig.copy(
            isBusy = false,
            deviceStatus = FensalorDeviceStatus.Unknown,
            connectionState = FensalorConnectionState.NOT_CONNECTED,
        )

    /**
     * Only checks whether a row exists; the entity is never converted.
     */
    suspend fun isPersisted(guid: String): Boolean = withContext(ioDispatcher) {
        deviceDao.getDevice(guid) != null
    }

    fun getAllDevicesUpdates(): Flow<List<FensalorDeviceConfig>> =
        deviceDao.getAllDevicesUpdates().map { devices ->
            devices.map { it.toInternal() }
        }

    suspend fun getAllBluetoothDevices(): List<FensalorDeviceConfig> = withContext(ioDispatcher) {
        // Filtering happens in memory after loading every device, keeping those whose type reports
        // a BLE connection.
        deviceDao.getAllDevices().filter { it.fensalorDeviceType.connectionType == FensalorConnectionType.BLE }.map { it.toInternal() }
    }

    suspend fun getAllDevices(): List<FensalorDeviceConfig> = withContext(ioDispatcher) {
        deviceDao.getAllDevices().map { it.toInternal() }
    }

    /**
     * mapNotNull drops null emissions, so while no device with this guid is stored the flow emits
     * nothing instead of null.
     */
    fun getDeviceUpdates(guid: String): Flow<FensalorDeviceConfig> =
        deviceDao.getDeviceUpdates(guid).mapNotNull { it?.toInternal() }

    suspend fun addDevice(fensalorDeviceConfig: FensalorDeviceConfig) {
        // Logged before the switch to ioDispatcher, so it runs on the caller's context.
        FensalorLogger.d("addDevice to storage: $fensalorDeviceConfig")

        withContext(ioDispatcher) {
            deviceDao.insertDevice(fensalorDeviceConfig.toEntity())
        }
    }

    suspend fun removeDevice(guid: String) {
        FensalorLogger.d("removeDevice from storage: $guid")

        withContext(ioDispatcher) {
            deviceDao.deleteByGuid(guid)
        }
    }

    /**
     * Returns null for any request that is not an UpdateOperation, and also when no device with
     * the request's guid is stored.
     */
    suspend fun updateDevice(updateRequest: FensalorDeviceOperationRequest): FensalorDeviceConfig? {
        if (updateRequest !is FensalorDeviceOperationRequest.UpdateOperation) {
            return null
        }
        return withContext(ioDispatcher) {
            // Reads the stored device by guid instead of using the request's config, so only the
            // selected field differs from storage; getDevice's nested withContext uses the same
            // dispatcher.
            val device = getDevice(updateRequest.config.guid) ?: return@withContext null
            // As an expression this when must cover every UpdateOperation subtype to compile, so a
            // new subtype needs a branch here.
            val updatedDevice: FensalorDeviceConfig = when (updateRequest) {
                is FensalorDeviceOperationRequest.SelectInsulinPen -> device.copy(insulinPen = updateRequest.insulinPen)
                is FensalorDeviceOperationRequest.SelectMedication -> device.copy(medication = updateRequest.medication)
            }
            deviceDao.updateEntity(updatedDevice.toEntity())
            return@withContext updatedDevice
        }
    }

    /**
     * Writes the caller's config with only the connection change applied, so fields changed in
     * storage since that config was read are overwritten; the same holds for every update and
     * clear method below.
     */
    suspend fun updateConnectionState(fensalorDeviceConfig: FensalorDeviceConfig, connectionState: FensalorConnectionState): FensalorDeviceConfig {
        return withContext(ioDispatcher) {
            applyConnectionState(fensalorDeviceConfig, connectionState).also { config ->
                deviceDao.updateEntity(config.toEntity())
            }
        }
    }

    suspend fun updateBusyStatus(fensalorDeviceConfig: FensalorDeviceConfig, isBusy: Boolean): FensalorDeviceConfig {
        return withContext(ioDispatcher) {
            applyBusyStatus(fensalorDeviceConfig, isBusy).also { config ->
                deviceDao.updateEntity(config.toEntity())
            }
        }
    }

    suspend fun updateDeviceStatus(fensalorDeviceConfig: FensalorDeviceConfig, deviceStatus: FensalorDeviceStatus): FensalorDeviceConfig {
        return withContext(ioDispatcher) {
            applyDeviceStatus(fensalorDeviceConfig, deviceStatus).also { config ->
                deviceDao.updateEntity(config.toEntity())
            }
        }
    }

    suspend fun clearInsulinPen(fensalorDeviceConfig: FensalorDeviceConfig): FensalorDeviceConfig {
        return withContext(ioDispatcher) {
            // Writes the literal "Unknown" as the pen value rather than null.
            fensalorDeviceConfig.copy(insulinPen = "Unknown").also { config ->
                deviceDao.updateEntity(config.toEntity())
            }
        }
    }

    suspend fun clearMedication(fensalorDeviceConfig: FensalorDeviceConfig): FensalorDeviceConfig {
        return withContext(ioDispatcher) {
            fensalorDeviceConfig.copy(medication = "").also { config ->
                deviceDao.updateEntity(config.toEntity())
            }
        }
    }

    /**
     * Persists the result of withClearedStatus, so the stored row also loses its busy flag and
     * status.
     */
    suspend fun clearStatus(fensalorDeviceConfig: FensalorDeviceConfig): FensalorDeviceConfig {
        return withContext(ioDispatcher) {
            withClearedStatus(fensalorDeviceConfig).also { config ->
                deviceDao.updateEntity(config.toEntity())
            }
        }
    }
}
