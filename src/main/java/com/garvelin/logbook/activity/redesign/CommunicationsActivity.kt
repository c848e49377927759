/*
 * Shows a communications settings screen with three switches, for push notifications, SMS consent
 * and marketing consent, backed by CommunicationsActivityViewModel. onCreate binds the views, logs
 * an access event, applies the redesign skin and wires the switches. onResume asks the view model
 * to load data each time the screen comes back. The SMS and notification switches follow LiveData
 * from the view model, while marketing consent is read once, and user changes are sent back to the
 * view model.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.redesign.CommunicationsActivityViewModel
import com.garvelin.ui.skin.RedesignSkin
import org.koin.core.component.inject

class CommunicationsActivity : LogbookBaseActivity() {

    private val viewModel: CommunicationsActivityViewModel by inject()

    private lateinit var switchPushNotifications: SwitchCompat
    private lateinit var switchSmsConsent: SwitchCompat
    private lateinit var switchMarketingConsent: SwitchCompat
    private lateinit var notificationsPermissionView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_communications)
        switchPushNotifications = findViewById(R.id.switchPushNotifications)
        switchSmsConsent = findViewById(R.id.switchSmsConsent)
        switchMarketingConsent = findViewById(R.id.switchMarketingConsent)
        notificationsPermissionView = findViewById(R.id.notificationsPermissionView)

        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.COMMUNICATION_ACCESSED)

        // skin must be assigned before readAndApplySkin runs.
        skin = RedesignSkin
        setUpToolbarTitle(R.string.communications, null, true)
        readAndApplySkin()
        // bindViews uses the lateinit fields, so it must run after they are assigned above.
        bindViews()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only after creation, so the observed switches are refreshed
        // when the user returns to this screen.
        viewModel.loadData()
    }

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    private fun bindViews() {
        // The notifications permission row is shown only on Android 13 (TIRAMISU, API 33) and
        // later, where posting notifications needs a runtime permission; on older versions it is
        // GONE.
        notificationsPermissionView.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            View.VISIBLE
        else
            View.GONE
        // Set once here rather than observed, so the observers below never refresh it.
        switchMarketingConsent.isChecked = viewModel.hasMarketingConsent()
        // A null value from the LiveData shows as unchecked.
        viewModel.smsConsent.observe(this) {
            switchSmsConsent.isChecked = it ?: false
        }
        viewModel.notificationsPermission.observe(this) {
            switchPushNotifications.isChecked = it ?: false
        }
        switchPushNotifications.setOnClickListener {
            // By the time this listener runs, the click has already toggled the switch. This line
            // puts it back, so the next line passes the state the user asked for, and the switch
            // only moves when notificationsPermission reports it.
            switchPushNotifications.isChecked = !switchPushNotifications.isChecked
            viewModel.changeNotificationsPermission(this, !switchPushNotifications.isChecked)
        }
        // isPressed filters out changes made in code, such as those from the observers above, so
        // only a user touch reaches the view model.
        switchSmsConsent.setOnCheckedChangeListener { compoundButton, value ->
            if (compoundButton.isPressed) {
                viewModel.changeSmsConsent(value)
            }
        }
        switchMarketingConsent.setOnCheckedChangeListener { compoundButton, value ->
            if (compoundButton.isPressed) {
                viewModel.changeMarketingConsent(value)
            }
        }
    }
}
