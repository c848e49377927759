/*
 * Declares what GarvelinBleManager needs from the Fensalor side: streams of device and engine
 * events, an observable set of device configs, and calls to update engine and upload configuration
 * and to add, remove, look up and operate on devices.
 */
package com.garvelin.glookoble

import com.fensalor.FensalorEngine
import com.fensalor.config.FensalorEngineConfig
import com.fensalor.config.FensalorUploadConfig
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.event.FensalorEngineEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DeviceManagerProtocol {

    val deviceEvents: Flow<FensalorDeviceEvent>

    val engineEvents: Flow<FensalorEngineEvent>

    /**
     * As a StateFlow this always holds a current value, so a new collector gets the present device
     * set at once.
     */
    val devices: StateFlow<Set<FensalorDeviceConfig>>
    val engine: FensalorEngine
    /**
     * Read by GarvelinBleManager, together with its own stored devices, to decide whether the
     * background scan service should run.
     */
    val hasBleDevices: Boolean

    fun updateEngineConfig(config: FensalorEngineConfig)
    fun updateUploadConfig(config: FensalorUploadConfig)
    fun addDevice(request: FensalorAddDeviceRequest)
    fun refreshBackgroundService()
    /**
     * This overload takes the device type as well and does not suspend; the suspend overload below
     * matches by guid alone and must be called from a coroutine.
     */
    fun removeDevice(guid: String, type: FensalorDeviceType)
    suspend fun removeDevice(guid: String)
    /**
     * The result is nullable, so callers must handle a guid with no config.
     */
    suspend fun getDevice(guid: String): FensalorDeviceConfig?
    fun deviceOperation(request: FensalorDeviceOperationRequest)
}
