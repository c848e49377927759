/*
 * A fake Bluetooth adapter for tests. Addresses marked as advertising are reported synchronously
 * to startScan and, when they have a name, to classic discovery. Addresses marked as connectable
 * get a connected callback posted to the main looper when connectGatt is called, so it only
 * arrives once a test idles the looper. The builder methods return the world so setup calls chain.
 * It reports no bonded devices and never discovering, and isOn alone decides isEnabled.
 */
package com.garvelin.devicesync.testdevices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.glookoble.util.BluetoothDeviceInterface
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Test equipment: the radio neighbourhood behind glookoble's adapter seam. Devices in range either
 * advertise (reported to scans whose filters match them) or only accept connections, answering
 * on the main thread as the radio does. A named device is also seen by classic discovery and
 * accepts a bond, which the stack reports once [reportBonds] is called.
 */
class BleWorld(var isOn: Boolean = true) : BluetoothAdapterInterface {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * A list, so scans and discovery report devices in the order they were added; an address added
     * twice is reported twice.
     */
    private val advertising = mutableListOf<String>()
    /**
     * advertise adds to this set as well; inRangeSilently adds only here, so such a device
     * connects but is never scanned or discovered.
     */
    private val connectable = mutableSetOf<String>()
    /**
     * Records every connectGatt call, including calls to addresses out of range, which get no
     * callback.
     */
    val connectAttempts = mutableListOf<String>()

    fun advertise(address: String) = apply { advertising += address; connectable += address }

    fun inRangeSilently(address: String) = apply { connectable += address }

    fun named(address: String, name: String) = apply {
        // The name and the createBond flag are set on the Robolectric shadow of the device this
        // adapter hands out for the address.
        shadowOf(adapter.getRemoteDevice(address)).apply { setName(name); setCreatedBond(true) }
    }

    /** The stack's BONDING -> BONDED broadcast for every device that createBond has bonded. */
    fun reportBonds() = advertising.map { adapter.getRemoteDevice(it) }.filter { it.bondState == BluetoothDevice.BOND_BONDED }
        .forEach { send(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, it)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)) }

    private fun send(intent: Intent) = RuntimeEnvironment.getApplication().sendBroadcast(intent)

    override val btAdapter: BluetoothAdapter? get() = adapter
    /**
     * Always empty, whatever bonds the shadows hold.
     */
    override val bondedDevices: Set<BluetoothDevice> get() = emptySet()
    override val isEnabled: Boolean get() = isOn
    override val isDiscovering: Boolean get() = false

    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback?) {
        for (address in advertising) {
            // Each result has no scan record, an RSSI of -60 and the current time.
            val result = ScanResult(adapter.getRemoteDevice(address), null, -60, System.nanoTime())
            // A null or empty filter list reports every advertising device; otherwise one matching
            // filter is enough.
            if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) {
                callback?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /**
     * Nothing to cancel, since results are delivered only inside startScan.
     */
    override fun stopScan(callback: ScanCallback) {}

    override fun getRemoteDevice(address: String): BluetoothDeviceInterface = object : BluetoothDeviceInterface {
        override val bluetoothDevice: BluetoothDevice = adapter.getRemoteDevice(address)
        override val address: String = address

        override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt {
            connectAttempts += address
            // Built through reflection because BluetoothGatt has no public constructor; the same
            // object is passed to the callback and returned.
            val gatt = ReflectionHelpers.callConstructor(BluetoothGatt::class.java)
            // Out-of-range addresses still get a gatt, but no state change ever arrives for it.
            if (address in connectable) {
                Handler(Looper.getMainLooper()).post {
                    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
                }
            }
            return gatt
        }
    }

    override fun cancelDiscovery() = true
    override fun startDiscovery(): Boolean {
        // Only devices given a name through named are broadcast as found.
        advertising.map { adapter.getRemoteDevice(it) }.filter { it.name != null }
            .forEach { send(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it)) }
        return true
    }
}
