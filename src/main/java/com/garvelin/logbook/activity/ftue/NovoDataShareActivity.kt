/*
 * Shows a data-sharing consent step in the first-run flow and turns the user's radio choice into a
 * saved consent. onCreate binds the views and wires the privacy link. It also enables continue
 * once any radio in the group changes state. Pressing continue maps the selection to an agree or
 * disagree choice plus a matching analytics event. It logs the event, then has the view model save
 * and sync the choice before the flow coordinator advances.
 */
package com.garvelin.logbook.activity.ftue

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.BrazeEvent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.viewmodel.ftue.NovoDataShareActivityViewModel
import com.garvelin.ui.views.SupportText
import com.garvelin.util.StringUtility
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class NovoDataShareActivity : FtueBaseActivity() {

    /**
     * Koin supplies the view model, which both saves the consent and builds the intent used to
     * open a link.
     */
    private val viewModel: NovoDataShareActivityViewModel by viewModel()


    companion object {
        private const val NOVO_PRIVACY_POLICY = "https://www.partner-pharma.example/privacy-notice.html"
    }

    private lateinit var continueButton: FtueButton
    private lateinit var radioBtnGroup: RadioGroup
    private lateinit var supportText: SupportText
    private lateinit var privacyPolicyText: GarvelinTextView

    /**
     * Saving is requested before the flow advances, and nothing here waits for the sync to finish.
     */
    private fun nextPage(choice: GKConsent.Choice) {
        viewModel.saveConsentAndServerSync(choice)
        FlowCoordinator.proceed(this)
    }

    /**
     * If no installed activity can handle the intent, startActivity throws
     * ActivityNotFoundException. The catch shows an error dialog whose OK button has no listener,
     * so OK only dismisses it.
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
        setContentView(R.layout.activity_novo_data_share)

        continueButton = findViewById(R.id.continueButton)
        radioBtnGroup = findViewById(R.id.radioBtnGroup)
        supportText = findViewById(R.id.supportText)
        privacyPolicyText = findViewById(R.id.privacyPolicyText)

        val linkColor = ContextCompat.getColor(this, R.color.actionPrimary)
        privacyPolicyText.text = StringUtility.colorSectionOfText(
            getString(R.string.novo_data_share_privacy_policy_link),
            linkColor,
            getString(R.string.novo_privacy_policy)
        )

        privacyPolicyText.setOnClickListener { openLink(NOVO_PRIVACY_POLICY) }
        supportText.forCountry(null)

        continueButton.setOnClickListener {
            // Only the shareDataRadio option counts as agreement; any other state yields DISAGREE
            // with the deny event.
            val (consentChoice, brazeEvent) = if (findViewById<RadioButton>(R.id.shareDataRadio).isChecked) {
                GKConsent.Choice.AGREE to BrazeEvent.C4C_DECOMMISSION_NOVO_CONSENT_ACCEPT
            } else {
                GKConsent.Choice.DISAGREE to BrazeEvent.C4C_DECOMMISSION_NOVO_CONSENT_DENY
            }

            EventLogging.logBrazeEvent(brazeEvent)
            nextPage(consentChoice)
        }

        // Any check change enables continue, whichever option was picked. Nothing here disables it
        // again, so it stays usable after the first selection.
        radioBtnGroup.setOnCheckedChangeListener { _, _ ->
            continueButton.isEnabled = true
        }
    }
}
