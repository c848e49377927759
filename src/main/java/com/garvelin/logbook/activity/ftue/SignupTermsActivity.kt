/*
 * Shows the sign-up terms screen: required terms and privacy checkboxes, an optional updates
 * checkbox and, in some flows, an SMS consent row, then sends the choices onward when the user
 * continues. onCreate binds the views, asks the view model which flow is active and shapes the
 * layout for it. Checkbox changes gate the continue buttons, and a tap runs nextPage, which saves
 * consents and either activates, signs up or proceeds straight away. The in-flight flag lives in
 * the view model. A broadcast receiver, registered only between onResume and onPause, retries
 * nextPage when the connection returns.
 */
package com.garvelin.logbook.activity.ftue

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.i18n.isUsingNonWesternNumerals
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.TermsChecklist
import com.garvelin.logbook.flows.garvelinLoginFlow
import com.garvelin.logbook.ftue.FtueManager
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.dialog.SmsModal
import com.garvelin.logbook.viewmodel.ftue.SignupTermsActivityViewModel
import com.garvelin.networking.ApiListener
import com.garvelin.ui.views.SupportText
import com.garvelin.util.GKConfig
import com.garvelin.util.NetworkUtil
import com.garvelin.util.StringUtility

import flavor.FactoryRegistry
import flow.FlowCoordinator

import java.util.Locale

import org.koin.androidx.viewmodel.ext.android.viewModel

