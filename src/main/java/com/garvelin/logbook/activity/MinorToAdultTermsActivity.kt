/*
 * Shows a consent screen with terms, privacy, updates and SMS checkboxes and a next button that is
 * enabled while the terms and privacy boxes are both checked. Tapping a box's surrounding layout
 * flips that box, and every check change runs updateButton. Tapping the terms or privacy text asks
 * the view model to open a link. The view model answers through its action LiveData, which
 * setObserver turns into an activity start or an error dialog. Next records the choices and closes
 * the screen.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.MinorToAdultTermsActivityAction
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.viewmodel.MinorToAdultTermsActivityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class MinorToAdultTermsActivity : LogbookBaseActivity() {
    companion object {
        private const val GARVELIN_PRIVACY_URL = "https://www.vendor.example/privacy"
        private const val GARVELIN_TERMS_URL = "https://www.vendor.example/terms-of-use/"
    }

    /**
     * Injected through Koin for this activity; it supplies the two text strings and emits the link
     * actions.
     */
    private val viewModel: MinorToAdultTermsActivityViewModel by viewModel()

    private lateinit var smsCheckBox: CheckBox
    private lateinit var smsCheckBoxLayout: FrameLayout
    private lateinit var updatesCheckBox: CheckBox
    private lateinit var updatesCheckBoxLayout: FrameLayout
    private lateinit var nextButton: FtueButton
    private lateinit var termsCheckBox: CheckBox
    private lateinit var termsCheckBoxLayout: FrameLayout
    private lateinit var personalInformationCheckbox: CheckBox
    private lateinit var personalInformationCheckLayout: FrameLayout
    private lateinit var personalInformationText: GarvelinTextView
    private lateinit var termsText: GarvelinTextView

    /**
     * Back presses are ignored, so the user leaves through the next button, which saves the
     * choices before finish.
     */
    override fun onBackPressed() {
        // do nothing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_minor_to_adult_consent)

        personalInformationCheckLayout = findViewById(R.id.personalInformationCheckLayout)
        termsCheckBoxLayout = findViewById(R.id.termsCheckBoxLayout)
        updatesCheckBoxLayout = findViewById(R.id.updatesCheckBoxLayout)
        smsCheckBoxLayout = findViewById(R.id.smsCheckBoxLayout)
        personalInformationText = findViewById(R.id.personalInformationText)
        termsText = findViewById(R.id.termsText)
        personalInformationCheckbox = findViewById(R.id.personalInformationCheckbox)
        termsCheckBox = findViewById(R.id.termsCheckBox)
        nextButton = findViewById(R.id.nextButton)
        updatesCheckBox = findViewById(R.id.updatesCheckBox)
        smsCheckBox = findViewById(R.id.smsCheckBox)

        // Registered before the text click handlers are set, and tied to this activity's lifecycle
        // so actions stop arriving once it is destroyed.
        setObserver()

        personalInformationText.text = viewModel.personalInfoText
        termsText.text = viewModel.termsText

        // One listener is shared by all four boxes, so any change, from the box itself or from its
        // layout's click handler, recalculates the button state.
        val checkListener = CompoundButton.OnCheckedChangeListener { _, _ ->
            updateButton()
        }

        // Setting isChecked from code still fires the checked listener set below, so a layout tap
        // updates the button just as a direct tap would.
        termsCheckBoxLayout.setOnClickListener {
            termsCheckBox.isChecked = !termsCheckBox.isChecked
        }
        personalInformationCheckLayout.setOnClickListener {
            personalInformationCheckbox.isChecked = !personalInformationCheckbox.isChecked
        }
        updatesCheckBoxLayout.setOnClickListener {
            updatesCheckBox.isChecked = !updatesCheckBox.isChecked
        }
        smsCheckBoxLayout.setOnClickListener {
            smsCheckBox.isChecked = !smsCheckBox.isChecked
        }

        termsCheckBox.setOnCheckedChangeListener(checkListener)
        personalInformationCheckbox.setOnCheckedChangeListener(checkListener)
        updatesCheckBox.setOnCheckedChangeListener(checkListener)
        smsCheckBox.setOnCheckedChangeListener(checkListener)

        personalInformationText.setOnClickListener { viewModel.openLink(GARVELIN_PRIVACY_URL) }
        termsText.setOnClickListener { viewModel.openLink(GARVELIN_TERMS_URL) }

        nextButton.setOnClickListener {
            // The choices are kept as the communications screen keeps them: the updates box as the
            // email consent, beside the terms and privacy consents, and the SMS box on the user.
            val choice = { box: CheckBox -> if (box.isChecked) GKConsent.Choice.AGREE else GKConsent.Choice.DISAGREE }
            ConsentsManager.consentTo(listOf(
                Pair(GKConsent.AgreementType.TERMS_OF_USE, choice(termsCheckBox)),
                Pair(GKConsent.AgreementType.PRIVACY, choice(personalInformationCheckbox)),
                Pair(GKConsent.AgreementType.EMAIL, choice(updatesCheckBox))
            ))
            // apply sets receiveSms on the stored user object before it is saved back; if no user
            // is stored, the SMS choice is dropped while the consents above are still sent.
            AppPreferences.getGKUser(this)?.let { AppPreferences.setGKUser(this, it.apply { receiveSms = smsCheckBox.isChecked }) }
            finish()
        }
    }

    private fun setObserver() {
        // OpenLink starts the intent it carries, and ShowOpenLinkError shows the error dialog.
        viewModel.action.observe(this) {
            when(it) {
                is MinorToAdultTermsActivityAction.OpenLink -> {
                    startActivity(it.intent)
                }
                MinorToAdultTermsActivityAction.ShowOpenLinkError -> {
                    showOpenLinkErrorDialog()
                }
            }
        }
    }

    private fun showOpenLinkErrorDialog() {
        // The OK button has no listener, so tapping it just dismisses the dialog.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.could_not_open_link)
            .setPositiveButton(R.string.ok, null)
        dialog.show()
    }

    private fun updateButton() {
        // Updates and SMS are optional. With terms and privacy checked, next is enabled whatever
        // the other two are, and clearing either required box disables it again.
        val isNextButtonEnabled = termsCheckBox.isChecked && personalInformationCheckbox.isChecked
        nextButton.isEnabled = isNextButtonEnabled
    }

}
