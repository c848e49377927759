package com.garvelin.util

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
import android.os.Build
import android.util.Log
import androidx.core.app.ServiceCompat

// Starts the service in the foreground, typed as a connected-device service on Android versions
// that support foreground service types.
fun Service.launchConnectedDeviceForegroundService(
    notification: Notification,
    notificationId: Int,
    onStart: () -> Unit = {},
    onInvalidStateToStart: () -> Unit = {}
) {
    // Type 0 is passed below API 29, where the connected-device foreground service type does not
    // exist.
    launchForegroundService(
        notification,
        notificationId,
        if (Build.VERSION.SDK_INT >= 29) FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
        onStart,
        onInvalidStateToStart
    )
}

/**
 * onStart runs only after startForeground returns. onInvalidStateToStart runs only when Android 12
 * or later refuses the start. Any other exception is caught without either callback running.
 */
fun Service.launchForegroundService(
    notification: Notification,
    notificationId: Int,
    foregroundServiceType: Int,
    onStart: () -> Unit,
    onInvalidStateToStart: () -> Unit,
) {
    try {
        ServiceCompat.startForeground(this, notificationId, notification, foregroundServiceType)
        onStart()
    } catch (e: Exception) {
        Log.e("ForegroundService", "startForeground failed", e)
        // From Android 12 on, the system may refuse to start a foreground service while the app is in the background.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (e is ForegroundServiceStartNotAllowedException) {
                onInvalidStateToStart()
            }
        }
    }
}
