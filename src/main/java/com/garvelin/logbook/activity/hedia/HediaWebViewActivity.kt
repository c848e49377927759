/*
 * An Android activity that shows Hedia web content in a WebView, with cookies from stored
 * preferences so the page opens with the app's session. The view model drives the screen through
 * observed values: connection status, web view visibility, redirect URLs, an error-flow signal and
 * a leave-confirmation flag. A network change receiver owned by the view model is registered in
 * onCreate and unregistered in onDestroy, so the two calls must stay paired. Both the back button
 * and the toolbar home button go to the view model, which decides whether the confirmation dialog
 * appears.
 */
package com.garvelin.logbook.activity.hedia

import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garvelin.library.utilities.getBaseApiUrl
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.ui.hedia.HediaInfoView
import com.garvelin.logbook.utility.setupHediaToolbar
import com.garvelin.logbook.viewmodel.hedia.HediaWebViewActivityViewModel
import com.garvelin.util.GKConfig
import app.preferences.AppPreferences
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel


class HediaWebViewActivity : LogbookBaseActivity() {

    private val viewModel by viewModel<HediaWebViewActivityViewModel>()

    private lateinit var webView: WebView
    private lateinit var progressView: ProgressBar
    private lateinit var hediaInfoView: HediaInfoView
    private var backDialog: AlertDialog? = null

    override fun getSkinnableChildren(): List<View> {
        return emptyList()
    }

    /**
     * Back does not finish directly; the view model is asked, and in this class finishing happens
     * through the dialog's continue button.
     */
    override fun onBackPressed() {
        viewModel.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hedia_web_view)
        readAndApplySkin()
        setupHediaToolbar()
        // Runs before the observers and setUpUIElements, which reads viewModel.url for the first
        // load.
        viewModel.setUp(intent)
        webView = findViewById(R.id.webView)
        progressView = findViewById(R.id.progressView)
        hediaInfoView = findViewById(R.id.hediaInfoView)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.hediaBlue)
        viewModel.connected.observe(this) { isConnected ->
            setViewVisibilityFromConnectionStatus(
                isConnected
            )
        }
        viewModel.webViewVisibility.observe(this) { visibility ->
            toggleWebViewVisibility(
                visibility
            )
        }
        viewModel.redirectUrl.observe(this) { url ->
            webView.loadUrl(url)
        }
        // The emitted value is ignored; any emission hands control to FlowCoordinator.
        viewModel.proceedWithErrorFlow.observe(this) {
            FlowCoordinator.proceed(this)
        }
        viewModel.showDialog.observe(this) { show ->
            if (show) {
                // A new dialog is built each time true is emitted; backDialog keeps the latest one
                // so the cancel button can dismiss it.
                backDialog = AlertDialog.Builder(this)
                    .setTitle(R.string.leaving_hedia)
                    .setMessage(R.string.are_you_sure_leave_hedia)
                    .setPositiveButton(
                        R.string.continue_text
                    ) { dialog, which ->
                        finish()
                        overridePendingTransition(R.anim.hold, R.anim.slide_down)
                    }
                    .setNegativeButton(
                        R.string.cancel
                    ) { dialog, which ->
                        backDialog?.dismiss()
                    }
                    .show()
            }
        }
        setUpUIElements()
        // Triggers the connected observer, which either reloads the URL or shows the no-internet
        // info.
        viewModel.refreshConnectionStatus()
        val networkIntentFilter = IntentFilter("networkChangeAction")
        // Listens only for the "networkChangeAction" broadcast; the view model's receiver reacts
        // to it.
        ContextCompat.registerReceiver(
            this,
            viewModel.networkStateChangedReceiver,
            networkIntentFilter,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    private fun setUpUIElements() {
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        // Old cookies are cleared first, so the API base URL and the web app URL both receive only
        // the stored cookie string.
        cookieManager.removeAllCookie()
        val cookies = AppPreferences.getCookiesString(activity)
        cookieManager.setCookie(GKConfig.getBaseApiUrl(this), cookies)
        cookieManager.setCookie(AppPreferences.getWebAppUrl(this), cookies)
        CookieSyncManager.getInstance().sync()
        webView.visibility = View.VISIBLE
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = false
        // Every visited URL is stored in viewModel.currentUrl, and each navigation URL is passed
        // to handleUrl; returning the default result lets the WebView keep loading the page
        // itself.
        webView.webViewClient = object : WebViewClient() {
            override fun doUpdateVisitedHistory(
                view: WebView?,
                url: String?,
                isReload: Boolean
            ) {
                if (url != null) {
                    viewModel.currentUrl = url
                }
                super.doUpdateVisitedHistory(view, url, isReload)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                viewModel.handleUrl(url)
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        // If the view model has no URL, nothing loads here.
        viewModel.url?.let { webView.loadUrl(it) }
        // Prepares the info view's no-internet content; it stays hidden until the connection is
        // reported lost.
        hediaInfoView.setNoInternetInfo()
    }

    private fun setViewVisibilityFromConnectionStatus(isConnected: Boolean) {
        if (isConnected) {
            // With a null URL while connected, the views keep their current visibility.
            viewModel.url?.let { url ->
                webView.loadUrl(url)
                hediaInfoView.visibility = View.GONE
                progressView.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }
        } else {
            hediaInfoView.visibility = View.VISIBLE
            progressView.visibility = View.GONE
            webView.visibility = View.GONE
        }
    }

    private fun toggleWebViewVisibility(visible: Boolean) {
        // Web view and progress bar are mutually exclusive: false hides the page and shows the
        // spinner.
        webView.visibility = if (visible) View.VISIBLE else View.GONE
        progressView.visibility = if (visible) View.GONE else View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(viewModel.networkStateChangedReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up button behaves like back; other menu items are left unhandled by
        // returning false.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }
}
