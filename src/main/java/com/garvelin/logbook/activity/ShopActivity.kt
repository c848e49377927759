/*
 * Hosts a store page in a WebView and closes when the page navigates to the purchase-complete
 * address. onCreate reads the "uri" extra before setUpUIElements, because the loaded URL is built
 * from the store base URL, that uri and a locale query. On entry it also clears saved
 * closed-states for the home and sync shipment-tracking views and the "hwArrivedTooltip" tooltip
 * preference. Closing, from the page or from the menu, syncs order status and then passes control
 * to the flow coordinator.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.preferences.AppPreferences
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.ShipmentTrackingView
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.utility.ShipmentTrackingUtility
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.GKConfig
import flow.FlowCoordinator
import java.util.Locale

class ShopActivity : LogbookBaseActivity() {

    private lateinit var webView: WebView
    /**
     * Null when the extra is absent; string concatenation then writes the text "null" into the
     * URL.
     */
    private var uri: String? = null

    override fun getSkinnableChildren(): List<Any> {
        return listOf<Any>(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_activity)
        webView = findViewById(R.id.webView)
        uri = intent?.getStringExtra("uri")
        setUpToolbarTitle(R.string.shopping_cart, null, this.isRedesign, false)
        setUpUIElements()
        AppPreferences.removeTrackingComponentClosedId(this, ShipmentTrackingView.TrackingViewId.HOME.value)
        AppPreferences.removeTrackingComponentClosedId(this, ShipmentTrackingView.TrackingViewId.SYNC.value)
        AppPreferences.removeMaterialToolTip(activity, "hwArrivedTooltip")

        readAndApplySkin()
    }

    private val stringShopUrl: String
        get() {
            val supportedLocale = supportedLocale
            var language = supportedLocale.language
            // Only an exact Canadian French locale sends its full tag; every other supported
            // locale sends just its language code. For example, German gives "?locale=de",
            // Canadian French gives "?locale=fr-CA" and France French gives "?locale=fr".
            if (supportedLocale == Locale.CANADA_FRENCH) {
                language = Locale.CANADA_FRENCH.toLanguageTag()
            }
            val localeParameter = String.format(LOCALE_PARAMETER, language)
            return SHOP_GARVELIN_CART + uri + localeParameter
        }

    private val supportedLocale: Locale
        get() {
            // Falls back to English when the default locale's language is unsupported; otherwise
            // the whole default locale, region included, is returned.
            var systemLocale = Locale.getDefault()
            if (!languageSupported(systemLocale)) {
                systemLocale = Locale.ENGLISH
            }
            return systemLocale
        }

    /**
     * A locale is supported when its language matches English, French, German or the language
     * parsed from the tag "el"; the region is ignored.
     */
    private fun languageSupported(locale: Locale): Boolean {
        return !(locale.language != Locale.ENGLISH.language &&
                locale.language != Locale.CANADA_FRENCH.language &&
                locale.language != Locale.GERMAN.language &&
                locale.language != Locale.forLanguageTag("el")?.language)
    }

    private fun setUpUIElements() {
        val stringShopUrl = stringShopUrl
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A substring match anywhere in the URL triggers closing, and the default result
                // is still returned afterwards.
                if (url.contains(PURCHASE_MOBILE_COMPLETE)) {
                    closeActivity()
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        webView.loadUrl(stringShopUrl)
    }

    fun closeActivity() {
        ShipmentTrackingUtility.syncOrderStatus(this)
        FlowCoordinator.proceed(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.shopping_cart, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for home and close and false for any other item; the superclass handler is
        // not invoked here.
        var superWasCalled = true
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.close -> closeActivity()
            else -> superWasCalled = false
        }

        return superWasCalled
    }

    companion object {
        private val SHOP_GARVELIN_CART = GKConfig.PRODUCT_STORE_BASE_URL
        private const val LOCALE_PARAMETER = "?locale=%s"
        private const val PURCHASE_MOBILE_COMPLETE = "www.store.example/purchase-mobile-complete"
    }
}
