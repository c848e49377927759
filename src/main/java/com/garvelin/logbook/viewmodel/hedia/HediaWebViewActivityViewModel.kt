/*
 * Backs a web view screen that connects a cloud account. setUp must run first: it reads the cloud
 * type and start URL from the launching intent, sets syncDeviceType and creates the lateinit
 * receiver. handleUrl classifies each loaded URL and signals the screen through the LiveData
 * fields. On success it fetches a follow-up URL and starts a sync that then downloads cloud
 * connections. Network changes reach connected through networkStateChanged and
 * refreshConnectionStatus.
 */
package com.garvelin.logbook.viewmodel.hedia

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import com.garvelin.util.NetworkUtil

class HediaWebViewActivityViewModel(val context: Context, val cloudConnectionsApi: CloudConnectionsApi) :
    ViewModel(), NetworkStateChangedReceiver.OnNetworkStateChange {

    private lateinit var intent: Intent
    lateinit var networkStateChangedReceiver: NetworkStateChangedReceiver

    var url: String? = null
    var currentUrl: String = ""
    var cloudType: String? = null
    var syncDeviceType: SyncDeviceType = SyncDeviceType.NO_METER
    var isConnectionSuccess = false

    val connected = MutableLiveData<Boolean>()
    val redirectUrl = MutableLiveData<String?>()
    val webViewVisibility = MutableLiveData<Boolean>()
    val proceedWithErrorFlow = MutableLiveData<Boolean>()
    var showDialog = MutableLiveData<Boolean>()
        private set

    companion object {
        /**
         * handleUrl looks for this anywhere in the URL, so any error type takes the error branch.
         */
        const val V3_ERROR_QUERY = "postLoginErrorType"
        const val DEFAULT_V3_REDIRECT_DEEP_LINK = "gkdl://cloud_connect_response"
        const val V3_SUCCESS_QUERY = "?postLoginIntegration="
    }

    private fun syncCloudData() {
        // Only completion is acted on, by downloading cloud connections; progress and errors are
        // ignored.
        ServerSyncUtility.syncPostCloudConnection(context, object : ServerSyncSession.ServerSyncProgressListener {
            override fun onStart(objectClass: Class<*>) {
            }

            override fun onUpdate(uploaded: Int, total: Int) {
            }

            override fun onComplete() {
                DeviceListManager.downloadCloudConnections(context) { _, _ -> }
            }

            override fun onError(error: Throwable) {
            }

        })
    }

    fun handleUrl(webUrl: String) {
        when {
            // Only an exact match counts: the deep link, the success query and the string form of
            // syncDeviceType joined with no separator. Any extra parameter makes the URL fall
            // through to the later branches.
            webUrl == "$DEFAULT_V3_REDIRECT_DEEP_LINK$V3_SUCCESS_QUERY$syncDeviceType" -> {
                webViewVisibility.postValue(false)
                isConnectionSuccess = true
                // A null result posts the error flow instead; the callback's second argument is
                // ignored.
                cloudConnectionsApi.getHediaUrl(DateUtil.getSystemTimeZoneText()) { hediaUrl, _ ->
                    hediaUrl?.let {
                        redirectUrl.postValue(it.url)
                        syncCloudData()
                    } ?: run {
                        proceedWithErrorFlow.postValue(true)
                    }
                }
            }

            webUrl.contains(V3_ERROR_QUERY) -> {
                webViewVisibility.postValue(false)
                isConnectionSuccess = false
                proceedWithErrorFlow.postValue(true)
            }

            // Only after a success does a page outside the deep link show the web view again.
            // Before any success, no branch applies and visibility is left unchanged.
            isConnectionSuccess && !webUrl.contains(DEFAULT_V3_REDIRECT_DEEP_LINK) -> {
                webViewVisibility.postValue(true)
            }
        }
    }

    override fun networkStateChanged(state: NetworkStateChangedReceiver.NetworkState) {
        // Updates the stored state only when the live check disagrees with it.
        if (NetworkUtil.isNetworkAvailable(context) != connected.value) {
            // Setting value directly rather than posting it requires the main thread.
            connected.value = NetworkUtil.isNetworkAvailable(context)
        }
    }

    fun onBackPressed() {
        showDialog.value = true
    }

    fun refreshConnectionStatus() {
        connected.postValue(NetworkUtil.isNetworkAvailable(context))
    }

    fun setUp(intent: Intent) {
        this.intent = intent
        cloudType = intent.getStringExtra("cloudType")
        // handleUrl appends this value to the success deep link, so it must be set before any URL
        // is handled.
        syncDeviceType = cloudType.let { DeviceListManager.getByName(context, it) }
        url = intent.getStringExtra("cloudConnectionUrl")
        // This only creates the receiver; it does not register it.
        networkStateChangedReceiver = NetworkStateChangedReceiver(this)
    }
}
