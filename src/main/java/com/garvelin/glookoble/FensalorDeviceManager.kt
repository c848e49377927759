/*
 * Keeps a local set of device configurations in step with a FensalorEngine and relays the engine's
 * device events to the rest of the app as broadcasts limited to this app's package. Three
 * collectors start at construction. The first replaces the device set and may trigger a
 * background-service refresh when the count of usable BLE devices changes. The second passes
 * engine events to a handler, and the third maps each device event to an intent. Commands such as
 * adding, removing or configuring devices go straight to the engine and change no local state.
 */
package com.garvelin.glookoble

import android.content.Context
import android.content.Intent

import com.fenlevio.fensalor.error.BaseError
import com.fensalor.FensalorEngine
import com.fensalor.config.FensalorEngineConfig
import com.fensalor.config.FensalorUploadConfig
import com.fensalor.device.FensalorConnectionType
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceStatus
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.event.FensalorEngineEvent
import com.fensalor.event.FensalorError

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * Bridges FensalorEngine to the app: mirrors the engine's device list into devices and turns
 * device events into broadcasts within this app's package.
 */
class FensalorDeviceManager(
    private val context: Context,
    ioDispatcher: CoroutineContext,
    override val engine: FensalorEngine,
) : DeviceManagerProtocol {
    /**
     * These codes only count when paired with a specific BaseError in onDeviceEvent; the same code
     * under another BaseError does not select the special event.
     */
    companion object {
        const val ERROR_CODE_TIME_MANAGEMENT = 10000
        const val ERROR_PAIRING = 100000
    }

    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other two, and all three
     * collect on the injected dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    override val engineEvents: Flow<FensalorEngineEvent> = engine.engineEvents
    override val deviceEvents: Flow<FensalorDeviceEvent> = engine.deviceEvents
    /**
     * Starts empty, so hasBleDevices stays false until the engine's first device list arrives.
     */
    override val devices: MutableStateFlow<Set<FensalorDeviceConfig>> = MutableStateFlow(setOf())
    /**
     * Holds the BLE device count from the previous onDevicesUpdated call; getAndSet reads the old
     * count and stores the new one in a single atomic step.
     */
    private var lastUpdateSize: AtomicInteger = AtomicInteger(0)

    init {
        // Each emission replaces the whole set and ignores the old value, and duplicate configs in
        // the list collapse under set equality. The set is updated before onDevicesUpdated runs,
        // so the count reflects the new list.
        engine.allDevicesUpdates.onEach { newRecord ->
            devices.update { _ ->
                newRecord.toSet()
            }

            onDevicesUpdated()
        }.launchIn(scope)

        engineEvents.onEach {
            onEngineEvent(it)
        }.launchIn(scope)

        deviceEvents.onEach {
            onDeviceEvent(it)
        }.launchIn(scope)
    }

    override val hasBleDevices: Boolean
        get() {
            return getBleDevices().isNotEmpty()
        }

    /**
     * A device counts only if it connects over BLE and its status is not Error, so a BLE device in
     * an error state is excluded from both hasBleDevices and the refresh count.
     */
    private fun getBleDevices(): List<FensalorDeviceConfig> {
        return devices.value.filter {
            it.deviceStatus !is FensalorDeviceStatus.Error &&
                    it.fensalorDeviceType.connectionType == FensalorConnectionType.BLE

        }
    }

    override fun addDevice(addDeviceRequest: FensalorAddDeviceRequest) {
        engine.addDevice(addDeviceRequest)
    }

    override fun removeDevice(guid: String, type: FensalorDeviceType) {
        engine.removeDevice(guid, type)
    }

    override fun updateUploadConfig(uploadConfig: FensalorUploadConfig) {
        engine.updateUploadConfig(uploadConfig)
    }

    override fun updateEngineConfig(engineConfig: FensalorEngineConfig) {
        engine.updateEngineConfig(engineConfig)
    }

    override fun deviceOperation(operationRequest: FensalorDeviceOperationRequest) {
        engine.deviceOperation(operationRequest)
    }

    override suspend fun getDevice(guid: String): FensalorDeviceConfig? {
        return engine.getDevice(guid)
    }

    private fun onEngineEvent(event: FensalorEngineEvent) {
        when (event) {
            is FensalorEngineEvent.FensalorEngineError -> {

            }

            is FensalorEngineEvent.FensalorEngineState -> {

            }
        }

    }

    private fun onDeviceEvent(event: FensalorDeviceEvent) {
        // One intent is built per event and is always sent at the end. Events that match no branch
        // below, such as StatusUpdate, EngineError or an unmatched error code, still go out with
        // no EventType extra. setPackage restricts delivery to this app's own package.
        val intent = Intent("garvelin_action_fensalor_event")
        intent.setPackage(context.packageName)

        when (event) {
            is FensalorDeviceEvent.Error -> {
                when (val error = event.error) {
                    is FensalorError.DeviceError -> {
                        // For example, DEVICE_FAILED with code 10000 gives the time-management
                        // event, and DEVICE_FAILED with code 500 reaches the generic branch
                        // carrying 500. DEVICE_FAILED with code 1 or 100000 adds no extras. Code
                        // 100000 means pairing removal only under EXTRACTION_FAILED.
                        if (error.baseError == BaseError.DEVICE_FAILED && error.errorCode == ERROR_CODE_TIME_MANAGEMENT) {
                            intent.putExtra("EventType", "bundle_time_management_error")
                            intent.putExtra("event_guid", event.config.guid)
                        } else if ((error.baseError == BaseError.EXTRACTION_FAILED) && (error.errorCode == ERROR_PAIRING)) {
                            intent.putExtra("EventType", "bundle_pairing_removed")
                            intent.putExtra("event_guid", event.config.guid)
                        } else if (error.baseError == BaseError.DEVICE_FAILED) {
                            // Only code 0 and codes 2..999 are reported as generic errors
                            if (error.errorCode == 0 || (error.errorCode in 2..999)) {
                                intent.putExtra("EventType", "bundle_generic_error")
                                intent.putExtra("event_guid", event.config.guid)
                                intent.putExtra("bundle_error_code", error.errorCode)
                            }
                        }
                    }

                    is FensalorError.EngineError -> {

                    }
                }
            }

            is FensalorDeviceEvent.StatusUpdate -> {

            }

            is FensalorDeviceEvent.DataUpload -> {
                intent.putExtra("event_guid", event.config.guid)
                intent.putExtra("EventType", "bundle_trigger_server_sync")
            }

            is FensalorDeviceEvent.GuidUpdate -> {
                // Carries the updated guid from the event itself rather than a guid taken from a
                // config.
                intent.putExtra("event_guid", event.updatedGuid)
                intent.putExtra("EventType", "bundle_trigger_server_sync")
            }

            is FensalorDeviceEvent.SelectInsulinPenRequest -> {
                intent.putExtra("EventType", "bundle_show_insulin_selection")
                intent.putExtra("event_guid", event.config.guid)
            }

            is FensalorDeviceEvent.TimeVerificationChallenge -> {
                intent.putExtra("EventType", "bundle_validate_clock")
                intent.putExtra("event_guid", event.config.guid)
            }

            else -> {}
        }

        context.sendBroadcast(intent)
    }

    // Refresh the background service only when the number of usable BLE devices changes
    private fun onDevicesUpdated() {
        val connected = getBleDevices().size

        // For example, successive counts of 0, 2, 2, 1 trigger a refresh on the second and fourth
        // updates only. Because the counter starts at 0, a first list with no BLE devices triggers
        // no refresh.
        if (lastUpdateSize.getAndSet(connected) != connected) {
            refreshBackgroundService()
        }
    }

    override fun refreshBackgroundService() {
        // Sent with no extras, so receivers can only tell that a refresh was requested.
        val intent = Intent("garvelin_action_refresh_background_service")
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    override suspend fun removeDevice(guid: String) {
        // Looks up the config to learn the device type that the two-argument overload needs. An
        // unknown guid yields null, and then nothing is removed.
        getDevice(guid)?.let {
            removeDevice(it.guid, it.fensalorDeviceType)
        }
    }
}
