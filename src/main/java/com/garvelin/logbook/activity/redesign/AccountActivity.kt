/*
 * Shows an account menu as a full-width window pinned to the bottom of the screen, where each
 * button opens another screen, starts the hardware-order flow or shows a diagnostics dialog.
 * onCreate sets up the window first, then setupListeners binds every button field, sets its
 * visibility from the app config or NavigationUtil checks, and attaches its click action. Only
 * after that is readAndApplySkin called. activityScope is shared with the diagnostics dialog and
 * cancelled in onDestroy.
 */
package com.garvelin.logbook.activity.redesign

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import app.preferences.AppPreferences
import com.garvelin.config.Feature
import com.garvelin.config.FeatureFlag
import com.garvelin.config.NavigationFeature
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.AboutActivity
import com.garvelin.logbook.activity.DevActivity
import com.garvelin.logbook.activity.HelpActivity
import com.garvelin.logbook.activity.HypoMapActivity
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.ShareActivity
import com.garvelin.logbook.activity.reminders.RemindersActivity
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.flows.orderHardwareFlow
import com.garvelin.logbook.utility.DiagnosticsUtil
import com.garvelin.logbook.utility.NavigationUtil
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.mids.activity.SummaryActivity
import com.garvelin.ui.skin.ToolbarPlacement
import com.garvelin.util.DateUtil
import flow.FlowCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.koin.core.component.inject
import java.util.Date

class AccountActivity : LogbookBaseActivity() {
    private val navigationUtil: NavigationUtil by inject()
    private val diagnosticsUtil: DiagnosticsUtil by inject()
    /**
     * Main-thread scope handed to the diagnostics dialog; any coroutine started in it is cancelled
     * when the activity is destroyed.
     */
    private val activityScope = CoroutineScope(Job() + Dispatchers.Main)

    private lateinit var aboutButton: Button
    private lateinit var communicationsButton: Button
    private lateinit var dataSharingButton: Button
    private lateinit var devButton: Button
    private lateinit var devicesButton: Button
    private lateinit var helpButton: Button
    private lateinit var hypoMapButton: Button
    private lateinit var midsButton: Button
    private lateinit var orderSyncHardwareButton: Button
    private lateinit var profileButton: Button
    private lateinit var remindersButton: Button
    private lateinit var sendDiagnosticsButton: Button
    private lateinit var settingsButton: Button
    private lateinit var shareReportButton: Button

    /**
     * Reads every lateinit button field, so calling it before setupListeners has run throws
     * UninitializedPropertyAccessException.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf(
            findViewById<Toolbar>(R.id.toolbar),
            profileButton,
            devicesButton,
            settingsButton,
            midsButton,
            shareReportButton,
            remindersButton,
            dataSharingButton,
            hypoMapButton,
            orderSyncHardwareButton,
            aboutButton,
            helpButton,
            devButton,
            sendDiagnosticsButton,
            communicationsButton
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView adds content, so
        // these two calls must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_account)
        window.setBackgroundDrawable(null)
        // The changed params are assigned back to window.attributes so the bottom gravity and full
        // width take effect.
        val lp = window.attributes
        lp.gravity = Gravity.BOTTOM
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = lp

        // Portrait is locked on every SDK level except O (API 26), where the orientation is left
        // as it is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setUpToolbarTitle(R.string.account, null, true, false)

        // Must run before readAndApplySkin, because getSkinnableChildren reads the button fields
        // this call initializes.
        setupListeners()
        (findViewById<View>(R.id.toolbar) as Toolbar).tag = ToolbarPlacement.WRAP

        readAndApplySkin()
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no diagnostics coroutine outlives the activity.
        activityScope.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow and the close item both just go back; any other item returns false
        // and is left unhandled here.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.closeButton -> {
                onBackPressed()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Binds each button field, decides whether it is shown, and sets what a click opens.
     */
    private fun setupListeners() {
        profileButton = findViewById(R.id.profileButton)
        profileButton.setOnClickListener { startActivity(Intent(this, ProfileActivity::class.java)) }

        devicesButton = findViewById(R.id.devicesButton)
        // The devices entry follows its navigation feature flag and is enabled when none is configured
        val config = AppPreferences.getAppConfig(this)
        // The navigation path for Feature.Navigation is spread as varargs into featuresForPath,
        // and find takes only the first pair whose key is the DEVICES value; any flag other than
        // ENABLED, such as a DISABLED value, hides the button.
        val flag = config
            .featuresForPath(
                *config
                    .getPathForClass(Feature.Navigation::class.java)
                    .toTypedArray()
            )
            .find { it.first == NavigationFeature.DEVICES.stringValue() }
            ?.second ?: FeatureFlag.ENABLED
        devicesButton.visibility = if (flag == FeatureFlag.ENABLED) View.VISIBLE else View.GONE
        devicesButton.setOnClickListener { startActivity(Intent(this, DevicesActivity::class.java)) }

        settingsButton = findViewById(R.id.settingsButton)
        settingsButton.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

        midsButton = findViewById(R.id.midsButton)
        // Visibility here and for the other gated buttons is decided once in onCreate and is not
        // checked again while the activity stays open.
        midsButton.visibility = if (navigationUtil.shouldShowMids(this)) View.VISIBLE else View.GONE
        midsButton.setOnClickListener {
            EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_VIEWED_SUMMARY)
            startActivity(Intent(this, SummaryActivity::class.java))
        }

