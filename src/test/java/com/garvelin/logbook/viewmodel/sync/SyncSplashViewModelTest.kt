/*
 * Checks how the sync splash view model opens a device's sync screen and labels its connectivity.
 * Each view model is built through FactoryRegistry with the app and three APIs resolved from Koin.
 * One test passes in a device list with a chosen variant and expects a SyncActivity intent
 * carrying that variant and the guid of the one stored device. The other test stores a meter,
 * expects SET_UP, starts its sync, stores a BLE bond and then expects ACTIVE.
 */
package com.garvelin.logbook.viewmodel.sync

import com.garvelin.logbook.activity.sync.SyncActivity
import android.content.Intent
import com.garvelin.library.enums.ConnectionString
import com.garvelin.library.servertasks.EversenseDisconnectApi
import com.garvelin.library.servertasks.IGlucoseDisconnectApi
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.adapter.sync_device.SyncDeviceAdapterListItem.DeviceView
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.syncdevicetypes.SyncDeviceType
import flavor.FactoryRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncSplashViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun viewModel(): SyncSplashViewModel {
        val koin = GlobalContext.get()
        // Each call builds a fresh view model, and Koin must be running for the three APIs to
        // resolve.
        return FactoryRegistry.create(SyncSplashViewModel::class.java, app,
            koin.get<CloudConnectionsApi>(), koin.get<EversenseDisconnectApi>(), koin.get<IGlucoseDisconnectApi>())
    }

    /** A standard BLE meter sold in variants, as the device list hands it back once its variant is picked (its tick asks). */
    @Test
    fun aMeterAddedWithItsVariantOpensItsSyncWithIt() {
        // One device's unique name is passed with one variant, and the last argument is null.
        viewModel().handleRequestedDevices(app, Intent().putExtra("deviceList", arrayOf(SyncDeviceType.RELION_PREMIER_BLU.uniqueName))
            .putExtra("selectedDeviceTypeList", arrayOf(SelectedDeviceType.F051)), null)
        // nextStartedActivity removes and returns the earliest activity start recorded on the
        // application.
        val sync = shadowOf(app).nextStartedActivity
        assertEquals(SyncActivity::class.java.name, sync.component!!.className)
        assertEquals(SelectedDeviceType.F051, sync.getSerializableExtra("selectedDeviceType"))
        // single() fails unless handleRequestedDevices stored exactly one device.
        assertEquals(SyncDeviceStorageManager.getDevicesWithGuids(app).single().guid, sync.getStringExtra("guid"))
    }

    @Test
    fun aChosenMeterOpensItsSyncAndShowsActiveOncePaired() {
        val viewModel = viewModel()
        // The meter is stored before getDeviceList reads the stored devices.
        SyncDeviceStorageManager.putDevices(app, listOf(SyncDeviceType.BEURER_GL49))
        val chosen = viewModel.getDeviceList().single() as DeviceView
        assertEquals(ConnectionString.SET_UP, chosen.connectivityData.connectivityLabel)

        // The row's stored device type carries the guid the sync intent must repeat.
        val device = chosen.device.storedSyncDeviceType
        viewModel.syncDevice(app, device)
        val sync = shadowOf(app).nextStartedActivity
        assertEquals(SyncActivity::class.java.name, sync.component!!.className)
        assertEquals(device.guid, sync.getStringExtra("guid"))

        // The bond, stored as the pairing code stores it.
        BleMeterStorageManager.putBleMeter(app, "00:11:22:33:44:55", SyncDeviceType.BEURER_GL49)
        // The list is read again from the same view model after the bond is stored, so the label
        // reflects the bond.
        val paired = viewModel.getDeviceList().single() as DeviceView
        assertEquals(ConnectionString.ACTIVE, paired.connectivityData.connectivityLabel)
    }
}
