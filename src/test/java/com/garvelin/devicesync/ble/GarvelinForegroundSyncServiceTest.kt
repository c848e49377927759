package com.garvelin.devicesync.ble

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.devicesync.testdevices.BleWorld
import com.garvelin.devicesync.testdevices.OnCallBleMeter
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.start.Host
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Background sync: the service the BLE manager starts scans, finds a paired meter and hands it to BleSyncService, which stores its readings. */
@RunWith(RobolectricTestRunner::class)
class GarvelinForegroundSyncServiceTest {
    @Test
    fun aPairedMeterInRangeIsSyncedAndItsReadingsStored() {
        val app = MyApplication.application
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val world = BleWorld().advertise(METER)
        OnCallBleMeter(METER, readings = listOf("0102150800" to 112, "0102151200" to 187))
        loadKoinModules(module { single<BluetoothAdapterInterface> { world } })
        // A signed-in user: the account's preference (units included) comes from the server.
        val server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        // What the pairing tutorial keeps for a paired meter.
        BleMeterStorageManager.putBleMeter(app, METER, TYPE)
        app.clearBleManager()
        app.getABleManager().importDevices(listOf(BleSyncUtility.garvelinBleDeviceMap.getValue(TYPE).copy(address = METER)))

        Robolectric.buildService(GarvelinForegroundSyncService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val syncIntent = shadowOf(app).nextStartedService
        assertEquals(TYPE.name, syncIntent.getStringExtra("meterType"))
        val sync = Robolectric.buildService(BleSyncService::class.java, syncIntent).create().startCommand(0, 1)

        val deadline = System.currentTimeMillis() + 5000
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < deadline) {
            started = shadowOf(app).broadcastIntents.toList().firstOrNull { it.action == "garvelin_action_sync_started" } ?: null.also { Thread.sleep(20) }
        }
        assertEquals(METER, started?.getStringExtra("ble_meter_address"))
        // The scan service's later start carries no device: the queued sync keeps the service alive.
        sync.withIntent(Intent(syncIntent).apply { removeExtra("ble_device") }.putExtra("restartAsForeground", true)).startCommand(0, 2)
        assertFalse(shadowOf(sync.get()).isStoppedBySelf)

        val readings = DatabaseHelper.getHelper(app).readingDao
        repeat(500) { if (readings.countOf() < 2) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals(listOf(112, 187), readings.queryForAll().map { it.bgValue / 100 }.sorted())
        BleSyncService.mSyncManager.cancelSync() // so the meter's timer doesn't outlive the test
        server.stop()
    }

    companion object {
        const val METER = "00:11:22:33:44:55"
        val TYPE = SyncDeviceType.ON_CALL_EXPRESS_MOBILE
    }
}
