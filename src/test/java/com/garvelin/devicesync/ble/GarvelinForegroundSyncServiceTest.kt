package com.garvelin.devicesync.ble

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.devicesync.ble.dexcom.DexcomSyncHelper
import com.garvelin.devicesync.testdevices.BleWorld
import com.garvelin.devicesync.testdevices.ShadowBleCommunicationHost
import com.garvelin.devicesync.testdevices.OnCallBleMeter
import com.garvelin.dexcomlibrary.tx.ble.FakeTransmitter
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.start.Host
import com.garvelin.server.StandInServer
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController

/** Background sync: the service the BLE manager starts scans, finds a paired device and hands it to BleSyncService, which stores its data. */
@RunWith(RobolectricTestRunner::class)
class GarvelinForegroundSyncServiceTest {
    /**
     * Read through a getter on every use, so it always follows MyApplication.application rather
     * than a value captured at construction.
     */
    private val app get() = MyApplication.application
    /**
     * Lateinit because only startBackgroundSync starts it; stopServer checks isInitialized so a
     * test that fails before that point doesn't throw again in teardown.
     */
    private lateinit var server: StandInServer

    /** A signed-in user's device, kept as its pairing keeps it, in range: the scan service starts its sync as the app does. */
    private fun startBackgroundSync(type: SyncDeviceType, device: GarvelinBleDevice, paired: () -> Unit = {}): ServiceController<BleSyncService> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Only the device's own address advertises, so any scan the sync path runs sees just this
        // device.
        val world = BleWorld().advertise(device.address)
        loadKoinModules(module { single<BluetoothAdapterInterface> { world } })
        // The account's preference (units included) comes from the server.
        server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        app.clearBleManager()
        paired()
        BleMeterStorageManager.putBleMeter(app, device.address, type)
        app.getABleManager().importDevices(listOf(device))

        // The first queued service start is the scan service's; its start command queues the
        // BleSyncService start, which is read on the next line.
        Robolectric.buildService(GarvelinForegroundSyncService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val syncIntent = shadowOf(app).nextStartedService
        // The sync intent must carry the type stored above, for example ON_CALL_EXPRESS_MOBILE in
        // the meter test.
        assertEquals(type.name, syncIntent.getStringExtra("meterType"))
        // The controller is returned so a test can restart the service with another intent and
        // check whether it stopped itself.
        return Robolectric.buildService(BleSyncService::class.java, syncIntent).create().startCommand(0, 1)
    }

    @After
    fun stopServer() {
        if (::server.isInitialized) server.stop()
    }

    @Test
    fun aPairedMeterInRangeIsSyncedAndItsReadingsStored() {
        OnCallBleMeter(METER, readings = listOf("0102150800" to 112, "0102151200" to 187))
        // The table's entry for TYPE, copied with METER's address so it matches what the fake
        // radio advertises.
        val sync = startBackgroundSync(TYPE, BleSyncUtility.garvelinBleDeviceMap.getValue(TYPE).copy(address = METER))

        val deadline = System.currentTimeMillis() + 5000
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < deadline) {
            // When no sync-started broadcast has arrived yet, the elvis branch sleeps 20 ms and
            // leaves started null, so the loop gives up after about 5 s.
            started = shadowOf(app).broadcastIntents.toList().firstOrNull { it.action == "garvelin_action_sync_started" } ?: null.also { Thread.sleep(20) }
        }
        assertEquals(METER, started?.getStringExtra("ble_meter_address"))
        // The scan service's later start carries no device: the queued sync keeps the service alive.
        sync.withIntent(Intent(sync.intent).apply { removeExtra("ble_device") }.putExtra("restartAsForeground", true)).startCommand(0, 2)
        assertFalse(shadowOf(sync.get()).isStoppedBySelf)

        val readings = DatabaseHelper.getHelper(app).readingDao
        // Up to 500 passes of idling plus 20 ms; the loop never fails by itself, so a timeout
        // shows up as the assertion below.
        repeat(500) { if (readings.countOf() < 2) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        // Integer division by 100 must give back the meter's 112 and 187.
        assertEquals(listOf(112, 187), readings.queryForAll().map { it.bgValue / 100 }.sorted())
        BleSyncService.mSyncManager.cancelSync() // so the meter's timer doesn't outlive the test
    }

    @Test
    @Config(shadows = [ShadowBleCommunicationHost::class])
    fun aTransmitterPairedFromItsTutorialIsSyncedLaterAndItsNewEgvsStored() {
        // Taken before the sync so the pairing lambda can poll the same DAO.
        val egvs = DatabaseHelper.getHelper(app).egvDao
        // Its own id: the library keeps the last battery check and EGV of each transmitter for the process.
        val sync = startBackgroundSync(SyncDeviceType.DEXCOM_TRANSMITTER, GarvelinBleDevice(names = listOf("8G4321"), address = TRANSMITTER)) {
            // Paired as its tutorial pairs it (LogbookLightBlueTutorialActivity.onStartScanForPairing), which stores its EGVs.
            val transmitter = FakeTransmitter(TRANSMITTER, "8G4321", false, 86_400, 101, 108)
            val pairing = DexcomSyncHelper(app, "8G4321", app, app.getABleManager(), FtueActivity::class.java, R.drawable.notif_icon)
            var paired: BluetoothDevice? = null
            pairing.startPairing(SyncDeviceType.DEXCOM_TRANSMITTER, object : GarvelinPairingScanListener {
                override fun onPaired(device: BluetoothDevice) { paired = device }
                override fun onError(e: Exception) {}
            })
            // Each pass makes the fake transmitter advertise and idles the main looper. It stops
            // once the transmitter has paired and two EGVs (101, 108) are stored.
            repeat(500) { if (paired == null || egvs.countOf() < 2) { transmitter.advertise(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
            pairing.stopPairing()
            assertEquals(TRANSMITTER, paired?.address)
            // Drains every queued service start, so the nextStartedService read in
            // startBackgroundSync gets the scan service's intent.
            while (shadowOf(app).nextStartedService != null) Unit // the library's service, which the pairing started
            // Later, it holds a newer reading.
            FakeTransmitter(TRANSMITTER, "8G4321", true, 86_400, 101, 108, 117)
        }

        // Waits for a third EGV and for the sync service to stop itself.
        repeat(500) { if (egvs.countOf() < 3 || !shadowOf(sync.get()).isStoppedBySelf) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        // 101 and 108 come from pairing and 117 from the later sync; each appears once, so the
        // later sync added only the new value.
        assertEquals(listOf(101, 108, 117), egvs.queryForAll().map { it.glucoseValue / 100 }.sorted())
        // single() requires exactly one CGM row, so the two syncs share one device record.
        assertEquals("8G4321", DatabaseHelper.getHelper(app).cgmDao.queryForAll().single().serialNumber)
        assertTrue(shadowOf(sync.get()).isStoppedBySelf)
    }

    companion object {
        const val METER = "00:11:22:33:44:55"
        const val TRANSMITTER = "00:11:22:33:44:77"
        val TYPE = SyncDeviceType.ON_CALL_EXPRESS_MOBILE
    }
}
