/*
 * Callback for a Bluetooth scan: receives each found device, or an error.
 */
package com.garvelin.glookoble.listeners

import android.bluetooth.BluetoothDevice

interface GarvelinBleScanListener {
    fun onDeviceFound(device: BluetoothDevice)
    fun onError(e: Exception)
}
