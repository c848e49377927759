/*
 * Collects an email, password and date of birth during account activation and keeps the view
 * model's copies of them current. A shared text watcher sends every field change through
 * updateFields, which hides the server error, copies the text into the view model and enables the
 * next button only when the view model reports valid fields. nextPage either proceeds through the
 * flow or, after a return with an activation error, retries activation. While offline it shows a
 * retry dialog, and a network receiver, registered only between onResume and onPause, resumes the
 * retry once the connection returns.
 */
package com.garvelin.logbook.activity.ftue.activation

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.DialogUtility
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueBaseActivity
import com.garvelin.logbook.activity.ftue.LoginAction
import com.garvelin.logbook.flows.onboardingFlowPostActivation
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.viewmodel.ftue.activation.EmailPasswordDobActivityViewModel
import com.garvelin.ui.views.SupportText
import com.garvelin.util.DateUtil
import com.garvelin.util.NetworkUtil
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class EmailPasswordDobActivity : FtueBaseActivity() {
    private val viewModel: EmailPasswordDobActivityViewModel by viewModel()

    private lateinit var networkChanged: NetworkStateChangedReceiver
    /**
     * The no-connection dialog; the network receiver treats a showing dialog as the sign that a
     * retry is pending.
     */
    private var connectionDialog: AlertDialog? = null
    private lateinit var scrollView: ScrollView
    private lateinit var emailEditText: FtueEditTextWithTitle
    private lateinit var passwordEditText: FtueEditTextWithTitle
    private lateinit var dateOfBirthEditText: FtueEditTextWithTitle
    private lateinit var serverErrorMessage: GarvelinTextView
    private lateinit var nextButton: FtueButton
    private lateinit var supportText: SupportText

    val activationBundle: Bundle
        get() = viewModel.bundle

    val cameBackAfterError: Boolean
        get() = viewModel.cameBackAfterError

    val needsSignupConsents: Boolean
        get() = viewModel.needsSignupConsents

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_email_password_dob)

        scrollView = findViewById(R.id.scrollView)
        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        dateOfBirthEditText = findViewById(R.id.dateOfBirthEditText)
        serverErrorMessage = findViewById(R.id.serverErrorMessage)
        nextButton = findViewById(R.id.nextButton)
        supportText = findViewById(R.id.supportText)

        setListeners()

        // The view model reads its data from the launch intent; onNewIntent replaces it when the
        // activity is reused.
        viewModel.intent = intent

        viewModel.showError.observe(this) {  showError ->
                if (showError) {
                    showErrorMessage()
                }
        }

        // The receiver acts only when the dialog is still showing, so network changes while no
        // retry is pending are ignored. Dismissing before nextPage means a repeated broadcast
        // finds the dialog hidden and does not retry twice.
        networkChanged = NetworkStateChangedReceiver { networkChange ->
            if (NetworkUtil.isNetworkAvailable(this@EmailPasswordDobActivity)) {
                connectionDialog?.let {
                    if (it.isShowing) {
                        it.dismiss()
                        nextPage() //continue by setting the account up
                    }
                }
            }
        }

        // The watcher is already attached, so this setText runs updateFields, which copies the
        // prefilled email into the view model and sets the button state.
        emailEditText.setText(intent.getStringExtra("email"))

        supportText.forCountry(viewModel.countryOfResidence)
    }

    private fun nextPage() {
        // On a first pass, with no error flag, only the registered-profile event is logged before
        // the flow proceeds.
        if (viewModel.cameBackAfterError) {
            // Clearing the flag means a later tap takes the first-pass branch unless a new intent
            // sets it again.
            if (needsSignupConsents && viewModel.containsGuardianData == null) {
                // Guardian data is still missing, so continue the flow without activating
                viewModel.cameBackAfterError = false
                FlowCoordinator.proceed(this)
            } else {
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    connectionDialog?.let { if (it.isShowing) it.dismiss() }
                    // The dialog's retry callback re-enters nextPage, which checks the network
                    // again and may show a fresh dialog.
                    connectionDialog = SupportUtility.showTryAgainContactSupportDialog(
                        this,
                        R.string.no_internet_connection,
                        R.string.garvelin_will_automatically_try_again,
                        false
                    ) { nextPage() }
                } else {
                    // On success the flow either proceeds to the remaining consent steps or starts
                    // post-activation onboarding. Errors reveal the server message, and any other
                    // action is ignored.
                    viewModel.activate(this) { action ->
                        when (action) {
                            is LoginAction.Success -> {
                                if (needsSignupConsents) {
                                    FlowCoordinator.proceed(this)
                                } else {
                                    FlowCoordinator.start(onboardingFlowPostActivation(), this)
                                }
                            }
                            is LoginAction.Error -> showErrorMessage()
                            else -> {}
                        }
                    }
                }
            }
        } else {
            viewModel.logRegisteredProfileEvent()
            FlowCoordinator.proceed(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        intent?.let { intent ->
            setIntent(intent)
            viewModel.intent = intent
            // This defaults to false, so an intent without the extra clears an earlier error
            // state.
            viewModel.cameBackAfterError =
                intent.getBooleanExtra("activationError", false)

            if (viewModel.cameBackAfterError) {
                showErrorMessage()
            }
        }
    }

    private fun setListeners() {
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateFields()
            }
        }
        emailEditText.addTextChangedListener(textWatcher)
        passwordEditText.addTextChangedListener(textWatcher)

        // The field is not focusable, so a tap opens the picker instead of the keyboard, and its
        // text changes only through the picker.
        dateOfBirthEditText.setFocusable(false)
        dateOfBirthEditText.setOnClickListener { showDobPicker() }

        // Watching this field makes the picker's setText revalidate the form.
        dateOfBirthEditText.addTextChangedListener(textWatcher)

        nextButton.setOnClickListener { nextPage() }
    }

    private fun showDobPicker() {
        DialogUtility.showDatePicker(
            this,
            viewModel.dob,
            false
        ) { _, year, monthOfYear, dayOfMonth ->
            val dob = DateUtil.makeDateGMT(year, monthOfYear, dayOfMonth, 0, 0)
            // Store the date before setting the text: setText fires the shared watcher, and
            // updateFields then reads viewModel.getFieldsValid().
            viewModel.dob = dob
            dateOfBirthEditText.setText(LocalizedDateUtil.formatEventDate(dob))
        }
    }

    private fun showErrorMessage() {
        serverErrorMessage.visibility = View.VISIBLE
        // The 500 ms delay gives the newly visible error time to be laid out before the view
        // scrolls to the bottom, where the error sits.
        scrollView.postDelayed({ scrollView.fullScroll(View.FOCUS_DOWN) }, ERROR_SCROLL_DELAY)
    }

    override fun onResume() {
        super.onResume()
        // This pairs with onPause, so the receiver reacts only while the screen is in the
        // foreground and is never unregistered twice.
        ContextCompat.registerReceiver(
            this,
            networkChanged,
            IntentFilter("networkChangeAction"),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(networkChanged)
    }

    private fun updateFields() {
        // Any edit hides the server error, so the error stays visible only until the user changes
        // a field.
        serverErrorMessage.visibility = View.GONE

        // The date of birth is not copied here, because the picker callback has already stored it
        // in the view model.
        viewModel.email = emailEditText.text.toString()
        viewModel.password = passwordEditText.text.toString()
        nextButton.isEnabled = viewModel.getFieldsValid()
    }

    companion object {
        const val ERROR_SCROLL_DELAY = 500L
    }
}
