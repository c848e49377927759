/*
 * Declares the device operations the library uses, so a wrapped or substitute device can be passed
 * wherever a real BluetoothDevice would be.
 */
package com.garvelin.glookoble.util

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context

interface BluetoothDeviceInterface {
    val bluetoothDevice: BluetoothDevice?
    fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt?
    val address: String?
}
