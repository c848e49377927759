/*
 * Hosts a web page for connecting apps and devices, and returns a result to the caller when the
 * view model reports completion. onCreate binds the views, skins the toolbar, passes the intent to
 * the view model and observes three values: progress bar visibility, a completion intent, and a
 * URL with headers to load. When a network is available, it copies the stored cookie string into
 * the WebView cookie store and turns on JavaScript. It then installs the view model's
 * WebViewClient and asks the view model to load. Offline, it hides the web view and progress bar
 * instead.
 */
package com.garvelin.logbook.activity.sync

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.widget.ProgressBar
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.getBaseApiUrl
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.sync.ConnectAppsActivityViewModel
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.GKConfig
import com.garvelin.util.NetworkUtil
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.preferences.AppPreferences

@SuppressLint("SetJavaScriptEnabled")
class ConnectAppsActivity : LogbookBaseActivity() {
    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    private lateinit var noInternetTextView: GarvelinTextView
    private val viewModel by viewModel<ConnectAppsActivityViewModel>()

    override fun getSkinnableChildren(): List<Any> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the inherited activity field before the network check and cookie lookup below,
        // which both read it.
        activity = this
        setContentView(R.layout.activity_validic)

        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.webView)
        noInternetTextView = findViewById(R.id.noInternetTextView)

        readAndApplySkin()

        this.setUpToolbarTitle(
            R.string.connect_apps_and_devices,
            isRedesign = isRedesign
        )
        viewModel.setUp(intent)

        viewModel.progressBarVisibility.observe(this) {
            // The value is used directly as a View visibility constant.
            progressBar.visibility = it!!
        }

        // The completion intent becomes the result data for the caller, and the screen closes.
        viewModel.completion.observe(this) {
            setResult(Activity.RESULT_OK, it)
            finish()
        }

        viewModel.webViewUrl.observe(this) {
            // The pair's first value is the URL and its second is the header map passed with the
            // request.
            webView.loadUrl(
                it.first,
                it.second
            )
        }
        // Only the online branch hides the no-internet text, so offline it stays as the layout
        // sets it.
        val isNetworkAvailable = NetworkUtil.isNetworkAvailable(activity)
        if (isNetworkAvailable) {
            loadValidicWebView()
            noInternetTextView.visibility = View.GONE
        } else {
            webView.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }

    private fun loadValidicWebView() {
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        // Existing cookies are cleared first, so only the stored cookie string is set for the API
        // and web app URLs.
        cookieManager.removeAllCookie()
        val cookieString = AppPreferences.getCookiesString(activity)
        cookieManager.setCookie(GKConfig.getBaseApiUrl(this), cookieString)
        cookieManager.setCookie(AppPreferences.getWebAppUrl(this), cookieString)
        CookieSyncManager.getInstance().sync()
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = false
        // The client is installed before loading, so the view model's client is in place for the
        // first page load.
        webView.webViewClient = viewModel.webViewClient
        viewModel.loadUrl()
    }

    /**
     * Home goes through onBackPressed, and the method always returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return false
    }
}
