/*
 * Helpers that take a raw BluetoothAdapter and a device address.
 */
package com.garvelin.glookoble.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.util.Log

object BluetoothUtil {
    private val TAG = BluetoothUtil::class.simpleName

    fun getBluetoothDeviceForAddress(adapter: BluetoothAdapter, address: String): BluetoothDevice {
        return adapter.getRemoteDevice(address)
    }

    fun removeBond(adapter: BluetoothAdapter, address: String): Boolean {
        var result = false

        try {
            val bluetoothDevice = getBluetoothDeviceForAddress(adapter, address)
            // removeBond is looked up by name and invoked through reflection. Any failure,
            // including a missing method or an invalid address, is logged and reported as false.
            val m = bluetoothDevice.javaClass.getMethod("removeBond")
            result = m.invoke(bluetoothDevice) as Boolean

        } catch (e: Exception) {
            Log.e(TAG, "Error : " + e.localizedMessage)
        }

        return result
    }
}
