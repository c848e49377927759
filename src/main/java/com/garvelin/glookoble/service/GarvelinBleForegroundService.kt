/*
 * Runs a repeating BLE scan for the paired background devices and hands each found device to the
 * subclass through onStartSync. onStartCommand reads the notification settings and foreground flag
 * from the intent, then either promotes the service to the foreground or leaves it, and starts a
 * scanner if none exists. startBleScanner stops any old scanner, then starts a new one or, with no
 * paired devices, stops the service unless the device manager reports BLE devices. The listener's
 * onError queues restartScanRunnable on the handler. onDestroy cancels that runnable, stops the
 * scanner and releases the wake lock acquired in onCreate.
 */
package com.garvelin.glookoble.service

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.glookoble.GarvelinBleManager
import com.garvelin.glookoble.listeners.GarvelinBleScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.scanners.GarvelinBleScanner
import com.garvelin.glookoble.storage.GarvelinBleDeviceStorage
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.PermissionUtil
import com.garvelin.util.launchConnectedDeviceForegroundService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/****
 * This class handles the background scanning functionality. It constantly tries to search for a device, listens for
 * them and starts a sync when it finds one in scanning range.
 *
 * The devices it searches for are the paired background devices from [GarvelinBleDeviceStorage]. If there are none
 * and Fensalor has no BLE devices either, the service stops itself.
 *
 * When a scan finishes, the scanner is restarted after a set delay, so it still finds the device when it comes back
 * into scanning range.
 ****/
@SuppressLint("MissingPermission")
abstract class GarvelinBleForegroundService() : Service(), KoinComponent {
    private val logger = Logging.getLogger(GarvelinBleForegroundService::class.java.simpleName)
    private lateinit var context: Context
    /**
     * The no-argument Handler uses the looper of the thread that builds the service, so restart
     * runnables run on that thread.
     */
    private val handler = Handler()

    private lateinit var wakeLock: PowerManager.WakeLock

    private val bluetoothAdapter: BluetoothAdapterInterface by inject()
    private val fensalorDeviceManager: DeviceManagerProtocol by inject()

    /**
     * Set again by every start command and passed to onStartSync for each found device.
     */
    private var isForegroundService = false

    private var bleScanner: GarvelinBleScanner? = null
    private val scanListener = object : GarvelinBleScanListener {
        override fun onDeviceFound(device: BluetoothDevice) {
            logger.i("FOUND DEVICE FOR SYNC : ${device.name} - ${device.address}")
            try {
                // first throws NoSuchElementException when no paired device has this address, for
                // example one removed from storage mid-scan. That case is caught below, so no sync
                // starts and no restart is queued from this path.
                val garvelinDevice = GarvelinBleDeviceStorage.pairedBackgroundDevices.first { it.address == device.address }
                onStartSync(device, garvelinDevice, isForegroundService)
            } catch (e: NoSuchElementException) {
                logger.e("Device unpaired after scan started.")
            }
        }
        override fun onError(e: Exception) {
            logger.i("Finished scanning in GarvelinBleForegroundService")
            // An error or finished scan leads to a new scan DELAY_BETWEEN_SCANS later, which keeps
            // the search going while the device is out of range.
            scheduleRestartScanRunnable()
        }
    }

    private val restartScanRunnable = Runnable {
        startBleScanner()
    }

    private fun cancelRestartScanRunnable() {
        handler.removeCallbacks(restartScanRunnable)
    }

    private fun logLocationPermissionState() {
        val permissionsStatus = PermissionUtil.checkLocationPermissions(this)
        if (!permissionsStatus) {
            logger.i("No location permissions")
        }
    }

    private fun scheduleRestartScanRunnable() {
        // Cancelling first keeps at most one pending restart in the handler queue, so repeated
        // errors do not stack scans.
        cancelRestartScanRunnable()
        handler.postDelayed(restartScanRunnable, DELAY_BETWEEN_SCANS)
    }

