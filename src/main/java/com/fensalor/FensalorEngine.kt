package com.fensalor

import android.content.Context
import com.fensalor.config.FensalorEngineConfig
import com.fensalor.config.FensalorEngineConfigurationManager
import com.fensalor.config.FensalorUploadConfig
import com.fensalor.device.FensalorConnectionType
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceManagerProtocol
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.device.FensalorDeviceType
import com.fensalor.di.FensalorKoinComponent
import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.event.FensalorEngineEvent
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.extraction.FensalorExtractionHandler
import kotlinx.coroutines.flow.Flow

/**
 * The main component for interacting with the library.
 *
 * The FensalorEngine provides an API for:
 * - Adding and removing devices
 * - Starting operations such as extractions on devices
 * - Accessing device configurations
 * - Receiving event notifications about devices and engine state
 *
 * This class is designed as a singleton and should be obtained using [getInstance].
 */
class FensalorEngine private constructor(
    private val deviceRepository: FensalorDeviceRepository,
    private val deviceManager: FensalorDeviceManagerProtocol,
    private val engineConfiguration: FensalorEngineConfigurationManager,
    fensalorEventHandler: FensalorEventHandlerProtocol,
    extractionHandler: FensalorExtractionHandler
) {
    /**
     * Flow of device-related events.
     *
     * @see FensalorDeviceEvent Event type definitions
     */
    val deviceEvents: Flow<FensalorDeviceEvent> = fensalorEventHandler.deviceEvents

    /**
     * Flow of engine-related events.
     *
     * @see FensalorEngineEvent Event type definitions
     */
    val engineEvents: Flow<FensalorEngineEvent> = fensalorEventHandler.engineEvents

    /**
     * Both workers start as soon as an engine is built, so the manager and extraction handler run
     * for as long as the instance lives; getInstance makes this happen once per process.
     */
    init {
        deviceManager.start()
        extractionHandler.start()
    }

    /**
     * Adds a new device to be managed by the engine.
     *
     * The request is passed on to the device manager.
     *
     * @param addRequest Request containing parameters for device discovery
     */
    fun addDevice(addRequest: FensalorAddDeviceRequest) {
        FensalorLogger.d("engine addDevice: $addRequest")
        deviceManager.addDevice(addRequest)
    }

    /**
     * Removes a device managed by the engine.
     *
     * @param guid Unique identifier of the device to remove
     * @param type Type of the device to remove
     */
    fun removeDevice(
        guid: String,
        type: FensalorDeviceType
    ) {
        deviceManager.removeDevice(guid, type)
    }

    /**
     * Returns a list of all devices managed by the engine.
     *
     * @return List containing configurations for all managed devices
     */
    suspend fun getAllDevices(): List<FensalorDeviceConfig> = deviceRepository.getAllDevices()

    /**
     * Returns a list of all devices managed by the engine that are of the provided type
     *
     * @return List containing configurations for the managed devices of that connection type
     */
    suspend fun getAllDevicesByType(type: FensalorConnectionType): List<FensalorDeviceConfig> {
        // Filtering happens in memory after fetching every device; an empty repository or no
        // matching connection type yields an empty list.
        val allDevices = deviceRepository.getAllDevices()
        return allDevices.filter { it.fensalorDeviceType.connectionType == type }
    }

    /**
     * Flow of all devices updates.
     *
     * @return Flow of updates from the device repository
     */
    val allDevicesUpdates: Flow<List<FensalorDeviceConfig>>
        get() = deviceRepository.getAllDevicesUpdates()

    /**
     * Returns configuration for a specific device.
     *
     * @param guid Unique identifier of the device
     * @return Configuration for the specified device, or null if not found
     */
    suspend fun getDevice(guid: String): FensalorDeviceConfig? = deviceRepository.getDevice(guid)

    /**
     * Returns a flow of updates for a specific device.
     *
     * @param guid Unique identifier of the device
     * @return Flow of updates for the device from the device repository
     */
    fun getDeviceUpdates(guid: String): Flow<FensalorDeviceConfig> = deviceRepository.getDeviceUpdates(guid)

    /**
     * Initiates an operation on a specified device.
     *
     * The request is passed on to the device manager.
     *
     * @param operationRequest Request containing device identifier and operation details
     */
    fun deviceOperation(operationRequest: FensalorDeviceOperationRequest) {
        deviceManager.deviceOperation(operationRequest)
    }

    /**
     * Updates the engine configuration.
     *
     * @param engineConfig New configuration for the engine
     */
    fun updateEngineConfig(engineConfig: FensalorEngineConfig) {
        engineConfiguration.updateConfig(config = engineConfig)
    }

    /**
     * Updates the upload configuration.
     *
     * @param uploadConfig New upload configuration
     */
    fun updateUploadConfig(uploadConfig: FensalorUploadConfig) {
        engineConfiguration.updateUploadConfig(uploadConfig = uploadConfig)
    }

    companion object {
        /**
         * Volatile so a thread reading INSTANCE outside the lock sees the fully built engine and
         * not a stale null.
         */
        @Volatile
        private var INSTANCE: FensalorEngine? = null

        fun getInstance(context: Context): FensalorEngine {
            // Double-checked locking: once set, the fast path skips the lock, and the second check
            // inside synchronized stops two racing first callers from each building a Koin graph
            // and a second engine.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // The Koin graph is created only by the first call that finds no instance; the
                    // context passed on any later call is not used.
                    val koin = FensalorKoinComponent.createKoin(context)
                    // Each koin.get() resolves by the matching constructor parameter type, so all
                    // five types must be bound in the graph or construction fails here.
                    FensalorEngine(
                        koin.get(),
                        koin.get(),
                        koin.get(),
                        koin.get(),
                        koin.get()
                    ).also { INSTANCE = it }
                }
            }
        }
    }
}
