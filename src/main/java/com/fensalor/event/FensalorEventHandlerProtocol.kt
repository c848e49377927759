package com.fensalor.event

import com.fensalor.device.FensalorDeviceConfig
import kotlinx.coroutines.flow.Flow

/**
 * Responsible for handling events and executing callbacks (actions) only if the Bluetooth permission is granted and Bluetooth is enabled
 *
 */
internal interface FensalorEventHandlerProtocol {

    /**
     * Carries engine state changes and engine errors, including the BT_PERMISSIONS_MISSING error
     * raised by the check methods.
     */
    val engineEvents: Flow<FensalorEngineEvent>
    /**
     * Carries device events and the device errors from both emitDeviceError overloads.
     */
    val deviceEvents: Flow<FensalorDeviceEvent>
    val scanEvents: Flow<FensalorScanEvent>
    /**
     * Separate from the other three streams. None of the check methods emit here; only
     * emitInternalFensalorEngine does.
     */
    val internalFensalorEvents: Flow<InternalFensalorEvent>


    /**
     * Emits the error if bluetooth permissions or bluetooth are missing
     */
    fun checkAndEmitErrorIfMissingPermission()

    /**
     * Evaluates whether Bluetooth is enabled and permission for bluetooth [checkBluetoothPermission] is granted and then decides to execute the action or execute noPermission action while emitting an error
     *
     * @param [noPermission] action to run if no permission is granted
     * @param [action] action to run if permission is granted
     */
    fun checkAndExecuteActionIfBluetoothEnabledAndPermission(
        noPermission: () -> Unit = { },
        action: () -> Unit
    )

    /**
     * Evaluates whether permission for bluetooth [checkBluetoothPermission] is granted and then decides to execute the action or execute noPermission action while emitting an error
     * This only checks the permission but it doesn't check whether Bluetooth is enabled.
     *
     * @param [noPermission] action to run if no permission is granted
     * @param [action] action to run if permission is granted
     */
    fun checkAndExecuteActionIfPermission(
        noPermission: () -> Unit = { },
        action: () -> Unit
    )

    /**
     * Returns the result of [action] if the bluetooth permission is granted, otherwise emits an error and returns the result of [noPermission]
     */
    fun <T> checkAndReturnActionResultIfBluetoothPermission(
        noPermission: () -> T,
        action: () -> T
    ): T

    /**
     * Tries to emit a device error based on the error passed
     *
     * @param [config] the [FensalorDeviceConfig] to construct the device error
     * @param [error] the [FensalorError.DeviceError] error passed of type [FensalorError.DeviceError]
     */
    fun emitDeviceError(config: FensalorDeviceConfig, error: FensalorError.DeviceError)

    /**
     * Emits device event
     *
     * @param [event] the [FensalorDeviceEvent] to send out
     */
    fun emitDeviceEvent(event: FensalorDeviceEvent)

    /**
     * Emits engine error
     *
     * @param [engineErrorCode] the [EngineErrorCode] to send out
     */
    fun emitEngineError(engineErrorCode: EngineErrorCode)

    /**
     * Emits engine state
     *
     * @param [engineState] the [EngineState] to send out
     */
    fun emitEngineEvent(engineState: EngineState)

    /**
     * Despite the name, this emits on internalFensalorEvents, not on engineEvents.
     */
    fun emitInternalFensalorEngine(event: InternalFensalorEvent)

    /**
     * Emits scan event
     *
     * @param [scanEvent] the [FensalorScanEvent] to send out
     */
    fun emitScanEvent(scanEvent: FensalorScanEvent)

    /**
     * Takes a bare DeviceErrorCode instead of a FensalorError.DeviceError. Both overloads feed
     * deviceEvents.
     */
    fun emitDeviceError(config: FensalorDeviceConfig, errorCode: DeviceErrorCode)
}
