/*
 * Declares the adapter operations the library uses, so another implementation can stand in for the
 * platform adapter. Here getRemoteDevice may return null, but BluetoothAdapterImpl always returns
 * a wrapper.
 */
package com.garvelin.glookoble.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

interface BluetoothAdapterInterface {
    val btAdapter: BluetoothAdapter?
    fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback?)
    fun stopScan(callback: ScanCallback)
    fun getRemoteDevice(address: String): BluetoothDeviceInterface?
    val bondedDevices: Set<BluetoothDevice>
    val isEnabled: Boolean
    val isDiscovering: Boolean
    fun cancelDiscovery(): Boolean
    fun startDiscovery(): Boolean
}