@SuppressLint("SetTextI18n")
class SignupTermsActivity : FtueBaseActivity(),
    TermsChecklist {
    /**
     * Supplied by Koin, so state kept here, such as the in-flight flag and smsChecked, lives in
     * the ViewModel rather than in the activity.
     */
    private val viewModel: SignupTermsActivityViewModel by viewModel()

    private lateinit var logoImage: ImageView
    private lateinit var policyText: GarvelinTextView
    private lateinit var termsText: GarvelinTextView
    private lateinit var signUpMargins: View
    private lateinit var privacyPolicyCheckBox: CheckBox
    private lateinit var termsCheckBox: CheckBox
    private lateinit var updatesCheckBox: CheckBox
    private lateinit var smsCheckBox: CheckBox
    private lateinit var smsCheckboxLayout: LinearLayout
    private lateinit var nextButton: FtueButton
    private lateinit var nextButtonBlue: FtueButton
    private lateinit var supportText: SupportText
    private lateinit var termsCheckBoxLayout: FrameLayout
    private lateinit var privacyPolicyCheckBoxLayout: FrameLayout
    private lateinit var activationLabelContainer: LinearLayout
    private lateinit var updatesCheckBoxLayout: FrameLayout
    private lateinit var smsCheckboxText: GarvelinTextView
    private lateinit var updatesText: GarvelinTextView
    /**
     * Created in onCreate and registered in onResume, so it must be assigned before the first
     * onResume.
     */
    private lateinit var networkChanged: NetworkStateChangedReceiver
    /**
     * Holds the offline dialog so a retry can dismiss it and only one copy is ever on screen.
     */
    private var connectionDialog: AlertDialog? = null

    /**
     * Built anew on each read from the live checkbox states, so it always reflects the latest
     * taps; the SMS value comes from viewModel.smsChecked, which the SMS checkbox listener keeps
     * in step.
     */
    private val consents: ConsentGroup get() = ConsentGroup(
        updatesCheckBox.isChecked,
        termsCheckBox.isChecked,
        privacyPolicyCheckBox.isChecked,
        viewModel.smsChecked
    )

    private fun nextPage() {
        // The branch order matters. The isNovoInboundUserFlow path runs before the in-flight
        // guard, so repeated taps there each save, log and proceed.
        when {
            viewModel.isNovoInboundUserFlow() -> {
                viewModel.saveConsentsAndServerSync(consents)
                EventLogging.logBrazeEvent(EventLoggingConstants.BrazeEvent.C4C_DECOMMISSION_GARVELIN_TOS_ACCEPT)
                FlowCoordinator.proceed(this)
            }
            // Drops taps while a save, activation or sign-up is still pending.
            viewModel.networkCallTriggered -> return
            else -> {
                // Goes through the setter below, which also shows the progress bar in the
                // activation flow.
                networkCallTriggered = true

                // When saveConsents returns null, nothing further happens and the flag stays set.
                viewModel.saveConsents(consents)?.let { bundle ->
                    if (viewModel.isActivationFlow()) {
                        if (!NetworkUtil.isNetworkAvailable(this)) {
                            // Any earlier offline dialog is dismissed first, so a repeat attempt
                            // while offline replaces it instead of stacking another.
                            if (connectionDialog != null && connectionDialog!!.isShowing) {
                                connectionDialog!!.dismiss()
                            }
                            // Cleared before the dialog appears so that its retry callback, or the
                            // network receiver, can get past the guard above when it calls
                            // nextPage.
                            networkCallTriggered = false
                            connectionDialog = SupportUtility.showTryAgainContactSupportDialog(
                                this,
                                R.string.no_internet_connection,
                                R.string.garvelin_will_automatically_try_again,
                                false
                            ) { nextPage() }
                        } else {
                            // The consent bundle is merged into this activity's intent extras
                            // before activation is requested.
                            intent.putExtras(bundle)
                            viewModel.activate(this) {
                                when (it) {
                                    is LoginAction.Success -> viewModel.handleActivationSuccess(this)
                                    is LoginAction.Error -> {
                                        // Only the error path clears the flag, so the user can try
                                        // again after the toast.
                                        networkCallTriggered = false
                                        Toast.makeText(this, it.localizedMessage, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                    } else {
                        // The manager comes from FactoryRegistry with EnrollmentType.NONE and is
                        // cast to FtueManager.
                        val manager =
                            FactoryRegistry.createWithMixins(
                                FtueManager::class.java, this, GKUser.EnrollmentType.NONE
                            ) as FtueManager
                        manager.signUp(bundle, object : ApiListener<Bundle?>() {
                            override fun onError(e: Throwable?) {
                                // The message is kept on the view model, where hasError reads it,
                                // and the flow still proceeds, so later steps can check it.
                                viewModel.error = e?.localizedMessage
                                networkCallTriggered = false
                                FlowCoordinator.proceed(this@SignupTermsActivity)
                            }

                            override fun onSuccess(bundle: Bundle?) {
                                FlowCoordinator.proceed(this@SignupTermsActivity)
                            }

                            // The trailing two-argument callback starts garvelinLoginFlow instead
                            // of proceeding in the current flow.
                            override fun onPreExecute() {}
                        }) { _, _ ->
                            FlowCoordinator.start(
                                garvelinLoginFlow(),
                                this,
                                null
                            )
                        }
                    }
                }
            }
        }
    }

    private fun updateButton() {
        // Both required boxes must be ticked and the updates box plays no part. For example, terms
        // ticked with privacy unticked leaves both buttons disabled. This runs only from the
        // check-change listeners.
        val enabled = termsCheckBox.isChecked && privacyPolicyCheckBox.isChecked
        nextButtonBlue.isEnabled = enabled
        nextButton.isEnabled = enabled
    }

    /**
     * Null or empty messages both count as no error.
     */
    override val hasError: Boolean get() = viewModel.error?.isNotEmpty() ?: false

    private fun openLink(url: String) {
        // ActivityNotFoundException means no installed app can handle the intent, so an error
        // dialog is shown instead of crashing.
        try {
            startActivity(viewModel.getIntent(url))
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.could_not_open_link)
                    .setPositiveButton(R.string.ok, null)
                    .show()
        }
    }

    /**
     * Read fresh from the view model on every access.
     */
    val signupTermsBundle: Bundle
        get() = viewModel.getSignupTermsBundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_terms)
        logoImage = findViewById(R.id.logoImage)
        policyText = findViewById(R.id.policyText)
        termsText = findViewById(R.id.termsText)
        signUpMargins = findViewById(R.id.signUpMargins)
        privacyPolicyCheckBox = findViewById(R.id.privacyPolicyCheckBox)
        termsCheckBox = findViewById(R.id.termsCheckBox)
        updatesCheckBox = findViewById(R.id.updatesCheckBox)
        smsCheckBox = findViewById(R.id.smsCheckBox)
        smsCheckboxLayout = findViewById(R.id.smsCheckboxLayout)
        nextButton = findViewById(R.id.nextButton)
        nextButtonBlue = findViewById(R.id.nextButtonBlue)
        supportText = findViewById(R.id.supportText)
        termsCheckBoxLayout = findViewById(R.id.termsCheckBoxLayout)
        privacyPolicyCheckBoxLayout = findViewById(R.id.privacyPolicyCheckBoxLayout)
        activationLabelContainer = findViewById(R.id.activationLabelContainer)
        updatesCheckBoxLayout = findViewById(R.id.updatesCheckBoxLayout)
        smsCheckboxText = findViewById(R.id.smsCheckboxText)
        updatesText = findViewById(R.id.updatesText)

        // Must run before the flow checks below, which all depend on state read from the intent.
        viewModel.setUp(intent)

        val actionPrimaryColor = ContextCompat.getColor(this, R.color.actionPrimary)
        // In locales with non-Western numerals the strings are rendered from their own HTML
        // markup. Elsewhere, only the part matching the privacy_notice or terms_of_use string is
        // tinted with actionPrimary.
        if (Locale.getDefault().isUsingNonWesternNumerals) {
            policyText.text = Html.fromHtml(getString(R.string.i_agree_to_garvelin_privacy_policy), Html.FROM_HTML_MODE_LEGACY)
            termsText.text = Html.fromHtml(getString(R.string.i_agree_to_garvelin_terms), Html.FROM_HTML_MODE_LEGACY)
        } else {
            policyText.text = StringUtility.colorSectionOfText(
                getString(R.string.i_agree_to_garvelin_privacy_policy),
                actionPrimaryColor, getString(R.string.privacy_notice)
            )
            termsText.text = StringUtility.colorSectionOfText(
                getString(R.string.i_agree_to_garvelin_terms),
                actionPrimaryColor, getString(R.string.terms_of_use)
            )
        }

        logoImage.setImageResource(viewModel.getLogoDrawable())

        // Activation is tested first, so it wins if the Novo check would also pass.
        when {
            viewModel.isActivationFlow() -> {
                signUpMargins.visibility = View.GONE
                nextButton.text = getString(R.string.activate)
                supportText.visibility = View.VISIBLE
                supportText.forCountry(viewModel.getCountryOfResidence())
            }
            viewModel.isNovoInboundUserFlow() -> {
                signUpMargins.visibility = View.GONE
                logoImage.setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.garvelin_logo_better_together
                    )
                )
                nextButton.visibility = View.GONE
                nextButtonBlue.visibility = View.VISIBLE
                nextButtonBlue.text = getString(R.string.continue_button)
                setupSmsCheckbox()
            }
            else -> {
                activationLabelContainer.visibility = View.GONE
                signUpMargins.visibility = View.GONE
                nextButton.text = getString(R.string.register)

                // When GKConfig.isGarvelin is false, no SMS row is set up and the support text is
                // hidden.
                if (GKConfig.isGarvelin(this)) setupSmsCheckbox()
                else supportText.visibility = View.GONE
            }
        }
        // Retries the pending request once the connection is back while the offline dialog is shown
        networkChanged = NetworkStateChangedReceiver {
            // Nothing is retried unless the offline dialog is still showing. The flag is cleared
            // before nextPage, which would otherwise return early through its guard.
            if (NetworkUtil.isNetworkAvailable(this@SignupTermsActivity)) {
                if (connectionDialog != null && connectionDialog!!.isShowing) {
                    networkCallTriggered = false
                    connectionDialog!!.dismiss()
                    nextPage()
                }
            }
        }
        // One listener is shared by all three checkboxes, so any change recomputes the buttons'
        // enabled state.
        val checkedChangeListener = CompoundButton.OnCheckedChangeListener { _, _ -> updateButton() }
        // Tapping anywhere on a row toggles its checkbox, which in turn fires the checked
        // listener.
        termsCheckBoxLayout.setOnClickListener { termsCheckBox.isChecked = !termsCheckBox.isChecked }
        privacyPolicyCheckBoxLayout.setOnClickListener { privacyPolicyCheckBox.isChecked = !privacyPolicyCheckBox.isChecked }
        updatesCheckBoxLayout.setOnClickListener { updatesCheckBox.isChecked = !updatesCheckBox.isChecked }
        termsCheckBox.setOnCheckedChangeListener(checkedChangeListener)
        privacyPolicyCheckBox.setOnCheckedChangeListener(checkedChangeListener)
        updatesCheckBox.setOnCheckedChangeListener(checkedChangeListener)
        termsText.setOnClickListener { openLink(GARVELIN_TERMS_URL) }
        policyText.setOnClickListener { openLink(GARVELIN_PRIVACY_URL) }
        updatesText.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(R.string.garvelin_marketing_communications)
                    .setMessage(viewModel.getGarvelinMarketingMessage())
                    .setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                    .show()
        }

        // The SMS listener is attached after onCreate's earlier setupSmsCheckbox call, so that
        // call's forced uncheck does not pass through it. Outside this branch,
        // viewModel.smsChecked is never updated from the checkbox.
        if (GKConfig.isGarvelin(this))
            smsCheckBox.setOnCheckedChangeListener { _, isChecked: Boolean ->
                viewModel.smsChecked = isChecked
                // On every toggle, viewModel.fragmentDestroyed is cleared after the optional
                // modal.
                if (viewModel.showSmsModal) SmsModal.show(this)
                viewModel.fragmentDestroyed = false
            }

        // Only the Novo branch makes nextButtonBlue visible. While it is GONE, the default button
        // gets the handler; any other visibility gives it to the blue button.
        when (nextButtonBlue.visibility) {
            View.GONE -> nextButton.setOnClickListener { nextPage() }
            else -> nextButtonBlue.setOnClickListener { nextPage() }
        }
    }

    private var networkCallTriggered: Boolean
        get() = viewModel.networkCallTriggered
        set(value) {
            // Kept in the view model so that the nextPage guard and the network receiver see one
            // value.
            viewModel.networkCallTriggered = value
            if (viewModel.isActivationFlow()) {
                // Nullable lookup, so layouts without activityIndicator are skipped.
                val loading = findViewById<ProgressBar?>(R.id.activityIndicator)
                loading?.visibility = when {
                    viewModel.networkCallTriggered -> View.VISIBLE
                    else -> View.GONE
                }
            }
        }

    override fun onPause() {
        super.onPause()
        // Paired with onResume's registration, so broadcasts arrive only while the screen is in
        // the foreground.
        unregisterReceiver(networkChanged)
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED means only broadcasts from within the app with this action reach
        // the receiver.
        registerReceiver(networkChanged, IntentFilter("networkChangeAction"), RECEIVER_NOT_EXPORTED)
    }

    private fun setSmsCheckboxLinks() {
        val checkboxText = smsCheckboxText.text.toString()
        // The agreeing phrase is taken from the row's current text, so this must run after that
        // text is set.
        val clickableAgreeText = viewModel.getAgreeText(checkboxText, getString(R.string.sms_messages))
        val smsAgreeClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // A disabled checkbox ignores the tap. performClick toggles it and fires its
                // listener like a direct tap.
                if (smsCheckBox.isEnabled) smsCheckBox.performClick()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Drawn in the label's own colour without underline, so this part looks like plain
                // text.
                ds.color = smsCheckboxText.currentTextColor
                ds.isUnderlineText = false
            }
        }

        val agreeSpan =
            StringUtility.ClickableSpanWrapper(smsAgreeClickableSpan, clickableAgreeText)

        val clickableSmsText = getString(R.string.sms_messages)
        val smsDisclaimerSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // This second span opens the SMS details modal instead of toggling the checkbox.
                SmsModal.show(activity)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(activity, R.color.actionPrimary)
                ds.isUnderlineText = false
            }
        }

        val smsSpan =
            StringUtility.ClickableSpanWrapper(smsDisclaimerSpan, clickableSmsText)

        // Both spans are applied to the same label in one call.
        StringUtility.addClickableSpans(smsCheckboxText, agreeSpan, smsSpan)
    }

    private fun setupSmsCheckbox() {
        smsCheckboxLayout.visibility = View.VISIBLE
        supportText.visibility = View.VISIBLE
        supportText.forCountry(viewModel.getCountryOfResidence())
        setSmsCheckboxLinks()

        val checkboxEnabled = viewModel.isSmsCheckBoxEnabled()
        // When SMS consent is unavailable, the box is disabled and forced off, so a stale tick
        // cannot be sent.
        smsCheckBox.isEnabled = checkboxEnabled
        if (!checkboxEnabled) smsCheckBox.isChecked = false
    }

    /**
     * Addresses opened through openLink from the terms and privacy labels.
     */
    companion object {
        private const val GARVELIN_PRIVACY_URL = "https://www.garvelin.com/privacy"
        private const val GARVELIN_TERMS_URL = "https://www.garvelin.com/terms-of-use/"
    }
}
