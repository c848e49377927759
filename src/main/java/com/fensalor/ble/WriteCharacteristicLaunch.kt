/*
 * Starts a characteristic write via compatWriteCharacteristic on ioScope and returns at once,
 * without waiting for or reporting the outcome.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.fensalor.extensions.compatWriteCharacteristic
import kotlinx.coroutines.launch

internal fun FensalorBluetoothPeripheral.writeCharacteristicLaunch(
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray
) {
    ioScope.launch {
        compatWriteCharacteristic(bluetoothGatt, characteristic, value)
    }
}