        shareReportButton = findViewById(R.id.shareReportButton)
        shareReportButton.setOnClickListener {
            EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ACCESSED_SHARE_REPORT)
            val intent = Intent(this, ShareActivity::class.java)
            // The current skin is passed on under the "skin" key so the share screen can use it.
            intent.putExtra("skin", skin)
            startActivity(intent)
        }

        remindersButton = findViewById(R.id.remindersButton)
        remindersButton.setOnClickListener { startActivity(Intent(this, RemindersActivity::class.java)) }

        communicationsButton = findViewById(R.id.communicationsButton)
        communicationsButton.setOnClickListener { startActivity(Intent(this, CommunicationsActivity::class.java)) }

        dataSharingButton = findViewById(R.id.dataSharingButton)
        dataSharingButton.setOnClickListener { startActivity(Intent(this, DataSharingActivity::class.java)) }

        hypoMapButton = findViewById(R.id.hypoMapButton)
        hypoMapButton.visibility = if (navigationUtil.shouldShowHypoMap(this)) View.VISIBLE else View.GONE
        hypoMapButton.setOnClickListener { startActivity(Intent(this, HypoMapActivity::class.java)) }

        orderSyncHardwareButton = findViewById(R.id.orderSyncHardwareButton)
        orderSyncHardwareButton.visibility = if (navigationUtil.shouldShowOrderHardware(this)) View.VISIBLE else View.GONE
        orderSyncHardwareButton.setOnClickListener {
            val data = Bundle()
            // The click time is stored as an ISO 8601 GMT string and handed to the flow as its
            // start timestamp.
            data.putString("post_en_order_hardware_start_timestamp", DateUtil.formatDateAsISO8601GmtString(Date()))
            // Starts the order-hardware flow from this activity with Source.OTHER and the
            // timestamp bundle as its data.
            FlowCoordinator.start(
                orderHardwareFlow(FlowConstants.Source.OTHER, true),
                this,
                data)
        }

        aboutButton = findViewById(R.id.aboutButton)
        aboutButton.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }

        helpButton = findViewById(R.id.helpButton)
        helpButton.visibility = if (navigationUtil.shouldShowHelp(this)) View.VISIBLE else View.GONE
        helpButton.setOnClickListener { startActivity(Intent(this, HelpActivity::class.java)) }

        devButton = findViewById(R.id.devButton)
        devButton.visibility = if (navigationUtil.shouldShowDevOptions(this)) View.VISIBLE else View.GONE
        devButton.setOnClickListener { startActivity(Intent(this, DevActivity::class.java)) }

        sendDiagnosticsButton = findViewById(R.id.sendDiagnosticsButton)
        sendDiagnosticsButton.visibility = if (navigationUtil.shouldShowDiagnostics(this)) View.VISIBLE else View.GONE
        sendDiagnosticsButton.setOnClickListener {
            // The dialog gets activityScope, so the work it launches there stops when this
            // activity is destroyed.
            diagnosticsUtil
                .getDiagnosticsFlowDialog(this, activityScope)
                .show()
        }
    }
}
