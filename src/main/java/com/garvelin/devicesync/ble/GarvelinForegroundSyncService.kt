/*
 * Takes meter connections from the BLE foreground service base class and starts BleSyncService for
 * them. Repeat syncs of the same address are held back for a downtime window. onStartSync reads
 * the last recorded time for the address and starts the sync only when the window has passed or
 * the meter type has no downtime. Sync result events arriving over EventBus then set or clear that
 * time. Foreground start and stop are passed on to a running BleSyncService by resending its
 * intent.
 */
package com.garvelin.devicesync.ble

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.devicesync.ble.events.BleSyncErrorEvent
import com.garvelin.devicesync.ble.events.BleSyncSuccessEvent
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.service.GarvelinBleForegroundService
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.util.Logging
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GarvelinForegroundSyncService: GarvelinBleForegroundService() {

    companion object {
        private val TAG = GarvelinForegroundSyncService::class.java.canonicalName

        /**
         * Maps each address to the time the downtime is counted from. It lives in the companion
         * object, so every service instance in the process shares it. A missing entry lets the
         * next connection sync at once.
         */
        private var bleLastSyncTimeMap : MutableMap<String, Long?> = hashMapOf()
        private const val POST_SYNC_ATTEMPT_DOWNTIME: Long = 120000 //2 minutes
        /**
         * This is 105000 ms. Storing now minus this ends the 120000 ms window 15 seconds from now.
         */
        private val POST_SYNC_NO_READINGS_SUBTRACT: Long = POST_SYNC_ATTEMPT_DOWNTIME - 15000 //15 seconds
    }

    val logger = Logging.getLoggerForThisClass()

    private fun isDowntimePassedForDevice(currentSyncAttemptTime: Long, lastSyncAttemptTime: Long?): Boolean {
        // The test is strictly greater. With last 1,000,000 and current 1,120,000 the difference
        // is exactly 120000, so the sync is still held back.
        return (lastSyncAttemptTime == null || currentSyncAttemptTime - lastSyncAttemptTime > POST_SYNC_ATTEMPT_DOWNTIME)
    }

    /**
     * Sends a running BleSyncService the flag that moves it into or out of the foreground;
     * startForegroundService is used for both cases.
     */
    private fun resendServiceIntent(setForeground: Boolean) {
        val intent = Intent(this, BleSyncService::class.java)
        intent.putExtra("restartAsForeground", setForeground)
        intent.putExtra("notificationClass", notificationIntentClass)
        intent.putExtra("notificationIntentClass", notificationIntentClass)
        intent.putExtra("notificationIcon", notificationIconId)
        ContextCompat.startForegroundService(this, intent)
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        // The @Subscribe handlers below receive sync events only while this registration is
        // active. onDestroy unregisters before calling super.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onServiceForegroundStart() {
        val bluetoothSyncServiceRunning = BleSyncUtility.isServiceRunning(this, BleSyncService::class.java)

        if (bluetoothSyncServiceRunning) {
            resendServiceIntent(true)
            logger.i("Restarting BleSyncService as foreground service")
        }
    }

    override fun onServiceForegroundStop() {
        val bluetoothSyncServiceRunning = BleSyncUtility.isServiceRunning(this, BleSyncService::class.java)

        if (bluetoothSyncServiceRunning) {
            resendServiceIntent(false)
            logger.i("Stopping BleSyncService as foreground service")
        }
    }

    override fun onStartSync(device: BluetoothDevice, garvelinBleDevice: GarvelinBleDevice, isForeground: Boolean) {
        logger.i("Starting BleSyncService, isForeground ? $isForeground")
        // This is null when the address has never synced here or an error event cleared its entry.
        val lastSyncTime = bleLastSyncTimeMap[device.address]
        val currentSyncTime: Long = System.currentTimeMillis()
        val meterType = BleMeterStorageManager.getSyncDeviceTypeFromAddress(this, device.address)
        meterType?.let { logger.i("Fetched sync device type : ${it.name}") }

        logger.i("Device address is ${device.address}")

        // Either check alone lets the sync start. When neither passes, nothing is started and the
        // stored time is left as it was.
        if (meterType.hasNoPostSyncDowntime() || isDowntimePassedForDevice(currentSyncTime, lastSyncTime)) {
            val intent = Intent(this, BleSyncService::class.java)
            intent.apply {
                putExtra("isForeground", isForeground)
                putExtra("notificationClass", notificationIntentClass)
                putExtra("notificationIntentClass", notificationIntentClass)
                putExtra("notificationIcon", notificationIconId)
                putExtra("ble_device", device)
                putExtra("meterType", meterType.name)
                putStringArrayListExtra("garvelin_ble_device_names", ArrayList(garvelinBleDevice.names))

                // For a non-pen meter with no glucose units set, nothing is started and no time is
                // recorded, so the next connection tries again.
                if (!meterType.isBleInsulinPen() && AppPreferences.getUnitPreferences(this@GarvelinForegroundSyncService) == BloodGlucoseUnits.NOT_SET) {
                    logger.i("Delaying BleSyncService start, units not set")
                } else {
                    // Only a sync reported as foreground is started with startForegroundService;
                    // the rest use a plain startService.
                    if (isForeground) {
                        ContextCompat.startForegroundService(this@GarvelinForegroundSyncService, intent)
                    } else {
                        startService(intent)
                    }
                }
            }
        } else {
            logger.i("Delaying sync, synced device recently...")
        }
    }

    @Subscribe
    fun onSyncError(event: BleSyncErrorEvent) {
        Log.d(TAG, "Received BleSyncErrorEvent")
        // An empty address clears every device's downtime; any other address clears only that
        // device, so it may sync on its next connection.
        if(event.bleAddress.isEmpty()) {
            logger.i("Clearing downtime for all meters")
            bleLastSyncTimeMap.clear()
        } else {
            logger.i("Clearing downtime for : ${event.bleAddress}")
            bleLastSyncTimeMap.remove(event.bleAddress)
        }
    }

    @Subscribe
    fun onSyncSuccess(event: BleSyncSuccessEvent) {
        logger.i("Received BleSyncSuccessEvent")
        // A sync that returned readings starts the full 2-minute window from the event's
        // timestamp. A sync with zero readings stores a back-dated time, so only 15 seconds of
        // downtime remain.
        if (event.readings > 0) {
            logger.i("Setting downtime 2 mins")
            bleLastSyncTimeMap[event.bleAddress] = event.timestamp
        } else {
            logger.i("No new readings, downtime 15 seconds")
            bleLastSyncTimeMap[event.bleAddress] = System.currentTimeMillis() - POST_SYNC_NO_READINGS_SUBTRACT
        }
    }
}
