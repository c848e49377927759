/*
 * Shows an interstitial screen inside a FlowCoordinator flow, with HTML-formatted text, two
 * buttons and a checkbox. onCreate binds the views, applies the redesign skin and toolbar, then
 * wires the listeners in setupViews. Each button logs an analytics event before acting. One button
 * continues the flow, and the other ends it and opens the sync screen. The checkbox stores a
 * don't-show-again preference.
 */
package com.garvelin.logbook.activity.hedia

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import androidx.core.text.HtmlCompat
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.skin.RedesignSkin
import flow.FlowCoordinator
import app.preferences.AppPreferences

class HediaSyncBgActivity : LogbookBaseActivity() {

    /**
     * Assigned in onCreate before setupViews runs; reading any of these lateinit fields earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var text: GarvelinTextView
    private lateinit var dontShowCheckbox: CheckBox
    private lateinit var syncDevice: GarvelinButton
    private lateinit var proceedToHedia: GarvelinButton

    /**
     * Only the toolbar is handed back here as a skinnable child.
     */
    override fun getSkinnableChildren(): List<View> =
        listOf(findViewById<View>(R.id.toolbar))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hedia_sync_bg)
        text = findViewById(R.id.text)
        dontShowCheckbox = findViewById(R.id.dontShowCheckbox)
        syncDevice = findViewById(R.id.syncDevice)
        proceedToHedia = findViewById(R.id.proceedToHedia)
        // The skin is assigned before readAndApplySkin is called two steps later, so that call
        // runs with RedesignSkin already set.
        skin = RedesignSkin
        setUpToolbarTitle(R.string.bolus_calculator, null, true, false)
        readAndApplySkin()
        // Must stay after the findViewById assignments above, because setupViews dereferences
        // every lateinit view field.
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        onOptionsItemSelectedRedesign(item)

    private fun setupViews() {
        // The string resource is parsed as HTML in compact mode, so markup inside it renders as
        // styling rather than as literal tags.
        text.text = HtmlCompat.fromHtml(getString(R.string.hedia_sync_bg_text), HtmlCompat.FROM_HTML_MODE_COMPACT)
        proceedToHedia.setOnClickListener {
            EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.HEDIA_NO_READING_PROCEED
            )
            FlowCoordinator.proceed(this)
        }
        // This button ends the flow with terminateFlow() before opening the sync screen, while
        // proceedToHedia uses FlowCoordinator.proceed.
        syncDevice.setOnClickListener {
            EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.HEDIA_NO_READING_SYNC
            )
            terminateFlow()
            startActivity(Intent(this, SyncSplashActivity::class.java))
        }
        // Fires on every toggle. Unchecking writes false back to the preference, but only checking
        // logs the analytics event.
        dontShowCheckbox.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                EventLogging.logEvent(
                    EventLoggingConstants.AnalyticsEvent.HEDIA_NO_READING_DONT_SHOW
                )
            }
            AppPreferences.setDontShowAgainHediaWarning(this, checked)
        }
    }
}
