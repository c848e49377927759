/*
 * Runs the web-based sign-in screen for linking a cloud glucose or insulin account. setUp must run
 * first: it reads the launching intent, resolves the device type and builds the start url.
 * handleUrl then checks each address the web view is about to load and decides whether to sync,
 * finish, open another screen or rewrite the address. Results reach the screen only through the
 * LiveData fields. V3 connections finish through a deep link and proceedFlow; the other types
 * finish by launching an activity through activitiesToLaunch.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.models.CloudIntegration
import com.garvelin.library.servertasks.CloudIntegrationsTaskConnect
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.library.utilities.getBaseApiUrl
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.networking.ApiListener
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.GKConfig
import com.garvelin.util.Logging
import com.garvelin.util.NetworkUtil
import java.util.Locale

/**
 * Implements OnNetworkStateChange so that the receiver built in setUp can call networkStateChanged
 * on this instance.
 */
class CloudAccountActivityViewModel(val context: Context) : ViewModel(),
    NetworkStateChangedReceiver.OnNetworkStateChange {

    /**
     * Assigned only in setUp, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var networkStateChangedReceiver: NetworkStateChangedReceiver
    /**
     * Nothing here assigns it beyond the empty start value; canGoBack tests it.
     */
    var currentUrl = ""
    private val logger = Logging.getLoggerForThisClass()
    /**
     * Holds null until refreshConnectionStatus or networkStateChanged first stores a value.
     */
    val connected: MutableLiveData<Boolean> = MutableLiveData()
    val activitiesToLaunch: MutableLiveData<Intent> = MutableLiveData()
    val redirectUrl: MutableLiveData<String> = MutableLiveData()
    val webViewVisibility: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set to true when a V3 flow ends, on success or failure; isConnectionSuccess tells the two
     * apart.
     */
    val proceedFlow: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * True only when the "source" extra equals "goal". It picks the goal completion source and the
     * activity to open at the end.
     */
    private var fromGoal: Boolean = false

    private lateinit var intent: Intent
    private var goalStartTimestamp: String? = null
    /**
     * A null goalType is passed on as "not existing" (false) when the goal is marked complete.
     */
    private var goalType: GKGoal.GoalType? = null
    /**
     * The start page. It is also read in handleUrl, where only an iGlucose connect url lets a
     * "dashboard" address send the user home.
     */
    var url: String? = null
    var cloudType: String? = null
    /**
     * Stays NO_METER until setUp resolves the real type, so handleUrl called before setUp takes
     * the non-V3 branch.
     */
    var syncDeviceType: SyncDeviceType = SyncDeviceType.NO_METER
    var isConnectionSuccess = false

    /**
     * Keeps the full tag only for "es-US" and "fr-CA". Any other setting falls back to the default
     * Locale's bare language code, so a default of en_US gives "en".
     */
    private fun getLocaleForUrl(): String {
        val localeString = LocaleUtility.localeString
        return if (localeString == "es-US" || localeString == "fr-CA") {
            LocaleUtility.localeString
        } else {
            Locale.getDefault().language
        }
    }

    fun handleUrl(webUrl: String) {
        logger.d("Handling url before loading: $webUrl")
        if (syncDeviceType.isV3CloudConnection()) {
            // Exact equality: the deep link, the query key and the type's toString joined
            // together. An extra parameter on the address makes this fail and falls through to the
            // error check.
            if (webUrl == DEFAULT_V3_REDIRECT_DEEP_LINK + V3_SUCCESS_QUERY + syncDeviceType.toString()) {
                webViewVisibility.value = false
                isConnectionSuccess = true
                // onStart and onUpdate are ignored; only completion or an error moves the flow on.
                ServerSyncUtility.syncPostCloudConnection(context, object : ServerSyncSession.ServerSyncProgressListener {
                    override fun onStart(objectClass: Class<*>) = Unit
                    override fun onUpdate(recordsSynced: Int, totalRecords: Int) = Unit
                    override fun onError(error: Throwable) = proceedFlow.postValue(true)
                    override fun onComplete() {
                        // A failed sync proceeds at once; a completed one after cloud connections
                        // have been downloaded.
                        DeviceListManager.downloadCloudConnections(context) { _, _ ->
                            proceedFlow.value = true
                        }
                    }
                })
            } else if (webUrl.contains(V3_ERROR_QUERY)) {
                webViewVisibility.value = false
                isConnectionSuccess = false
                proceedFlow.value = true
            }
        } else {
            // A sync error is swallowed, so the goal is marked complete only after a successful
            // user sync. This check is not exclusive with the one below, so one address can
            // trigger both.
            if (webUrl.contains("/connection_status") || webUrl.contains("consent_prompt")) {
                logger.d("Exiting activity")
                ServerSyncUtility.syncUser(context, object : ServerSyncSession.ServerSyncProgressListener {
                    override fun onStart(objectClass: Class<*>) {
                    }

                    override fun onUpdate(
                        recordsSynced: Int,
                        totalRecords: Int
                    ) {
                    }

                    override fun onError(error: Throwable) {
                    }

                    override fun onComplete() {
                        GoalsUtil.markSyncDeviceGoalAsComplete(
                            context,
                            syncDeviceType,
                            if (fromGoal) GKGoal.GoalCompletionSource.GOAL else GKGoal.GoalCompletionSource.AUTO_COMPLETE,
                            goalStartTimestamp,
                            goalType?.isExisting ?: false
                        )

                        // Only Eversense and Omnipod Dash cloud accounts get the cloud
                        // integrations call, and its result is discarded.
                        if (cloudType == SyncDeviceType.SENSEONICS_EVERSENSE_ACCOUNT.uniqueName || cloudType == SyncDeviceType.OMNIPOD_DASH_CLOUD.uniqueName) {
                            // Call sync cloud integrations
                            CloudIntegrationsTaskConnect(
                                context,
                                object : ApiListener<List<CloudIntegration>?>() {
                                    override fun onSuccess(list: List<CloudIntegration>?) = Unit

                                    override fun onError(throwable: Throwable?) {
                                        throwable!!.printStackTrace()
                                    }
                                    override fun onPreExecute() = Unit
                                }
                            )
                        }
                    }
                })
            }
            // removeIGlucoseFromStorageAndSync does nothing unless cloudType is iGlucose.
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one.
            if (webUrl.contains("/settings") || webUrl.contains(IGLUCOSE_DEVICES)) {
                removeIGlucoseFromStorageAndSync()
                AppPreferences.setGetStartedScreenShown(context, true)
                val targetClass =
                    if (fromGoal) MainActivity::class.java else SyncSplashActivity::class.java
                activitiesToLaunch.postValue(Intent(context, targetClass).apply {
                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                })
            } else if (this.url != null && this.url!!.contains(IGLUCOSE_ENDPOINT) && webUrl.contains(IGLUCOSE_HOME)) {
                removeIGlucoseFromStorageAndSync()
                activitiesToLaunch.postValue(Intent(context, MainActivity::class.java))
            } else if (!webUrl.startsWith(HTTPS) && webUrl.startsWith(HTTP)) {
                redirectUrl.value = HTTPS + webUrl.removePrefix(HTTP)
            }
        }
    }

    /**
     * The state argument is ignored and availability is queried again. On a mismatch it posts the
     * inverse of the stored value, so a stored true with no network posts false.
     */
    override fun networkStateChanged(state: NetworkStateChangedReceiver.NetworkState) {
        if (NetworkUtil.isNetworkAvailable(context) != connected.value) {
            connected.postValue(connected.value == false)
        }
    }

    fun refreshConnectionStatus() {
        // setValue must run on the main thread, unlike the postValue used in networkStateChanged.
        connected.value = NetworkUtil.isNetworkAvailable(context)
    }

    /**
     * Set only for non-V3 types; V3 types take their url straight from the intent.
     */
    private var currentEndpoint: String? = null
    fun setUp(intent: Intent) {
        this.intent = intent
        cloudType = intent.getStringExtra("cloudType")
        // The device type is resolved from the cloudType extra through
        // DeviceListManager.getByName.
        syncDeviceType = DeviceListManager.getByName(context, cloudType)
        fromGoal = intent.getStringExtra("source") == "goal"
        goalStartTimestamp = intent.getStringExtra("goalStartTimestamp")
        goalType = intent.getSerializableExtra("goalType") as? GKGoal.GoalType

        if (syncDeviceType.isV3CloudConnection()) {
            url = intent.getStringExtra("cloudConnectionUrl")
        } else {
            // iGlucose uses its connect path and Omnipod Dash adds a locale query. Dexcom gives
            // "/api/v2/partners/dexcom/authenticate"; every other type falls to the eversense
            // partner path.
            currentEndpoint = if (cloudType == SyncDeviceType.SMART_METER_IGLUCOSE.uniqueName) {
                IGLUCOSE_ENDPOINT
            } else if (cloudType == SyncDeviceType.OMNIPOD_DASH_CLOUD.uniqueName) {
                // This assignment is overwritten at once by the branch's result, for example
                // "/integrations/insulet/get_started?locale=en".
                currentEndpoint = DASHCLOUD
                "$DASHCLOUD?locale=${getLocaleForUrl()}"
            } else {
                val partnerName =
                    if (cloudType == SyncDeviceType.DEXCOM_ACCOUNT.uniqueName) DEXCOM else EVERSENSE
                String.format(CLOUD_ENDPOINT_FORMAT, partnerName)
            }
            url = GKConfig.getBaseApiUrl(context) + currentEndpoint
        }

        // Each setUp call builds a new receiver that replaces the previous one.
        networkStateChangedReceiver = NetworkStateChangedReceiver(this)
    }

    fun canGoBack(): Boolean {
        return currentUrl.matches(DEXCOM_SUPPORT_REGEX)
    }

    /**
     * Readings are synced first, then the integrations task runs. The iGlucose device is removed
     * from storage only when that task succeeds; an error at either step leaves it stored.
     */
    private fun removeIGlucoseFromStorageAndSync() {
        if (cloudType == SyncDeviceType.SMART_METER_IGLUCOSE.uniqueName) {
            ServerSyncUtility.syncReadings(context, object : ServerSyncSession.ServerSyncProgressListener {
                override fun onStart(objectClass: Class<*>) = Unit
                override fun onUpdate(recordsSynced: Int, totalRecords: Int) = Unit
                override fun onError(error: Throwable) = Unit
                override fun onComplete() {
                    CloudIntegrationsTaskConnect(
                        context,
                        object : ApiListener<List<CloudIntegration>?>() {
                            override fun onSuccess(list: List<CloudIntegration>?) {
                                SyncDeviceStorageManager.removeDevice(
                                    context,
                                    SyncDeviceType.SMART_METER_IGLUCOSE
                                )
                            }

                            override fun onError(throwable: Throwable?) = Unit

                            override fun onPreExecute() = Unit
                        }
                    )
                }
            })
        }
    }

    companion object {
        const val EVERSENSE = "eversense"
        const val DEXCOM = "dexcom"
        const val DASHCLOUD = "/integrations/insulet/get_started"
        /**
         * Used only for the http-to-https rewrite in handleUrl.
         */
        private const val HTTPS = "https"
        private const val HTTP = "http"
        const val IGLUCOSE_ENDPOINT = "/iglucose/connect/"
        const val IGLUCOSE_DEVICES = "/iglucose/manage_devices"
        const val IGLUCOSE_HOME = "dashboard"
        /**
         * Combined with V3_SUCCESS_QUERY and the device type's name to form the success address
         * handleUrl expects.
         */
        const val DEFAULT_V3_REDIRECT_DEEP_LINK = "gkdl://cloud_connect_response"
        const val V3_SUCCESS_QUERY = "?postLoginIntegration="
        const val V3_ERROR_QUERY = "postLoginErrorType"
        val DEXCOM_SUPPORT_REGEX =
            Regex("^https://www.dexcom.com.*PrivacyPolicy$")
        /**
         * The %s takes DEXCOM or EVERSENSE in setUp.
         */
        const val CLOUD_ENDPOINT_FORMAT = "/api/v2/partners/%s/authenticate"
    }
}
