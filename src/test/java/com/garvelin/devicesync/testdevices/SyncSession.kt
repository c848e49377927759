package com.garvelin.devicesync.testdevices

import android.app.Activity
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.UpgradeHandler
import com.garvelin.devicesync.GarvelinApplication
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.metersync.DeviceParameters
import com.garvelin.devicesync.metersync.DeviceSyncParameters
import com.garvelin.devicesync.metersync.MeterSyncListener
import com.garvelin.glookoble.GarvelinBleManager
import com.garvelin.library.database.GarvelinDatabasePasswordProvider
import com.garvelin.library.database.GarvelinTimestampsProvider
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.util.exception.MeterSyncException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * Test equipment: the app's side of a sync session, as the sync screen and the Application hand it
 * to the sync code (an activity as the listener's host, the database's providers,
 * the Application behind BleSyncService). It records what the sync reports.
 */
class SyncSession : MeterSyncListener {
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    var result: DeviceSyncParameters? = null
    var error: MeterSyncException? = null
    var saving = false

    init {
        // The build's version name, as the sync event records it.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).versionName = "4.4-209-abc123"
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DatabaseHelper.setDatabasePasswordProvider(GarvelinDatabasePasswordProvider)
        DatabaseHelper.setTimestampsProvider(GarvelinTimestampsProvider)
        DatabaseHelper.setUpgradeHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UpgradeHandler::class.java)) { _, _, _ -> null } as UpgradeHandler)
        BleSyncService.application = object : GarvelinApplication {
            override val garvelinBleManager: GarvelinBleManager<*> get() = throw UnsupportedOperationException()
            override fun onChangeBackgroundSyncingState(isBackgroundSyncing: Boolean) {}
            override fun onBleDeviceMigration(bleDevices: MutableList<GarvelinBleDevice>) {}
            override fun onRemovePairing(address: String?) {}
            override fun isInForeground() = true
            override val mainActivityInstance: AppCompatActivity? get() = null
        }
    }

    /** Runs the main looper until the sync has finished or failed, or the time is up. */
    fun await(millis: Long = 10_000): SyncSession {
        val end = System.currentTimeMillis() + millis
        while (result == null && error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return this
    }

    override fun getActivity() = host
    override fun onSyncStarted() {}
    override fun onProgressUpdate(index: Int, total: Int, seq: Int, progressState: MeterSyncListener.MeterSyncProgressState?) {}
    override fun onComplete(params: DeviceSyncParameters) { result = params }
    override fun onSavingToDatabase() { saving = true }
    override fun onError(exception: MeterSyncException) { error = exception }
    override fun setBatteryVoltage(batteryVoltage: Int?) {}
    override fun setFirmwareVersion(firmwareVersion: String?) {}
    override fun saveDeviceParameters(deviceParameters: DeviceParameters?) {}
}
