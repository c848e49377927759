/*
 * Starts GATT service discovery and suspends until a ServicesDiscovered event arrives. If the
 * event stream ends without one, it returns a GATT_FAILURE event instead.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGatt
import com.fensalor.FensalorLogger
import com.fensalor.event.BluetoothEvent
import com.fensalor.event.DeviceErrorCode
import kotlinx.coroutines.flow.firstOrNull

internal suspend inline fun FensalorBluetoothDevice.discoverServicesResult(): BluetoothEvent.ServicesDiscovered =
    gattOperationResult(
        flow = { events ->
            ServicesDiscoveredFlow(events)
                .firstOrNull()
                ?: BluetoothEvent.ServicesDiscovered(BluetoothGatt.GATT_FAILURE)
        },
        action = {
            runMainSafeGattOperation { gatt, _ ->
                val result = gatt.discoverServices()
                FensalorLogger.i("discoverServices() result $result")
                // A false return from discoverServices() means the request was not started, so it
                // is reported as a device error.
                if (!result) {
                    emitDeviceError(currentDevice, DeviceErrorCode.SERVICE_DISCOVERY_FAILED)
                }
            }
        },
    )
