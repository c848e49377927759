/*
 * Drives a WebView that shows the server's connect-apps page and reports which device type the
 * user synced or unsynced. loadUrl posts the page URL with a locale header for the activity to
 * load. The client watches page starts for sync or unsync URLs and records the type. When a page
 * finishes after that, it runs a user sync and posts an intent on completion. setUp must be called
 * before a page finishes without a detected type, because scrollOffset reads the lateinit type.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.utilities.getBaseApiUrl
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.GKConfig

class ConnectAppsActivityViewModel(val context: Context) : ViewModel() {

    private lateinit var type: SyncDeviceType
    val progressBarVisibility = MutableLiveData<Int>()
    val completion = MutableLiveData<Intent>()
    val webViewUrl = MutableLiveData<Pair<String, Map<String, String>>>()

    /**
     * Any response containing "fitbit" in any case maps to FITBIT, even with other text around it.
     * Other values must match a key exactly and case-sensitively, or an IllegalArgumentException
     * is thrown. For example, "strava" gives STRAVA, but "Strava" and "strava&x=1" both throw,
     * while "FitBit&x=1" gives FITBIT.
     */
    fun getTypeFromResponse(response: String): SyncDeviceType {
        val requestedTypeToFind = SyncDeviceType.FITBIT.toString().lowercase()
        val urlContainsTypeToFind = response.lowercase().contains(requestedTypeToFind)
        val responseToType = if (urlContainsTypeToFind) requestedTypeToFind else response

        return when (responseToType) {
            "withings" -> SyncDeviceType.WITHINGS
            "movesapp" -> SyncDeviceType.MOVES
            "jawbone_up" -> SyncDeviceType.JAWBONE
            "strava" -> SyncDeviceType.STRAVA
            "ihealth" -> SyncDeviceType.IHEALTH
            "healthgraph" -> SyncDeviceType.RUNKEEPER
            "fitbit" -> SyncDeviceType.FITBIT
            else -> throw IllegalArgumentException("Unable to find device type for: $response")
        }
    }

    /**
     * Offsets are in dp and are converted to pixels in onPageFinished. Types not listed, FITBIT
     * among them, leave the page at the top.
     */
    val scrollOffset: Int
        get() = when (type) {
            SyncDeviceType.IHEALTH -> 380
            SyncDeviceType.JAWBONE -> 760
            SyncDeviceType.MOVES -> 1140
            SyncDeviceType.WITHINGS -> 1520
            SyncDeviceType.RUNKEEPER -> 1900
            SyncDeviceType.STRAVA -> 2280
            else -> 0
        }

    val webViewClient = object : WebViewClient() {

        // Holds the last detected type and is never reset, so once it is set, every later finished
        // page starts another user sync.
        private var connectedType: SyncDeviceType? = null

        override fun onPageStarted(
            view: WebView,
            url: String,
            favicon: Bitmap?
        ) {
            progressBarVisibility.setValue(View.VISIBLE)
            // The source value is everything after "/sync?source=", so trailing query parameters
            // stay in it. A lookup failure throws straight out of onPageStarted.
            if (url.startsWith(GKConfig.getBaseApiUrl(context) + ENDPOINT_VALIDIC + ENDPOINT_SYNC)) {
                connectedType =
                    getTypeFromResponse(url.substring(url.indexOf(ENDPOINT_SYNC) + ENDPOINT_SYNC.length))
            } else if (url.startsWith(
                    GKConfig.getBaseApiUrl(context) + ENDPOINT_VALIDIC + ENDPOINT_UNSYNC
                )
            ) {
                connectedType =
                    getTypeFromResponse(url.substring(url.indexOf(ENDPOINT_UNSYNC) + ENDPOINT_UNSYNC.length))
            }
        }

        override fun onPageFinished(
            view: WebView,
            url: String
        ) {
            super.onPageFinished(view, url)
            progressBarVisibility.setValue(View.GONE)
            if (connectedType != null) {
                ServerSyncUtility.syncUser(
                    context,
                    object : ServerSyncSession.ServerSyncProgressListener {

                        override fun onStart(objectClass: Class<*>) {
                        }

                        override fun onUpdate(
                            total: Int,
                            finished: Int
                        ) {
                        }

                        // onComplete and onError post a result. It carries the detected type, not
                        // the one from setUp, under "sync_device_type".
                        override fun onComplete() {
                            val intent = Intent()
                            intent.putExtra(
                                "sync_device_type",
                                connectedType
                            )
                            // setValue must be called on the main thread. onError below uses
                            // postValue instead, which may be called from any thread and delivers
                            // later.
                            completion.setValue(intent)
                        }

                        override fun onError(error: Throwable) {
                            val intent = Intent()
                            intent.putExtra(
                                "sync_device_type",
                                connectedType
                            )
                            completion.postValue(intent)
                        }
                    }
                )
            } else {
                // For example, RUNKEEPER's 1900 dp at a display density of 2.0 becomes 3800 px
                // before the scroll.
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    scrollOffset.toFloat(),
                    context.resources.displayMetrics
                )
                view.scrollTo(0, px.toInt())
            }
        }
    }

    fun loadUrl() {
        val url = GKConfig.getBaseApiUrl(context) + ENDPOINT_VALIDIC
        val headers = HashMap<String, String>()
        // The current locale's language-country value goes in a custom header alongside the URL.
        // Posting the pair lets observers receive it on the main thread.
        headers["GarvelinOverrideLocale"] = LocaleUtility.localeLanguageCountry
        webViewUrl.postValue(url to headers)
    }

    fun setUp(intent: Intent) {
        // The cast throws if the extra is missing or is not a SyncDeviceType. The stored type is
        // read only by scrollOffset.
        val extra = intent.getSerializableExtra("sync_device_type") as SyncDeviceType
        type = extra
    }

    companion object {
        const val ENDPOINT_VALIDIC = "/validic"
        private const val ENDPOINT_UNSYNC = "/unsync?source="
        const val ENDPOINT_SYNC = "/sync?source="
    }
}
