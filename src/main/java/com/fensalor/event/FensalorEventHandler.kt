package com.fensalor.event

import android.content.Context
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.extensions.BluetoothFeature
import com.fensalor.extensions.checkBluetoothPermission
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Responsible for handling events and executing callbacks (actions) only if the Bluetooth permission is granted and Bluetooth is enabled
 *
 * @property context app context to check permissions against
 * @property bluetoothAvailable [StateFlow] of [BluetoothFeature] to check if it is enabled
 * @param ioDispatcher [CoroutineContext] to launch any coroutines on
 *
 */
internal class FensalorEventHandler(
    private val context: Context,
    ioDispatcher: CoroutineContext,
    private val bluetoothAvailable: StateFlow<BluetoothFeature>,
) : FensalorEventHandlerProtocol {

    /**
     * SupervisorJob keeps one failed emit coroutine from cancelling the scope, so later events can
     * still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * With no replay and no buffer, an event emitted while nothing is collecting is dropped, and
     * emit suspends until every current collector has received it.
     */
    private val _engineEvents = MutableSharedFlow<FensalorEngineEvent>()
    private val _deviceEvents = MutableSharedFlow<FensalorDeviceEvent>()
    private val _scanEvents = MutableSharedFlow<FensalorScanEvent>()
    private val _internalFensalorEvents = MutableSharedFlow<InternalFensalorEvent>()

    /**
     * Collectors get a read-only view, so only this handler can emit on these streams.
     */
    override val engineEvents: Flow<FensalorEngineEvent> get() = _engineEvents.asSharedFlow()
    override val deviceEvents: Flow<FensalorDeviceEvent> get() = _deviceEvents.asSharedFlow()
    override val scanEvents: Flow<FensalorScanEvent> get() = _scanEvents.asSharedFlow()
    override val internalFensalorEvents: Flow<InternalFensalorEvent> get() = _internalFensalorEvents.asSharedFlow()

    /**
     * Each event is emitted in its own coroutine, so callers return at once and never suspend,
     * even while a slow collector holds up emit.
     */
    private fun <T> emitEvent(flow: MutableSharedFlow<T>, event: T) {
        scope.launch {
            flow.emit(event)
        }
    }

    /**
     * Emits the error if bluetooth permissions or bluetooth are missing
     */
    override fun checkAndEmitErrorIfMissingPermission() {
        // A disabled adapter and a missing permission are reported with the same
        // BT_PERMISSIONS_MISSING code.
        if (!bluetoothAvailable.value.isEnabled || !context.checkBluetoothPermission()) {
            emitEngineError(EngineErrorCode.BT_PERMISSIONS_MISSING)
        }
    }

    /**
     * Evaluates whether Bluetooth is enabled and permission for bluetooth [checkBluetoothPermission] is granted and then decides to execute the action or execute noPermission action while emitting an error
     *
     * @param [noPermission] action to run if no permission is granted
     * @param [action] action to run if permission is granted
     */
    override fun checkAndExecuteActionIfBluetoothEnabledAndPermission(
        noPermission: () -> Unit,
        action: () -> Unit
    ) {
        // Both the enabled state and the permission are read at call time, so each call re-checks
        // them.
        if (bluetoothAvailable.value.isEnabled && context.checkBluetoothPermission()) {
            action()
        } else {
            // The error is only launched here, so collectors may receive it after noPermission has
            // already returned.
            emitEngineError(EngineErrorCode.BT_PERMISSIONS_MISSING)
            noPermission()
        }
    }

    /**
     * Evaluates whether permission for bluetooth [checkBluetoothPermission] is granted and then decides to execute the action or execute noPermission action while emitting an error
     *
     * @param [noPermission] action to run if no permission is granted
     * @param [action] action to run if permission is granted
     */
    override fun checkAndExecuteActionIfPermission(
        noPermission: () -> Unit,
        action: () -> Unit
    ) {
        // Only the permission is checked, so action can run while Bluetooth is disabled.
        if (context.checkBluetoothPermission()) {
            action()
        } else {
            emitEngineError(EngineErrorCode.BT_PERMISSIONS_MISSING)
            noPermission()
        }
    }

    /**
     * Returns the result of [action] if the bluetooth permission is granted, otherwise emits an error and returns the result of [noPermission]
     */
    override fun <T> checkAndReturnActionResultIfBluetoothPermission(
        noPermission: () -> T,
        action: () -> T
    ): T {
        return if (context.checkBluetoothPermission()) {
            action()
        } else {
            emitEngineError(EngineErrorCode.BT_PERMISSIONS_MISSING)
            noPermission()
        }
    }

    /**
     * Tries to emit a device error based on the error passed
     *
     * @param [config] the [FensalorDeviceConfig] to construct the device error
     * @param [error] the [FensalorError.DeviceError] error passed of type [FensalorError.DeviceError]
     */
    override fun emitDeviceError(config: FensalorDeviceConfig, error: FensalorError.DeviceError) {
        // Errors go on deviceEvents alongside ordinary device events rather than on a separate
        // stream.
        emitEvent(_deviceEvents, fensalorDeviceErrorOf(config, error))
    }

    /**
     * Emits device event
     *
     * @param [event] the [FensalorDeviceEvent] to send out
     */
    override fun emitDeviceEvent(event: FensalorDeviceEvent) = emitEvent(_deviceEvents, event)

    /**
     * Emits engine error
     *
     * @param [engineErrorCode] the [EngineErrorCode] to send out
     */
    override fun emitEngineError(engineErrorCode: EngineErrorCode) {
        // Errors share engineEvents with state changes, so collectors of that stream receive both.
        emitEvent(_engineEvents, fensalorEngineErrorOf(engineErrorCode))
    }

    /**
     * Emits engine state
     *
     * @param [engineState] the [EngineState] to send out
     */
    override fun emitEngineEvent(engineState: EngineState) {
        emitEvent(_engineEvents, fensalorEngineEventOf(engineState))
    }

    /**
     * Despite the name, this emits on internalFensalorEvents, not on engineEvents.
     */
    override fun emitInternalFensalorEngine(event: InternalFensalorEvent) {
        emitEvent(_internalFensalorEvents, event)
    }

    /**
     * Emits scan event
     *
     * @param [scanEvent] the [FensalorScanEvent] to send out
     */
    override fun emitScanEvent(scanEvent: FensalorScanEvent) = emitEvent(_scanEvents, scanEvent)

    /**
     * Overload for a bare DeviceErrorCode. It lands on the same deviceEvents stream as the
     * FensalorError.DeviceError overload.
     */
    override fun emitDeviceError(config: FensalorDeviceConfig, errorCode: DeviceErrorCode) {
        emitEvent(_deviceEvents, fensalorDeviceErrorOf(config, errorCode))
    }
}
