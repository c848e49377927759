/*
 * Holds the sync device type chosen for the get-started screen and answers the screen's questions
 * about it. setUp must run first. It stores the launching intent and reads the device type, and
 * every other member reads one or both of them. The device type drives the cloud icon lookup, both
 * tutorial bundles and the transport and tutorial checks. Preferences are written on setup and on
 * back press.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import flow.FlowCoordinator
import app.preferences.AppPreferences

class GetStartedActivityViewModel(val context: Context) : ViewModel() {
    lateinit var syncDeviceType: SyncDeviceType
        private set
    private lateinit var intent: Intent

    /**
     * The intent is assigned before the check, so onBackPressed still works when the extra is
     * absent. In that case syncDeviceType stays unset, reading it throws, and the last selected
     * devices are left untouched.
     */
    fun setUp(intent: Intent) {
        this.intent = intent
        (intent.getSerializableExtra("sync_device_type") as? SyncDeviceType)?.let { syncDeviceType = it }
            ?: run {
                // No device type was passed in: report it and stop here
                FlowCoordinator.report()
                return
            }

        AppPreferences.setLastlySelectedDevices(context, emptyList())
    }

    fun onBackPressed() {
        val reactSignUp = intent.getBooleanExtra("reactSignUp", false)
        // A missing reactSignUp extra defaults to false, so the screen is then recorded as shown.
        AppPreferences.setGetStartedScreenShown(context, !reactSignUp)
    }

    fun getCloudIconUrl(): String? {
        return DeviceListManager.getCloudConnection(context, syncDeviceType)?.iconUrl
    }

    fun getCloudTutorialBundle(): Bundle {
        return Bundle().apply {
            putString("cloudType", syncDeviceType.uniqueName)
        }
    }

    val shouldDisplayCloudTutorial: Boolean
        get() {
            val user = AppPreferences.getGKUser(context)
            return (syncDeviceType == SyncDeviceType.DEXCOM_ACCOUNT && user.dexcomConnected == null) ||
                    user.dexcomConnected == false ||
                    syncDeviceType == SyncDeviceType.SENSEONICS_EVERSENSE_ACCOUNT ||
                    syncDeviceType == SyncDeviceType.OMNIPOD_DASH_CLOUD ||
                    syncDeviceType == SyncDeviceType.INSULET_OMNIPOD_5_CLOUD ||
                    syncDeviceType.isV3CloudConnection()
        }

    fun getSyncTutorialbundle(): Bundle {
        return Bundle().apply {
            putSerializable("sync_device_type", syncDeviceType)
        }
    }

    fun isCloudDeviceSelected(): Boolean = syncDeviceType.transportType == TransportType.CLOUD

    fun isUploaderDeviceSelected(): Boolean = syncDeviceType.transportType == TransportType.UPLOADER

    fun isV3CloudConnection(): Boolean = syncDeviceType.isV3CloudConnection()
}
