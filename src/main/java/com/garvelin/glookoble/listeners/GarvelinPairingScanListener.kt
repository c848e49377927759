/*
 * Callback for pairing: receives the device once it is paired, or an error.
 */
package com.garvelin.glookoble.listeners

import android.bluetooth.BluetoothDevice

interface GarvelinPairingScanListener {
    fun onPaired(device: BluetoothDevice)
    fun onError(e: Exception)
}
