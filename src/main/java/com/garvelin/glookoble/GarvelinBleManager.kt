/*
 * Coordinates Bluetooth pairing, locally stored devices and a foreground scan service. Pairing
 * runs through pairADevice, which checks the adapter and location permission, stops any active
 * scanner and then starts a classic or Lilly Tempo scanner that is given the device storage and
 * listener. Process lifecycle callbacks track whether the app is in the foreground.
 * refreshBackgroundServiceState combines that flag, the two scan switches and whether local
 * storage or the Fensalor manager has devices, then starts or stops the service. The switches live
 * in the companion, so they are shared by all instances and the last constructor or setter to run
 * wins.
 */
package com.garvelin.glookoble

import android.app.ActivityManager
import android.app.Notification
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.garvelin.glookoble.listeners.GarvelinBleScanListener
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.scanners.GarvelinBluetoothPairingScanner
import com.garvelin.glookoble.scanners.GarvelinLillyTempoScanner
import com.garvelin.glookoble.service.GarvelinBleForegroundService
import com.garvelin.glookoble.storage.GarvelinBleDeviceStorage
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.glookoble.util.BluetoothDeviceInterface
import com.garvelin.glookoble.util.BluetoothUtil
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.PermissionUtil

import java.util.NoSuchElementException

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * When clazz is null, refreshBackgroundServiceState never starts or stops a service, so scanning
 * is limited to pairing and manual sync.
 */
