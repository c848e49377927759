/*
 * Holds the meter-type table and the helpers that put background BLE syncing into a foreground
 * service. getNotification builds the notification that such a service shows, and isServiceRunning
 * lets callers check whether a service class is already up before they message it.
 * shouldStartForegroundService decides whether that service should run at all. It checks the
 * location permission, the stored user and sync preference, and which meter types
 * BlePairingUtility reports as paired. The device map is a lookup table only: none of the helpers
 * here read it.
 */
package com.garvelin.devicesync.ble

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.le.ScanFilter
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.app.NotificationCompat
import app.preferences.AppPreferences
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.PermissionUtil

/**
 * Utility class for bluetooth stuff
 */
object BleSyncUtility {

    /**
     * Shown as the notification title; no body text is set.
     */
    val SERVICE_TITLE = "Meter Sync Active"
    /**
     * The channel and the notification builder both use this ID, so the notification posts to the
     * channel created here.
     */
    val CHANNEL_ID = "ForegroundSyncServiceChannel"
    val CHANNEL_NAME = "Foreground Service Channel"

    /**
     * Several types share a name (Contour, Accu-Chek, meter+, CareSens), so a name alone does not
     * pick the type. Flags given here override GarvelinBleDevice defaults; only Aviva Connect sets
     * syncDelay, 7000 ms.
     */
    @JvmStatic
    val garvelinBleDeviceMap: Map<SyncDeviceType, GarvelinBleDevice> = mapOf(
        SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT to GarvelinBleDevice(names = listOf("Contour")),
        SyncDeviceType.ASCENSIA_CONTOUR_NEXT_BLE to GarvelinBleDevice(names = listOf("Contour")),
        SyncDeviceType.NIPRO_TRUE_METRIX_AIR to GarvelinBleDevice(names = listOf("NiproBGM", "TRUEAIR")),
        SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT to GarvelinBleDevice(names = listOf("Accu-Chek"), syncDelay = 7000L, sleepForNormalSync = true),
        SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT to GarvelinBleDevice(names = listOf("Accu-Chek"), sleepForNormalSync = true),
        SyncDeviceType.ACCU_CHEK_GUIDE to GarvelinBleDevice(names = listOf("meter+")),
        SyncDeviceType.ACCU_CHEK_GUIDE_ME to GarvelinBleDevice(names = listOf("meter+")),
        SyncDeviceType.ACCU_CHEK_INSTANT to GarvelinBleDevice(names = listOf("meter+"), sleepForNormalSync = true),
        SyncDeviceType.RELION_PREMIER_BLU to GarvelinBleDevice(names = listOf("ReliOn")),
        SyncDeviceType.GLUCOCARD_SHINE_CONNEX to GarvelinBleDevice(names = listOf("Connex")),
        SyncDeviceType.ON_CALL_EXPRESS_MOBILE to GarvelinBleDevice(names = listOf("Express Mobile"), needsPairing = false, sleepForNormalSync = true),
        SyncDeviceType.CARESENS_DUAL to GarvelinBleDevice(names = listOf("CareSens")),
        SyncDeviceType.TEMPO_SMART_BUTTON to GarvelinBleDevice(names = listOf("Lilly Tempo")),
        SyncDeviceType.WAVESENSE_JAZZ_WIRELESS to GarvelinBleDevice(names = listOf("Wavesense Jazz Wireless"), needsPairing = false, bleScanFilters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("b12e821d-b904-47bb-9225-446a98ae6aa9")).build())),
        SyncDeviceType.DEXCOM_TRANSMITTER to GarvelinBleDevice(names = listOf("DexcomXX")),
        SyncDeviceType.NOVO_NORDISK_DIALOQ to GarvelinBleDevice(names = listOf("Dialoq"), sleepForNormalSync = true),
        SyncDeviceType.NIPRO_4SURE_SMART to GarvelinBleDevice(names = listOf("4SURE SMART")),
        SyncDeviceType.NIPRO_4SURE_SMART_DUO to GarvelinBleDevice(names = listOf("4SURE SMART DUO")),
        SyncDeviceType.BIOSYS_VTRUST_TD_4279D to GarvelinBleDevice(names = listOf("TD4279")),
        SyncDeviceType.KETO_MOJO_GKI to GarvelinBleDevice(names = listOf("Keto-mojo GKI Meter"), shouldPair = false, needsPairing = false),
        SyncDeviceType.KETO_MOJO_GK_PLUS to GarvelinBleDevice(names = listOf("Keto-Mojo GK+ Meter"), shouldPair = false, needsPairing = false),
        SyncDeviceType.ASCENSIA_CONTOUR_PLUS_ONE to GarvelinBleDevice(names = listOf("Contour"), shouldReconnect = false),
        SyncDeviceType.FINE_TEST_LITE_SMART to GarvelinBleDevice(names = listOf("Finetest Lite"), shouldPair = false),
        SyncDeviceType.EMBRACE_WAVE_PLUS to GarvelinBleDevice(names = listOf("EMBRACE"), needsPairing = false),
        SyncDeviceType.ISENS_NO_CODING1_PLUS to GarvelinBleDevice(names = listOf("CareSens", "NoCoding1"), shouldReconnect = false),
        SyncDeviceType.ON_CALL_SURE_SYNC to GarvelinBleDevice(names = listOf("Sure Sync")),
        SyncDeviceType.SANOFI_SOLOSMART to GarvelinBleDevice(names = listOf("solosmart")),
        SyncDeviceType.BEURER_GL49 to GarvelinBleDevice(names = listOf("GL49")),
        SyncDeviceType.NO_METER to GarvelinBleDevice(names = listOf("MeterSync Blue     "), shouldPair = false, needsPairing = false)
    )

    fun getNotification(context: Context, intentClass: Class<*>, iconRes: Int): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on Android O and later, so the notification must be posted to
            // one there. On older versions the builder's channel ID has no effect.
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )

            val manager = context.getSystemService(NotificationManager::class.java)
            // Creating a channel with an ID that already exists does not duplicate it, so calling
            // this on every notification build is harmless.
            manager.createNotificationChannel(serviceChannel)
            serviceChannel.setSound(null, null)
        }

        // Tapping the notification opens the activity class supplied by the caller.
        val notificationIntent = Intent(context, intentClass)
        // Clears the existing task when the activity starts.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent from this
        // call before making a new one. FLAG_IMMUTABLE stops other apps from changing the intent.
        val pendingIntent = PendingIntent.getActivity(context,
            0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(SERVICE_TITLE)
            .setContentText(null)
            .setSmallIcon(iconRes)
            .setContentIntent(pendingIntent)
            .setSound(null, AudioManager.STREAM_NOTIFICATION)
            .build()
        return notification
    }

    // Returns true if the service is running. false if not
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun shouldStartBeaconScanning(context: Context): Boolean {
        // Beacon scanning depends only on the coarse location permission.
        return PermissionUtil.checkAccessCoarseLocationPermission(context)
    }

    /**
     * Needs all of: location permission, a stored user, a background-capable meter paired, and
     * either the background sync preference on or a background-only meter paired. For example,
     * with only ReliOn paired and the preference off it returns true. With only Accu-Chek Guide
     * paired it needs the preference on. With only Aviva Connect paired it is false whatever the
     * preference.
     */
    fun shouldStartForegroundService(context: Context): Boolean {
        return shouldStartBeaconScanning(context) &&
                AppPreferences.getGKUser(context) != null &&
                (AppPreferences.isBackgroundBleSyncing(context) ||
                isBackgroundOnlyMeterPaired(context)) &&
                isBackgroundMeterPaired(context)
    }

    /**
     * ReliOn Premier BLU and Glucocard Shine Connex make the foreground service start even when
     * the background sync preference is off.
     */
    private fun isBackgroundOnlyMeterPaired(appContext: Context): Boolean {
        return BlePairingUtility.isBleSyncDeviceTypePaired(appContext, SyncDeviceType.RELION_PREMIER_BLU) ||
                BlePairingUtility.isBleSyncDeviceTypePaired(appContext, SyncDeviceType.GLUCOCARD_SHINE_CONNEX)
    }

    /**
     * Includes the background-only meters, so pairing one of them satisfies both of the last two
     * conditions in shouldStartForegroundService.
     */
    private fun isBackgroundMeterPaired(appContext: Context): Boolean {
        return BlePairingUtility.isBleSyncDeviceTypePaired(appContext, SyncDeviceType.NIPRO_TRUE_METRIX_AIR) ||
                BlePairingUtility.isBleSyncDeviceTypePaired(appContext, SyncDeviceType.ACCU_CHEK_GUIDE) ||
                BlePairingUtility.isBleSyncDeviceTypePaired(appContext, SyncDeviceType.ACCU_CHEK_GUIDE_ME) ||
                BlePairingUtility.isBleSyncDeviceTypePaired(appContext, SyncDeviceType.ACCU_CHEK_INSTANT) ||
                BlePairingUtility.isBleSyncDeviceTypePaired(appContext, SyncDeviceType.ON_CALL_EXPRESS_MOBILE) ||
                isBackgroundOnlyMeterPaired(appContext)
    }

}
