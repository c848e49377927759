/*
 * Callable object that asks Android for high connection priority on the GATT link and logs the
 * boolean result; the peripheral argument is unused.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGatt
import com.fensalor.FensalorLogger

internal object RequestHighConnectionPriority : (BluetoothGatt, FensalorBluetoothPeripheral) -> Unit {
    override fun invoke(gatt: BluetoothGatt, peripheral: FensalorBluetoothPeripheral) {
        val result = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        FensalorLogger.d("connection priority high setup with result: $result")
    }
}