class GarvelinBleManager<T : GarvelinBleForegroundService> constructor(
    private val appContext: Context,
    private val clazz: Class<T>?,
    notification: Notification?,
    private val notificationIntentClass: Class<*>,
    private val notificationIconId: Int,
    backgroundScanOutsideApp: Boolean,
    backgroundScanInApp: Boolean,
    val bluetoothAdapter: BluetoothAdapterInterface,
) : KoinComponent {
    private val logger = Logging.getLogger(GarvelinBleManager::class.simpleName)
    /**
     * addObserver brings a new observer up to the current lifecycle state. If the process is
     * already started, ON_START fires right away and sets this to true.
     */
    private var appInForeground = false
    private val deviceStorage: GarvelinBleDeviceStorage
    /**
     * Set only by startClassicBluetoothScan and cleared by cancelPairing, so it is non-null only
     * while a classic pairing scan is in progress.
     */
    var bluetoothPairingScanner: GarvelinBluetoothPairingScanner? = null
        private set
    private var lillyBluetoothTempoScanner: GarvelinLillyTempoScanner? = null

    /**
     * Resolved lazily by Koin on first access. This happens when hasBackgroundDevices finds no
     * stored background devices, so a DeviceManagerProtocol binding must exist before then.
     */
    private val fensalorDeviceManager by inject<DeviceManagerProtocol>()

    init {
        // These writes go to static fields, so constructing a second manager overwrites the
        // settings of the first.
        backgroundNotification = notification
        Companion.backgroundScanOutsideApp = backgroundScanOutsideApp
        Companion.backgroundScanInApp = backgroundScanInApp

        deviceStorage = GarvelinBleDeviceStorage(appContext)

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onMoveToBackground() {
                logger.i("OnMoveToBackground")
                appInForeground = false
                refreshBackgroundServiceState()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onMoveToForeground() {
                logger.i("OnMoveToForeground")
                appInForeground = true
                refreshBackgroundServiceState()
            }
        })
        // Applies the constructor's settings immediately, even if no lifecycle event has arrived
        // yet.
        refreshBackgroundServiceState()
    }

    /**
     * True if either this storage or the Fensalor device manager has devices.
     */
    private val hasBackgroundDevices: Boolean
        get() = !GarvelinBleDeviceStorage.pairedBackgroundDevices.isEmpty() || fensalorDeviceManager.hasBleDevices

    /**
     * Returns true on the first running service whose component class name equals
     * serviceClass.name; Int.MAX_VALUE asks for the whole list.
     */
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun pairADevice(
        device: GarvelinBleDevice,
        listener: GarvelinPairingScanListener,
        startScan: (device: GarvelinBleDevice, listener: GarvelinPairingScanListener) -> Unit,
    ) {
        // cancelPairing runs first, so at most one scanner of each kind is held and any earlier
        // scan is stopped before the new one starts.
        if (bluetoothAdapter.isEnabled && PermissionUtil.checkLocationPermissions(appContext)) {
            cancelPairing()
            startScan(device, listener)
        } else {
            // The listener gets no callback in this branch; only a log line is written.
            logger.e("Error while trying to pair ... bluetooth enabled ? " + bluetoothAdapter.isEnabled + ", Location permissions granted ? " + PermissionUtil.checkLocationPermissions(appContext))
        }
    }

    /**
     * Counts only locally stored devices, not Fensalor ones, unlike hasBackgroundDevices.
     */
    fun areAnyBackgroundDevicesPaired(): Boolean {
        return deviceStorage.getPairedBackgroundDevices().isNotEmpty()
    }

    fun cancelPairing() {
        bluetoothPairingScanner?.stop()

        bluetoothPairingScanner = null
        lillyBluetoothTempoScanner?.stop()
        lillyBluetoothTempoScanner = null
    }

    val listOfPairedDevice: List<GarvelinBleDevice>
        get() = deviceStorage.getPairedDeviceList()

    /**
     * Returns null for an empty address, a disabled adapter or missing location permission.
     */
    fun getRemoteDevice(address: String): BluetoothDeviceInterface? {
        if (address.isNotEmpty() && bluetoothAdapter.isEnabled && PermissionUtil.checkLocationPermissions(appContext)) {
            return bluetoothAdapter.getRemoteDevice(address)
        } else {
            return null
        }
    }

    fun importDevices(deviceList: List<GarvelinBleDevice>) {
        for (device: GarvelinBleDevice in deviceList) {
            deviceStorage.addGarvelinBleDevice(device)
        }
        // Refreshes once after the whole batch is stored, not once per device.
        refreshBackgroundServiceState()
    }

    fun manualSync(device: GarvelinBleDevice, listener: GarvelinBleScanListener) {
        logger.i("Starting manual sync for " + device.names)
        try {
            val deviceSync = deviceStorage.getPairedDevice(device)
            if (bluetoothAdapter.isEnabled && PermissionUtil.checkLocationPermissions(appContext)) {
                logger.i("Returning remote device : " + deviceSync.names + " , " + deviceSync.address + ")")
                val remoteDevice = bluetoothAdapter.getRemoteDevice(deviceSync.address)
                listener.onDeviceFound(remoteDevice!!.bluetoothDevice!!)
            } else {
                logger.i("Bluetooth off or no permission, has permission ? " + PermissionUtil.checkLocationPermissions(appContext))
                listener.onError(Exception("Bluetooth off or no permission"))
            }
        } catch (e: NoSuchElementException) {
            // A lookup that finds no stored device reaches the listener here as onError, as does
            // the Bluetooth-off case above.
            listener.onError(e)
        }
    }

    fun pairABleDevice(device: GarvelinBleDevice, listener: GarvelinPairingScanListener) {
        // The method reference picks the scanner; pairADevice performs the checks and cancellation
        // for both kinds.
        pairADevice(device, listener, this::startClassicBluetoothScan)
    }

    fun pairALillyTempoDevice(device: GarvelinBleDevice, listener: GarvelinPairingScanListener) {
        pairADevice(device, listener, this::startLillyBleScan)
    }

    fun refreshBackgroundServiceState() {
        logger.i("Refreshing background service state")
        if (clazz != null && hasBackgroundDevices) {
            logger.i("Found paired background devices")
            // Stops only a running service, and only when scanning is off for the current
            // foreground or background state.
            if (isServiceRunning(appContext, clazz) && (!appInForeground && !backgroundScanOutsideApp || appInForeground && !backgroundScanInApp)) {
                logger.i("Sync disabled for current app state, stopping service")
                stopService()
            } else if (appInForeground && backgroundScanInApp || !appInForeground && backgroundScanOutsideApp) {
                logger.i("Starting scan service because it's not running")
                startService()
            }
        } else if (clazz != null && !hasBackgroundDevices) {
            logger.i("Stopping background scan service. Paired devices ? " + hasBackgroundDevices + ", isBleOn ? " + bluetoothAdapter.isEnabled)
            stopService()
        }
    }

    fun removeAllDevicesAndUnpair() {
        val devices = deviceStorage.getPairedDeviceList()
        for (device in devices) {
            // Each removal calls refreshBackgroundServiceState, so with three devices the service
            // state is refreshed three times.
            removeDeviceAndUnpair(device.address)
        }
    }

    fun removeDeviceAndUnpair(address: String) {
        logger.i("Attempting to remove : $address")
        deviceStorage.removeBleDevice(address)
        val btAdapter = bluetoothAdapter.btAdapter
        // Stays null when the adapter exposes no btAdapter; the stored entry is removed
        // regardless.
        val removeBond = btAdapter?.let { BluetoothUtil.removeBond(it, address) }
        logger.i("Remove bond success ? $removeBond")
        refreshBackgroundServiceState()
    }

    fun setBackgroundSyncingOutsideAppEnabled(backgroundScanOutsideApp: Boolean) {
        // Updates the shared static switch, then re-evaluates the service for the current
        // foreground state.
        Companion.backgroundScanOutsideApp = backgroundScanOutsideApp
        refreshBackgroundServiceState()
    }

    private fun startService() {
        // Returns early under tests so no real service is launched.
        if (MockUtil.isRunningTest()) {
            return
        }
        // Rechecked here because startService is private but could be reached outside
        // refreshBackgroundServiceState's guards.
        if (hasBackgroundDevices && clazz != null) {
            val i = Intent(appContext, clazz)
            i.putExtra("foregroundService", true)
            i.putExtra("notificationIntentClass", notificationIntentClass)
            i.putExtra("notificationIcon", notificationIconId)
            try {
                ContextCompat.startForegroundService(appContext, i)
            } catch (e: RuntimeException) {
                logger.e("ForegroundServiceNotAllowedException")
            }
        }
    }

    /**
     * Returns whether a running service was stopped; refreshBackgroundServiceState ignores the
     * value.
     */
    private fun stopService(): Boolean {
        val serviceIntent = Intent(appContext, clazz)
        return appContext.stopService(serviceIntent)
    }

    fun startClassicBluetoothScan(device: GarvelinBleDevice, listener: GarvelinPairingScanListener) {
        // apply starts discovery before the field is assigned. The field then keeps the scanner so
        // cancelPairing can stop it. Called directly, this skips pairADevice's adapter and
        // permission checks.
        bluetoothPairingScanner = GarvelinBluetoothPairingScanner(appContext, bluetoothAdapter, device, deviceStorage, listener).apply {
            startDiscovery()
        }
    }

    internal fun startLillyBleScan(device: GarvelinBleDevice, listener: GarvelinPairingScanListener) {
        lillyBluetoothTempoScanner = GarvelinLillyTempoScanner(appContext, device, deviceStorage, listener).apply {
            startDiscovery()
        }
    }

    val isAppInForeground: Boolean
        get() = appInForeground

    companion object {
        private val TAG = GarvelinBleManager::class.simpleName
        /**
         * Both switches default to true until a constructor or
         * setBackgroundSyncingOutsideAppEnabled changes them.
         */
        private var backgroundScanOutsideApp = true
        private var backgroundScanInApp = true
        /**
         * Filled from the constructor argument and publicly writable; the manager itself never
         * reads it.
         */
        var backgroundNotification: Notification? = null
    }
}
