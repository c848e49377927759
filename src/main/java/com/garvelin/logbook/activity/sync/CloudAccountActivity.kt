/*
 * Hosts a web-based cloud account setup page in a WebView, with the view model holding the
 * connection state, the URLs and the next screen to open. onCreate binds the views, applies the
 * skin and hands the intent to the view model. It then observes the view model's LiveData:
 * connection changes switch between the WebView and a no-internet panel, visibility events trade
 * the WebView for a progress bar, redirect URLs load into the WebView, and launch or proceed
 * events leave the screen. Cookies saved in preferences are copied into the WebView cookie store
 * before the first page loads. The broadcast receiver registered in onCreate is unregistered in
 * onDestroy, so the two calls must stay paired.
 */
package com.garvelin.logbook.activity.sync

import android.annotation.SuppressLint
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.library.utilities.getBaseApiUrl
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.hideToolbar
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.sync.CloudAccountActivityViewModel
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.GKConfig
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class CloudAccountActivity : LogbookBaseActivity() {

    /**
     * These are assigned from the layout in onCreate; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var progressView: ProgressBar
    private lateinit var noInternetContainer: LinearLayout
    private val viewModel: CloudAccountActivityViewModel by viewModel()

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(com.garvelin.logbook.R.id.toolbar))
    }

    val isConnectionSuccess: Boolean
        get() = viewModel.isConnectionSuccess

    /**
     * Back first steps through WebView history for as long as the view model allows it. The view
     * model is told of each visited URL through doUpdateVisitedHistory below. Only when it refuses
     * is the enrollment flag cleared and the activity closed.
     */
    override fun onBackPressed() {
        if (viewModel.canGoBack()) {
            webView.goBack()
        } else {
            AppPreferences.setEnrollmentStarted(this, false)
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.garvelin.logbook.R.layout.cloud_webview_activity)
        noInternetContainer = findViewById(com.garvelin.logbook.R.id.noInternetContainer)
        webView = findViewById(com.garvelin.logbook.R.id.webView)
        progressView = findViewById(com.garvelin.logbook.R.id.progressView)
        readAndApplySkin()

        // The toolbar gets the redesign styling only when readAndApplySkin found a skin.
        setUpToolbarTitle(com.garvelin.logbook.R.string.set_up, isRedesign = skin != null)

        // setUp receives the intent before any view-model field below is read.
        viewModel.setUp(intent)

        // V3 cloud connections show no toolbar at all.
        if (viewModel.syncDeviceType.isV3CloudConnection) {
            hideToolbar()
        }

        viewModel.connected.observe(this) { isConnected ->
            setViewVisibilityFromConnectionStatus(isConnected)
        }

        // The next screen opens once the user sync ends; a failed sync is logged and the flow
        // still moves on.
        viewModel.activitiesToLaunch.observe(this) { intentToLaunch ->
            ServerSyncUtility.syncUser(this, object : ServerSyncSession.ServerSyncProgressListener {
                override fun onStart(requiredSync: Class<*>) {}

                override fun onUpdate(percentage: Int, itemsSynced: Int) {}

                override fun onError(throwable: Throwable) {
                    logger.d("User sync failed: ${throwable.message}")
                    startActivity(intentToLaunch)
                    finish()
                }

                override fun onComplete() {
                    startActivity(intentToLaunch)
                    finish()
                }
            })
        }

        // false shows the progress bar in place of the WebView, and true does the reverse.
        viewModel.webViewVisibility.observe(this) { isVisible ->
            toggleWebViewVisibility(isVisible)
        }

        viewModel.redirectUrl.observe(this) { url ->
            webView.loadUrl(url)
        }

        // This hands control to FlowCoordinator and does not finish this activity itself.
        viewModel.proceedFlow.observe(this) { FlowCoordinator.proceed(this) }

        setUpUIElements()
        // Connectivity is checked once here; later changes arrive through the receiver registered
        // below.
        viewModel.refreshConnectionStatus()

        // The receiver listens for the app's own "networkChangeAction" broadcast and is registered
        // as exported.
        val filter = IntentFilter("networkChangeAction")
        ContextCompat.registerReceiver(this,
                viewModel.networkStateChangedReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * The close menu is inflated only for skinned screens.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (skin != null) {
            menuInflater.inflate(R.menu.close, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on the registration in onCreate.
        unregisterReceiver(viewModel.networkStateChangedReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // Close finishes directly and skips onBackPressed, so the enrollment flag is left
            // unchanged.
            com.garvelin.logbook.R.id.close -> {
                finish()
                true
            }
            // Unlike close, this goes through onBackPressed, so it may only step back a page in
            // the WebView.
            com.garvelin.logbook.R.id.closeButton -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpUIElements() {
        // Every cookie in the WebView store is removed first. The saved cookie string is then set
        // for both the API and the web app URLs, so requests to those hosts carry it.
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookie()

        val cookies = AppPreferences.getCookiesString(activity)
        cookieManager.setCookie(GKConfig.getBaseApiUrl(this), cookies)
        cookieManager.setCookie(AppPreferences.getWebAppUrl(this), cookies)
        CookieSyncManager.getInstance().sync()


        val url = viewModel.url
        url?.let { logger.d("Loading url: $it") }

        webView.visibility = View.VISIBLE
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = false
        webView.webViewClient = object : WebViewClient() {

            // This records each visited URL in the view model, which backs canGoBack.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                if (url != null) {
                    viewModel.currentUrl = url
                }
                super.doUpdateVisitedHistory(view, url, isReload)
            }

            // The view model sees every navigation, but returning super's result, false, lets the
            // WebView load the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                viewModel.handleUrl(url)
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        val initialUrl = viewModel.url

        // A null URL means no page is loaded here.
        initialUrl?.let { webView.loadUrl(it) }
    }

    private fun setViewVisibilityFromConnectionStatus(connected: Boolean) {
        if (connected) {
            // When connected but the URL is null, nothing changes, so the no-internet panel stays
            // visible if it was shown.
            val url = viewModel.url
            url?.let {
                webView.loadUrl(it)
                noInternetContainer.visibility = View.GONE
                progressView.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }

        } else {
            noInternetContainer.visibility = View.VISIBLE
            progressView.visibility = View.GONE
            webView.visibility = View.GONE
            // Loading about:blank clears the page left in the hidden WebView while offline.
            webView.loadUrl("about:blank")
        }
    }

    /**
     * The WebView and the progress bar are always given opposite visibility.
     */
    private fun toggleWebViewVisibility(isVisible: Boolean) {
        webView.visibility = if (isVisible) View.VISIBLE else View.GONE
        progressView.visibility = if (isVisible) View.GONE else View.VISIBLE
    }
}
