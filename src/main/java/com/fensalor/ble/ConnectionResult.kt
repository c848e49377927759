package com.fensalor.ble

import com.fensalor.FensalorBluetoothGattState
import com.fensalor.event.BluetoothEvent
import com.fensalor.event.DeviceErrorCode
import com.fensalor.extensions.connectGatt
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onStart

/**
 * Opens the GATT connection on the main dispatcher once [FensalorBluetoothDevice.bluetoothEvents]
 * is being collected, registers the resulting peripheral in
 * [FensalorBluetoothDevice.bluetoothGattState], and waits for the first
 * connection state change. If none arrives, or it is not a connected state,
 * a [DeviceErrorCode.CONNECT_FAILED] error is emitted.
 */
internal suspend fun FensalorBluetoothDevice.awaitConnectionResult() {
    // firstOrNull stops collecting at the first connection state change, connected or not, and
    // gives null only if the event flow completes before one arrives.
    val result = bluetoothEvents
        .onStart {
            // This runs only when firstOrNull starts collecting, so each call opens a new GATT
            // connection.
            withContext(mainDispatcher) {
                val gatt = bluetoothDevice.connectGatt(
                    context,
                    threading,
                    shouldAutoConnect(currentDevice),
                    bluetoothGattCallback,
                )
                // Replaces any previous state; the state and its peripheral both hold this same
                // gatt.
                bluetoothGattState.value = FensalorBluetoothGattState.GattEstablished(
                    bluetoothGatt = gatt,
                    peripheral = FensalorBluetoothPeripheral(
                        bluetoothDevice = bluetoothDevice,
                        bluetoothGatt = gatt,
                        bluetoothSpecification = currentDevice.bluetoothSpecification,
                        bluetoothEventManager = bluetoothEvents,
                        context = context,
                        eventHandler = eventHandler,
                        deviceLock = taskMutex,
                        bleQueue = baseDevice.deviceEvents,
                        ioDispatcher = ioDispatcher,
                    ),
                )
            }
        }
        .filterIsInstance<BluetoothEvent.ConnectionStateChanged>()
        .firstOrNull()
    // No event counts as a failed (status 257), disconnected (state 0) change.
    if (!(result ?: BluetoothEvent.ConnectionStateChanged(257, 0)).isConnected) {
        emitDeviceError(currentDevice, DeviceErrorCode.CONNECT_FAILED)
    }
}
