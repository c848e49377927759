/*
 * Wraps Android system broadcasts as Kotlin flows and answers one-off questions about Bluetooth,
 * location, permissions, installed packages and USB permission results. broadcastReceiverFlow is
 * the shared core: it registers a receiver, maps each Intent through a caller-supplied parser,
 * pushes the result into a callbackFlow and unregisters when collection ends. The location and
 * Bluetooth state flows are built on it, and bluetoothAvailable merges them so that disabled
 * location services override the Bluetooth state. Permission checks choose which permissions to
 * test by SDK level.
 */
package com.fensalor.extensions

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.fensalor.FensalorLogger
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn

private fun Context.isLocationEnabled(): Boolean {
    return LocationManagerCompat.isLocationEnabled(applicationContext.locationManager())
}

/**
 * Above R, location is treated as always on, so the flow emits true once and completes. On R and
 * below it follows PROVIDERS_CHANGED broadcasts.
 */
private fun Context.locationEnabledFlow(): Flow<Boolean> =
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
        flowOf(value = true)
    } else {
        // onStart emits the current state before any broadcast arrives, and distinctUntilChanged
        // drops broadcasts that repeat the last value.
        broadcastReceiverFlow(intentFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)) { intent ->
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                intent.getBooleanExtra(LocationManager.EXTRA_PROVIDER_ENABLED, false)
            } else {
                isLocationEnabled()
            }
        }
            .onStart { emit(value = isLocationEnabled()) }
            .distinctUntilChanged()
    }

/**
 * Throws IllegalArgumentException with this message when the service is unavailable.
 */
private fun Context.locationManager(): LocationManager =
    requireNotNull(value = ContextCompat.getSystemService(this, LocationManager::class.java)) {
        "LocationManager system service unavailable"
    }

fun Context.bluetoothEnableFeature(): BluetoothFeature =
    if (isBluetoothEnabled()) {
        BluetoothFeature(isEnabled = true, reason = BluetoothReason.NONE)
    } else {
        BluetoothFeature(isEnabled = false, reason = BluetoothReason.OFF)
    }

/**
 * shareIn lets concurrent collectors share one receiver, which is stopped when the last subscriber
 * leaves. Because onStart comes after shareIn, each new collector first gets a fresh reading of
 * the current state.
 */
@OptIn(DelicateCoroutinesApi::class)
fun Context.bluetoothFeatureFlow(): Flow<BluetoothFeature> =
    broadcastReceiverFlow(intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)) { intent ->
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        // A missing EXTRA_STATE arrives here as BluetoothAdapter.ERROR.
        BluetoothFeature.fromBluetoothAdapterState(state)
    }
        .shareIn(scope = GlobalScope, started = SharingStarted.WhileSubscribed(replayExpirationMillis = 0))
        .onStart {
            emit(bluetoothEnableFeature())
        }

/**
 * combine emits only after both flows have emitted, and both emit at start. If location is off,
 * any Bluetooth state becomes disabled with LOCATION_SERVICES_DISABLED. For example, Bluetooth on
 * and location off gives isEnabled = false.
 */
fun Context.bluetoothAvailable(): Flow<BluetoothFeature> =
    combine(
        flow = locationEnabledFlow(),
        flow2 = bluetoothFeatureFlow(),
    ) { locationEnabled, bluetoothFeature ->
        if (locationEnabled) {
            bluetoothFeature
        } else {
            BluetoothFeature(isEnabled = false, reason = BluetoothReason.LOCATION_SERVICES_DISABLED)
        }
    }

/**
 * Registered as exported, unlike the default flag in broadcastReceiverFlow. Missing bond states
 * are reported as BluetoothDevice.ERROR.
 */
fun Context.bondStateChanges(): Flow<DeviceBondState> =
    broadcastReceiverFlow(IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED) { intent ->
        val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
        val prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
        // A broadcast without a device throws IllegalArgumentException inside onReceive.
        val device = requireNotNull(intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))

        DeviceBondState(
            previousState = prevBondState,
            newState = bondState,
            device = device,
        )
    }

