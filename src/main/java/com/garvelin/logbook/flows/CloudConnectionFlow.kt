package com.garvelin.logbook.flows

import android.content.Context
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.activity.sync.CloudAccountActivity
import com.garvelin.logbook.activity.sync.CloudConnectionCredentialsActivity
import com.garvelin.logbook.activity.sync.CloudConnectionErrorActivity
import com.garvelin.logbook.activity.sync.CloudConnectionSuccessActivity
import com.garvelin.logbook.activity.sync.CloudConnectionWelcomeActivity
import com.garvelin.syncdevicetypes.SyncDeviceType
import flow.flow

private const val ORIGIN = "cloudConnectionWelcome"

fun Context.cloudConnectionFlow(syncDeviceType: SyncDeviceType) = flow {
    setOrigin(ORIGIN, CloudConnectionFlowEntryRelay(ORIGIN, syncDeviceType))
    followedBy(marks(ORIGIN, post(CloudConnectionWelcomeActivity::class.java) {
        putString("cloudType", syncDeviceType.uniqueName)
    })) { _, a ->
        flowBundle.putString("cloudType", syncDeviceType.uniqueName)
        // A redirect URL sends the user to the web account step; without one they enter
        // credentials instead, or see the connection error when the connection takes none.
        val cloudRedirectUrl = a.getCloudRedirectUrl()
        if (cloudRedirectUrl != null) {
            // Stored in flowBundle so the error step can send a retry back down the same
            // connection path.
            flowBundle.putString("cloudConnectionUrl", cloudRedirectUrl)
            "cloudAccount"
        } else if (DeviceListManager.getCloudConnection(this@cloudConnectionFlow, syncDeviceType)?.inputFields == null) {
            // A connection without credentials has no URL only when its request failed.
            "cloudConnectionError"
        } else {
            "cloudConnectionCredentials"
        }
    }
    followedBy(marks("cloudAccount", post(CloudAccountActivity::class.java))) { _, a ->
        if (a.isConnectionSuccess) "cloudConnectionSuccess" else "cloudConnectionError"
    }
    followedBy(marks("cloudConnectionCredentials", post(CloudConnectionCredentialsActivity::class.java))) { _, a ->
        if (a.isConnectionSuccess()) "cloudConnectionSuccess" else "cloudConnectionError"
    }
    followedBy(marks("cloudConnectionSuccess", post(CloudConnectionSuccessActivity::class.java) {
        putString("cloudType", syncDeviceType.uniqueName)
        ignoreCondition()
    })) { f, _ ->
        f.terminate()
        null
    }
    followedBy(marks("cloudConnectionError", post(CloudConnectionErrorActivity::class.java) {
        ignoreCondition()
    })) { _, _ ->
        // Back goes to the step that failed; for a failed URL request that is the welcome, which asks again.
        if (flowBundle.getString("cloudConnectionUrl") != null) "cloudAccount"
        else if (DeviceListManager.getCloudConnection(this@cloudConnectionFlow, syncDeviceType)?.inputFields == null) ORIGIN
        else "cloudConnectionCredentials"
    }
}
