/*
 * Puts a possibly absent Android BluetoothAdapter behind BluetoothAdapterInterface, so callers
 * need no null checks. With no adapter, or no LE scanner, scan calls do nothing. In that case the
 * flags read false, bonded devices are empty and discovery calls report false. The class is open,
 * so it can be subclassed.
 */
package com.garvelin.glookoble.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

open class BluetoothAdapterImpl(private val bluetoothAdapter: BluetoothAdapter?) : BluetoothAdapterInterface {
    override val btAdapter: BluetoothAdapter? = bluetoothAdapter

    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback?) {
        bluetoothAdapter?.bluetoothLeScanner?.startScan(filters, settings, callback)
    }

    override fun stopScan(callback: ScanCallback) {
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(callback)
    }

    /**
     * Always returns a wrapper, never null; when the adapter is absent, the wrapped device is
     * null. An invalid address still throws from the platform call.
     */
    override fun getRemoteDevice(address: String): BluetoothDeviceInterface = BluetoothDeviceImpl(bluetoothAdapter?.getRemoteDevice(address))

    override val bondedDevices: Set<BluetoothDevice>
        get() = bluetoothAdapter?.bondedDevices ?: emptySet()

    override val isEnabled: Boolean
        get() = bluetoothAdapter?.isEnabled ?: false

    override val isDiscovering: Boolean
        get() = bluetoothAdapter?.isDiscovering ?: false

    override fun cancelDiscovery(): Boolean {
        return bluetoothAdapter?.cancelDiscovery() ?: false
    }

    override fun startDiscovery(): Boolean {
        return bluetoothAdapter?.startDiscovery() ?: false
    }
}
