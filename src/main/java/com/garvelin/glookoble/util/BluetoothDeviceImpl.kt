/*
 * Wraps a possibly null BluetoothDevice. With no device, connectGatt returns null and address is
 * null; otherwise both pass straight to the platform object.
 */
package com.garvelin.glookoble.util

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context

class BluetoothDeviceImpl constructor(override val bluetoothDevice: BluetoothDevice?) : BluetoothDeviceInterface {
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt? {
        return bluetoothDevice?.connectGatt(context, autoConnect, callback)
    }

    override val address: String?
        get() = bluetoothDevice?.address
}
