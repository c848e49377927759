/*
 * Shows a welcome message supplied by the view model and, on creation, marks in preferences that
 * this welcome flow has started and logs an open event. Tapping next logs a continue event and
 * hands control to FlowCoordinator for the next step.
 */
package com.garvelin.logbook.activity.ftue

import android.os.Bundle
import app.preferences.AppPreferences
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.viewmodel.ftue.WelcomeInboundNovoActivityViewModel
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class WelcomeInboundNovoActivity : FtueBaseActivity() {
    private val viewModel: WelcomeInboundNovoActivityViewModel by viewModel()

    private lateinit var welcomeText: GarvelinTextView
    private lateinit var nextButton: FtueButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_inbound_novo)

        welcomeText = findViewById(R.id.welcomeText)
        nextButton = findViewById(R.id.nextButton)

        // Written as soon as the screen is created, before any tap, so the flag is set even if the
        // user leaves without continuing.
        AppPreferences.setC4cMigrationWelcomeFlowStarted(this,true)
        welcomeText.text = viewModel.getWelcomeText()
        nextButton.setOnClickListener {
            EventLogging.logBrazeEvent(EventLoggingConstants.BrazeEvent.C4C_DECOMMISSION_CONTINUE_WELCOME_SCREEN)
            FlowCoordinator.proceed(this)
        }
        EventLogging.logBrazeEvent(EventLoggingConstants.BrazeEvent.C4C_DECOMMISSION_OPEN_WELCOME_SCREEN)
    }
}
