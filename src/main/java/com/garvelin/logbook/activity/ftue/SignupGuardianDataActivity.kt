/*
 * Collects a guardian's email, first name and last name during signup, copying each edit into the
 * view model and enabling the next button only while the view model reports the fields valid.
 * Tapping next records the entry in preferences and logs an event. Outside the activation flow,
 * tapping next simply hands control to FlowCoordinator. In the activation flow it first checks
 * connectivity, then puts the guardian fields and a single no-consents value on the activity's
 * intent and asks the view model to activate. It proceeds on success, or shows the error and
 * allows another attempt on failure; the view model's networkCallTriggered flag blocks repeat
 * requests and drives the spinner.
 */
package com.garvelin.logbook.activity.ftue

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.data.models.SignupConsents
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.viewmodel.SignupGuardianDataActivityViewModel
import com.garvelin.ui.views.SupportText
import com.garvelin.util.NetworkUtil
import com.garvelin.util.StringUtility
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class SignupGuardianDataActivity : FtueBaseActivity() {
    private val viewModel: SignupGuardianDataActivityViewModel by viewModel()

    private lateinit var nextButton: FtueButton
    private lateinit var supportText: SupportText
    private lateinit var logoImage: ImageView
    private lateinit var guardianEmail: FtueEditTextWithTitle
    private lateinit var guardianFirstName: FtueEditTextWithTitle
    private lateinit var guardianLastName: FtueEditTextWithTitle
    private lateinit var termsText: GarvelinTextView

    /**
     * Recomputed from the view model on each read, so it reflects the latest text only after
     * updateValues has copied it across.
     */
    val canProceed: Boolean
        get() = viewModel.areFieldsValid()

    val guardianConsentsBundle: Bundle
        get() = viewModel.getBundle()

    /**
     * Kept so a repeat tap while offline can dismiss the previous dialog before showing another,
     * instead of stacking them.
     */
    private var connectionDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guardian_data)

        nextButton = findViewById(R.id.nextButton)
        supportText = findViewById(R.id.supportText)
        logoImage = findViewById(R.id.logoImage)
        guardianEmail = findViewById(R.id.guardianEmail)
        guardianFirstName = findViewById(R.id.guardianFirstName)
        guardianLastName = findViewById(R.id.guardianLastName)
        termsText = findViewById(R.id.termsText)

        // Handed to the view model before the logo, country and activation-mode lookups that
        // follow.
        viewModel.intent = intent

        logoImage.setImageDrawable(ContextCompat.getDrawable(this, viewModel.getLogoDrawable()))

        supportText.visibility = View.VISIBLE
        supportText.forCountry(viewModel.getCountryOfResidence())

        nextButton.setOnClickListener {
            // Set and logged on every tap before the flow branches, so a tap that stops for lack
            // of network still counts as entered.
            AppPreferences.setGuardianDataEntered(this, true)
            viewModel.logEnteredParentEmailEvent()
            if (viewModel.isActivationFlow) {
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    // dismiss connection dialog
                    connectionDialog?.let {
                        // Only a dialog still on screen is dismissed; the reference is then
                        // replaced by the new dialog below.
                        if (it.isShowing) {
                            connectionDialog?.dismiss()
                        }
                    }

                    // Activation is not started on this path; the user must tap next again once
                    // connected.
                    connectionDialog = SupportUtility.showTryAgainContactSupportDialog(
                        this,
                        R.string.no_internet_connection,
                        R.string.garvelin_will_automatically_try_again,
                        false
                    ) {
                    }

                } else if (!viewModel.networkCallTriggered) {
                    // Set before activate runs, so a second tap during the request fails the
                    // else-if above and does nothing.
                    setNetworkCallTriggered(true)
                    // This is the same intent object the view model received in onCreate, so the
                    // values added here are visible through it.
                    intent.apply {
                        putStringArrayListExtra("consents", arrayListOf(SignupConsents.MINOR_NO_CONSENTS.value))
                        putExtra("guardianEmail", viewModel.guardianEmail)
                        putExtra("guardianFirstName", viewModel.guardianFirstName)
                        putExtra("guardianLastName", viewModel.guardianLastName)
                    }

                    viewModel.activate(this) { action ->
                        when (action) {
                            is LoginAction.Success -> {
                                FlowCoordinator.proceed(this@SignupGuardianDataActivity)
                            }
                            is LoginAction.Error -> {
                                // Clearing the flag hides the spinner and lets the next tap retry
                                // activation.
                                setNetworkCallTriggered(false)
                                Toast.makeText(this@SignupGuardianDataActivity, action.localizedMessage, Toast.LENGTH_LONG).show()
                            }
                            else -> {}
                        }
                    }
                }
            } else {
                FlowCoordinator.proceed(this@SignupGuardianDataActivity)
            }
        }

        StringUtility.stripTextViewOfUnderline(termsText)

        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Any keystroke in any of the three fields copies all three values and re-checks
            // validity, so the button state matches the whole form.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateValues()
                nextButton.isEnabled = canProceed
            }
        }

        guardianEmail.addTextChangedListener(textWatcher)
        guardianFirstName.addTextChangedListener(textWatcher)
        guardianLastName.addTextChangedListener(textWatcher)
    }

    /**
     * Keeps the flag and spinner in step; the ?. leaves visibility untouched if the layout has no
     * activityIndicator view.
     */
    private fun setNetworkCallTriggered(triggered: Boolean) {
        viewModel.networkCallTriggered = triggered
        val spinner = findViewById<ProgressBar>(R.id.activityIndicator)
        spinner?.visibility = if (viewModel.networkCallTriggered) View.VISIBLE else View.GONE
    }

    /**
     * Copies all three fields every time rather than only the one that changed.
     */
    fun updateValues() {
        viewModel.guardianEmail = guardianEmail.text.toString()
        viewModel.guardianFirstName = guardianFirstName.text.toString()
        viewModel.guardianLastName = guardianLastName.text.toString()
    }
}
