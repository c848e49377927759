/*
 * Shows a marketing consent step in the first-run flow, made of a single checkbox and a privacy
 * link. Pressing continue maps the checkbox state to an agree or disagree choice and a matching
 * analytics event, then logs the event. The view model then saves and syncs the choice. Before the
 * flow coordinator advances, the migration welcome-flow-started preference is set to false.
 */
package com.garvelin.logbook.activity.ftue

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.BrazeEvent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.viewmodel.ftue.NovoMarketingActivityViewModel
import com.garvelin.ui.views.SupportText
import com.garvelin.util.StringUtility
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.preferences.AppPreferences

class NovoMarketingActivity : FtueBaseActivity() {

    private val viewModel: NovoMarketingActivityViewModel by viewModel()


    companion object {
        private const val NOVO_PRIVACY_POLICY = "https://www.partner-pharma.example/privacy-notice.html"
    }

    private lateinit var continueButton: FtueButton
    private lateinit var checkbox: CheckBox
    private lateinit var supportText: SupportText
    private lateinit var privacyPolicyText: GarvelinTextView

    private fun nextPage(choice: GKConsent.Choice) {
        viewModel.saveConsentAndServerSync(choice)
        // The flag is cleared after the consent save is requested and before proceeding. Both
        // checkbox outcomes reach this method, so either answer clears it.
        AppPreferences.setC4cMigrationWelcomeFlowStarted(this, false)

        FlowCoordinator.proceed(this)
    }

    /**
     * A missing handler for the link intent shows an error dialog instead of letting the exception
     * escape; OK only dismisses it.
     */
    private fun openLink(link: String) {
        try {
            startActivity(viewModel.getIntent(link))
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.could_not_open_link)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novo_marketing)

        privacyPolicyText = findViewById(R.id.privacyPolicyText)
        supportText = findViewById(R.id.supportText)
        continueButton = findViewById(R.id.continueButton)
        checkbox = findViewById(R.id.checkbox)

        val linkColor = ContextCompat.getColor(this, R.color.actionPrimary)
        privacyPolicyText.text = StringUtility.colorSectionOfText(
            getString(R.string.novo_marketing_privacy_statement),
            linkColor,
            getString(
                R.string.novo_marketing_privacy_statement_text)
        )

        // The listener covers the whole text view, so a tap anywhere on it opens the policy.
        privacyPolicyText.setOnClickListener {
            openLink(NOVO_PRIVACY_POLICY)
        }

        supportText.forCountry(null)
        // No check-change listener touches continueButton here, so it keeps whatever enabled state
        // the layout gives it. An unchecked box is still a valid answer that records DISAGREE with
        // the skip event.
        continueButton.setOnClickListener {
            val (consentChoice, brazeEvent) = if (checkbox.isChecked) {
                GKConsent.Choice.AGREE to BrazeEvent.C4C_DECOMMISSION_ACCEPT_NOVO_MARKETING
            } else {
                GKConsent.Choice.DISAGREE to BrazeEvent.C4C_DECOMMISSION_SKIP_NOVO_MARKETING
            }
            EventLogging.logBrazeEvent(brazeEvent)
            nextPage(consentChoice)
        }
    }
}
