/*
 * Supplies the texts for the screen shown when a cloud connection fails. setUp resolves the
 * connection from the "cloudType" extra, and it must run before text or iconUrl are read, since
 * both read the lateinit cloudConnection.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel

import com.garvelin.data.models.device.CloudConnection
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType

class CloudConnectionErrorActivityViewModel(
    private val context: Context,
) : ViewModel() {
    lateinit var cloudType: String
    lateinit var syncDeviceType: SyncDeviceType
    lateinit var cloudConnection: CloudConnection

    fun setUp(intent: Intent) {
        cloudType = intent.getStringExtra("cloudType").toString()
        syncDeviceType = DeviceListManager.getByName(context, cloudType)
        // The !! throws if no connection matches the type.
        cloudConnection = DeviceListManager.getCloudConnection(context, syncDeviceType)!!
    }

    val title: String
        get() = context.getString(R.string.cloud_error_title)

    val text: String
        get() =
            context.getString(
                R.string.cloud_error_message,
                cloudConnection.name,
            )

    val iconUrl: String
        get() = cloudConnection.iconUrl
}
