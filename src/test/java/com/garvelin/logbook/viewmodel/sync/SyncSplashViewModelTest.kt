package com.garvelin.logbook.viewmodel.sync

import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.library.enums.ConnectionString
import com.garvelin.library.servertasks.EversenseDisconnectApi
import com.garvelin.library.servertasks.IGlucoseDisconnectApi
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

    @Test
    fun aChosenMeterOpensItsSyncAndShowsActiveOncePaired() {
        val koin = GlobalContext.get()
        val viewModel = FactoryRegistry.create(SyncSplashViewModel::class.java, app,
            koin.get<CloudConnectionsApi>(), koin.get<EversenseDisconnectApi>(), koin.get<IGlucoseDisconnectApi>())
        SyncDeviceStorageManager.putDevices(app, listOf(SyncDeviceType.BEURER_GL49))
        val chosen = viewModel.getDeviceList().single() as DeviceView
        assertEquals(ConnectionString.SET_UP, chosen.connectivityData.connectivityLabel)

        val device = chosen.device.storedSyncDeviceType
        viewModel.syncDevice(app, device)
        val sync = shadowOf(app).nextStartedActivity
        assertEquals(SyncActivity::class.java.name, sync.component!!.className)
        assertEquals(device.guid, sync.getStringExtra("guid"))

        // The bond, stored as the pairing code stores it.
        BleMeterStorageManager.putBleMeter(app, "00:11:22:33:44:55", SyncDeviceType.BEURER_GL49)
        val paired = viewModel.getDeviceList().single() as DeviceView
        assertEquals(ConnectionString.ACTIVE, paired.connectivityData.connectivityLabel)
    }
}
