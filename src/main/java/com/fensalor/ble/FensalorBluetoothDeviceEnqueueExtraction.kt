/*
 * Builds a GATT operation that ignores the gatt handle and runs an extraction on the peripheral,
 * reading shouldClearNotificationsChannel when the operation runs.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGatt
import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.extractor.ExtractorOptions

internal fun FensalorBluetoothDevice.extractionAction(
    callback: DeviceCallback,
    readRecord: Int,
    options: ExtractorOptions?,
): (BluetoothGatt, FensalorBluetoothPeripheral) -> Unit = { _, peripheral ->
    peripheral.runExtraction(callback, readRecord, options, shouldClearNotificationsChannel)
}