fun <T> Context.broadcastReceiverFlow(
    intentFilter: IntentFilter,
    flags: Int = ContextCompat.RECEIVER_NOT_EXPORTED,
    parseAction: (intent: Intent) -> T,
): Flow<T> {
    return callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Null intents are ignored without emitting anything.
                intent?.let {
                    FensalorLogger.d("broadcastReceiverFlow onReceive: $intent")
                    val parsedIntent = parseAction(it)
                    // trySendBlocking may block the receiver's thread while the channel buffer is
                    // full. A failure, such as sending to a closed channel, is only logged.
                    trySendBlocking(parsedIntent).onFailure {
                        FensalorLogger.e("Failed send data to broacastReceiverFlow: $intent")
                    }
                }
            }
        }

        // Registration failures are logged instead of propagated
        try {
            // We use ContextCompat.registerReceiver here as it handles all the internal check and register for API specific behaviour
            ContextCompat.registerReceiver(applicationContext, receiver, intentFilter, flags)
        } catch (e: Throwable) {
            FensalorLogger.e(throwable = e, message = "Failed register receiver with $intentFilter")
        }

        // Suspends the producer until the collector cancels, then unregisters the receiver so it
        // does not outlive collection.
        awaitClose {
            applicationContext.unregisterReceiver(receiver)
        }
    }
}

fun Context.checkPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Every permission in the SDK-specific set must be granted, and the check stops at the first one
 * that is denied. S and later need SCAN and CONNECT, while earlier versions need BLUETOOTH and
 * BLUETOOTH_ADMIN.
 */
fun Context.checkBluetoothPermission(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        for (permission in permissionsForS) {
            if (!checkPermission(permission)) {
                return false
            }
        }
        return true
    } else {
        for (permission in permissionsForPreS) {
            if (!checkPermission(permission)) {
                return false
            }
        }
        return true
    }
}

private val permissionsForS = arrayOf(
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT,
)

private val permissionsForPreS = arrayOf(
    Manifest.permission.BLUETOOTH,
    Manifest.permission.BLUETOOTH_ADMIN,
)

/**
 * Before S there is no runtime CONNECT permission, so the result is true.
 */
fun Context.checkBluetoothConnectPermission(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return checkPermission(Manifest.permission.BLUETOOTH_CONNECT)
    }
    return true
}

/**
 * The permission check runs only when Bluetooth is enabled.
 */
fun Context.checkBluetoothEnabledAndPermission(): Boolean =
    isBluetoothEnabled() && checkBluetoothPermission()

/**
 * From TIRAMISU the PackageInfoFlags overload is used, and older versions use the int overload.
 * PackageManager throws NameNotFoundException for an unknown package.
 */
fun Context.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("Deprecation")
        packageManager.getPackageInfo(packageName, flags)
    }
}

const val ACTION_USB_PERMISSION = "com.fensalor.USB_PERMISSION"
const val USB_REQUEST_CODE_EXTRA = "usb_request_code_extra"

fun Context.usbPermission(): Flow<UsbPermissionResult> =
    broadcastReceiverFlow(
        intentFilter = IntentFilter(ACTION_USB_PERMISSION),
        flags = ContextCompat.RECEIVER_NOT_EXPORTED
    ) { intent ->
        when (intent.action) {
            // Only non-negative request codes count. A missing extra defaults to -1 and yields
            // NoData, while an extra of 3 yields PermissionChange(3).
            ACTION_USB_PERMISSION -> intent.getIntExtra(USB_REQUEST_CODE_EXTRA, -1).takeIf { it >= 0 }
                ?.let { UsbPermissionResult.PermissionChange(it) } ?: UsbPermissionResult.NoData
            else -> UsbPermissionResult.NoData
        }
    }
