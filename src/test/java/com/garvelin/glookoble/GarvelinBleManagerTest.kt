/*
 * Drives the app's BLE manager through pairing with a BleWorld playing the phone's Bluetooth
 * adapter, so each test works with addresses instead of radios. pairAMeterIn grants the runtime
 * Bluetooth and location permissions, binds the world in Koin, fetches a fresh manager and starts
 * pairing an Accu-Chek Guide. The tests then let the world report bonds and pump the main looper,
 * since the manager's results arrive there. The listener's callbacks are recorded as strings in
 * one list, so an error message shows up in the same assertion as a paired address.
 */
package com.garvelin.glookoble

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.garvelin.devicesync.ble.BleSyncUtility
import com.garvelin.devicesync.testdevices.BleWorld
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.logbook.application.MyApplication
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pairing a meter the way the pairing tutorial does: the app's manager finds it, bonds it and keeps it; unpairing undoes both. */
@RunWith(RobolectricTestRunner::class)
class GarvelinBleManagerTest {
    /** Starts pairing an Accu-Chek Guide with [world] as the phone's Bluetooth; [paired] gets what the listener hears. */
    private fun pairAMeterIn(world: BleWorld, paired: MutableList<String>): GarvelinBleManager<*> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The world is bound as the BluetoothAdapterInterface before the manager is fetched below,
        // so the manager created there works with this world.
        loadKoinModules(module { single<BluetoothAdapterInterface> { world } })
        // Drops any manager kept from an earlier call, so the one fetched next is created after
        // the binding above.
        MyApplication.application.clearBleManager()
        val manager = MyApplication.application.getABleManager()

        // A copy of the shared Accu-Chek Guide entry is paired, so whatever the manager records on
        // it stays off the map that every test reads.
        manager.pairABleDevice(BleSyncUtility.garvelinBleDeviceMap.getValue(SyncDeviceType.ACCU_CHEK_GUIDE).copy(),
            object : GarvelinPairingScanListener {
                override fun onPaired(device: BluetoothDevice) { paired += device.address }
                // Errors go into the same list as addresses, so an unexpected failure makes the
                // equality checks fail with its message visible.
                override fun onError(e: Exception) { paired += e.message!! }
            })
        // Runs what pairing posted to the main looper before the caller asserts or reports bonds.
        shadowOf(Looper.getMainLooper()).idle()
        return manager
    }

    @Test
    fun pairingAMeterBondsAndKeepsItAndUnpairingDropsBoth() {
        // Two devices advertise under different names, and only METER is expected to be paired, so
        // the other must not be taken for the meter.
        val world = BleWorld().advertise(METER).named(METER, "meter+ 123").advertise(OTHER).named(OTHER, "Contour 9")
        val paired = mutableListOf<String>()
        val manager = pairAMeterIn(world, paired)
        // Bonding completes only when the world reports it; the idle afterwards delivers the bond
        // broadcast to the manager.
        world.reportBonds()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(METER), paired)
        assertEquals(listOf(METER), manager.listOfPairedDevice.map { it.address })
        // The bond is checked on the world's adapter itself, not only in the manager's list.
        assertEquals(BluetoothDevice.BOND_BONDED, world.btAdapter!!.getRemoteDevice(METER).bondState)

        // Unpairing must both drop the device from the manager's list and clear its bond on the
        // adapter.
        manager.removeDeviceAndUnpair(METER)
        assertEquals(emptyList<GarvelinBleDevice>(), manager.listOfPairedDevice)
        assertEquals(BluetoothDevice.BOND_NONE, world.btAdapter!!.getRemoteDevice(METER).bondState)
    }

    @Test
    fun anotherDeviceBondingMeanwhileIsNotTakenForTheMeter() {
        val world = BleWorld().advertise(METER).named(METER, "meter+ 123")
        val paired = mutableListOf<String>()
        val manager = pairAMeterIn(world, paired)
        // Headphones, say, finish bonding while the meter's bond is still pending.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, world.btAdapter!!.getRemoteDevice(OTHER))
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING))
        // Delivers the stray bond broadcast while the meter's bond is still pending; the meter's
        // own bond is reported only after this.
        shadowOf(Looper.getMainLooper()).idle()
        world.reportBonds()
        shadowOf(Looper.getMainLooper()).idle()

        // Only the meter is reported and kept, although a bonded broadcast for OTHER arrived
        // first.
        assertEquals(listOf(METER), paired)
        assertEquals(listOf(METER), manager.listOfPairedDevice.map { it.address })
    }

    companion object {
        const val METER = "00:11:22:33:44:55"
        const val OTHER = "00:11:22:33:44:66"
    }
}