    // Scans and waits until a BLE device is in range
    private fun startBleScanner() {
        logLocationPermissionState()
        // The old scanner is stopped before a new one is made, so two scanners never report to the
        // same listener.
        bleScanner?. let {
            logger.i("Calling .stop() on GarvelinBleScanner from GarvelinBleForegroundService")
            bleScanner?.stop()
            bleScanner = null
        }

        if (GarvelinBleDeviceStorage.pairedBackgroundDevices.isNotEmpty()) {
            logger.i("Restarting bleScanner from GarvelinBleForegroundService")
            bleScanner = GarvelinBleScanner(context, bluetoothAdapter, GarvelinBleDeviceStorage.pairedBackgroundDevices, scanListener)
            bleScanner?.startScan()
        } else {
            // When Fensalor has BLE devices the service keeps running with no scanner and no
            // restart queued, until another start command arrives.
            if (fensalorDeviceManager.hasBleDevices) {
                logger.i("Fensalor has BLE devices. Don't stop service.")
            } else {
                // Stopping the service leads to onDestroy, which releases the wake lock.
                stopSelf()
            }
        }
    }

    protected lateinit var notificationIntentClass: Class<*>
    protected var notificationIconId: Int = 0

    abstract fun onStartSync(bluetoothDevice: BluetoothDevice, garvelinDevice: GarvelinBleDevice, startForegroundService: Boolean)
    abstract fun onServiceForegroundStart()
    abstract fun onServiceForegroundStop()

    override fun onCreate() {
        super.onCreate()
        context = this
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager

        @Suppress("DEPRECATION")
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag").apply {
            acquire()
        }
    }

    override fun onDestroy() {
        @Suppress("TooGenericExceptionCaught")
        logger.i("onDestroy() of ABleForegroundService")
        // The queued restart is cancelled before the scanner stops, so it cannot create a new
        // scanner after destruction.
        cancelRestartScanRunnable()
        bleScanner?.stop() // Stops the current GarvelinBleScanner
        bleScanner = null // Disposes of the current GarvelinBleScanner

        wakeLock.release()
        super.onDestroy()
    }

    override fun onStartCommand(rawIntent: Intent?, flags: Int, startId: Int): Int {
        // Under tests the command returns at once, with no notification and no scan.
        if (MockUtil.isRunningTest()) {
            return START_NOT_STICKY
        }
        // The cast fails when this extra is missing, so every start intent must carry it.
        notificationIntentClass =
            rawIntent?.extras?.getSerializable("notificationIntentClass") as Class<*>
        // If the extras exist but have no icon key, getInt gives 0. The value is -1 only when the
        // intent or its extras are null.
        notificationIconId = rawIntent?.extras?.getInt("notificationIcon") ?: -1
        isForegroundService = rawIntent?.extras?.getBoolean(IS_FOREGROUND_SERVICE, false) ?: false

        logger.i("GarvelinBleForegroundService onStartCommand, instance : $this")

        if (isForegroundService) {
            @Suppress("DEPRECATION")
            logger.i("Starting service as a foreground service, wakelock ? ${wakeLock.isHeld}")
            // requireNotNull throws if GarvelinBleManager.backgroundNotification has not been set
            // before a foreground start.
            launchConnectedDeviceForegroundService(
                requireNotNull(GarvelinBleManager.backgroundNotification),
                NOTIFICATION_ID,
                { onServiceForegroundStart() },
                { logger.i("GarvelinBleForegroundService onStartCommand, instance : $this, failed to start") },
            )
        } else {
            @Suppress("DEPRECATION")
            logger.i("Starting service without notification, wakelock ? ${wakeLock.isHeld}")
            // A non-foreground command drops any foreground state left by an earlier command.
            ServiceCompat.stopForeground(this, NOTIFICATION_ID)
            onServiceForegroundStop()
        }

        logLocationPermissionState()

        // A scanner that still exists is left running. After onError the old scanner stays set, so
        // a command during the delay starts nothing new and the queued restart runs as planned.
        if (bleScanner == null) {
            startBleScanner()
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    companion object {
        const val IS_FOREGROUND_SERVICE = "foregroundService"

        private const val NOTIFICATION_ID = 1

        /**
         * 1000 * 10 gives 10,000 ms, so each restart comes ten seconds after a scan's error or
         * end.
         */
        const val DELAY_BETWEEN_SCANS: Long = 1000 * 10     // Milliseconds * seconds
    }
}
