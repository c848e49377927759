/*
 * Loads the cloud connection named by the launching intent and, for some connections, fetches a
 * redirect URL in the background. setUp must run before title, iconUrl or text are read, because
 * they read the lateinit cloudConnection. progressViewVisibility is true while the URL request is
 * outstanding.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.data.models.device.CloudConnection
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CloudConnectionWelcomeActivityViewModel(val context: Context) :
    ViewModel(),
    KoinComponent {

    private val cloudConnectionsApi: CloudConnectionsApi by inject()
    lateinit var syncDeviceType: SyncDeviceType
    lateinit var cloudConnection: CloudConnection
    val progressViewVisibility = MutableLiveData<Boolean>()
    lateinit var cloudType: String
    var url: String? = null
    val title: String
        get() = cloudConnection.name

    val iconUrl: String
        get() = cloudConnection.iconUrl

    val text: String
        get() = cloudConnection.text

    fun setUp(intent: Intent) {
        // A missing extra becomes the string "null" through Kotlin's toString on a nullable value,
        // and that string is still passed to the lookup.
        cloudType = intent.getStringExtra("cloudType").toString()
        syncDeviceType = DeviceListManager.getByName(context, cloudType)
        // Throws NullPointerException when no connection exists for the type, so setUp fails here
        // rather than leaving cloudConnection unset.
        cloudConnection = DeviceListManager.getCloudConnection(context, syncDeviceType)!!

        // Only V3 connections without input fields need a redirect URL fetched. A failed request
        // or a null response ends the wait too and leaves url null, which the flow shows as the
        // connection error.
        if (syncDeviceType.isV3CloudConnection() && cloudConnection.inputFields == null) {
            progressViewVisibility.postValue(true)
            // The callback ignores its Throwable argument, so an error and a null response are
            // handled the same way.
            cloudConnectionsApi.getConnectionUrl(
                syncDeviceType.toString(),
                "gkdl://cloud_connect_response"
            ) { response: CloudConnection.ConnectionResponse?, _: Throwable? ->
                url = response?.redirectUrl
                progressViewVisibility.postValue(false)
            }
        }
    }
}
