/*
 * Runs GarvelinBleScanner against a BleWorld with a list of known meters and records what its
 * listener hears: found addresses in one list, error messages in another. Time moves only when the
 * main looper is idled for set spans. That is how the tests see the scan first report advertising
 * devices and only later try the blind-syncable ones by connecting to them.
 */
package com.garvelin.glookoble.scanners

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.garvelin.devicesync.testdevices.BleWorld
import com.garvelin.glookoble.listeners.GarvelinBleScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The background scan: paired devices found by their advertisements, blind ones by connecting. */
@RunWith(RobolectricTestRunner::class)
class GarvelinBleScannerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val found = mutableListOf<String>()
    private val errors = mutableListOf<String>()
    /**
     * JUnit makes a new instance for each test, so found and errors start empty every time.
     */
    private val listener = object : GarvelinBleScanListener {
        override fun onDeviceFound(device: BluetoothDevice) { found += device.address }
        override fun onError(e: Exception) { errors += e.message!! }
    }

    @Before
    fun grant() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * A known device named after its address; blind marks it as one that is found by connecting,
     * not by its advertisement.
     */
    private fun meter(address: String, blind: Boolean = false) =
        GarvelinBleDevice(listOf("Meter $address"), blindSyncable = blind, address = address)

    @Test
    fun findsAdvertisingPairedDevicesThenConnectsBlindOnes() {
        // A advertises and is known, STRANGER advertises but is in no list, and B is in range
        // without advertising.
        val world = BleWorld().advertise(A).advertise(STRANGER).inRangeSilently(B)
        GarvelinBleScanner(context, world, listOf(meter(A), meter(B, blind = true)), listener).startScan()
        // A is reported straight from startScan, before the looper has run at all; STRANGER is
        // never reported.
        assertEquals(listOf(A), found)

        // By two seconds the scanner has tried connecting to the blind device B, and only to it.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(listOf(B), world.connectAttempts)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(listOf(A, B), found)
        // Finding the blind device ends the scan, and that end reaches the listener as an error
        // with this message.
        assertEquals(listOf("Blind device found, stopping scan"), errors)
    }

    @Test
    fun aBlindDeviceOutOfRangeEndsTheRunAfterItsTimeout() {
        val world = BleWorld()
        GarvelinBleScanner(context, world, listOf(meter(B, blind = true)), listener).startScan()
        // Nothing answers for B, so by three seconds the run has ended with nothing found and a
        // single Scan stopped error.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), found)
        assertEquals(listOf("Scan stopped"), errors)
    }

    @Test
    fun bluetoothOffReportsAnError() {
        // With the adapter off the error is reported at once, without idling the looper.
        GarvelinBleScanner(context, BleWorld(isOn = false), listOf(meter(A)), listener).startScan()
        assertEquals(listOf("Bluetooth disabled"), errors)
    }

    companion object {
        const val A = "00:11:22:33:44:55"
        const val B = "00:11:22:33:44:66"
        const val STRANGER = "00:11:22:33:44:77"
    }
}
