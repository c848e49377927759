/*
 * Runs the screen that collects an email and password, relays each field edit to the view model,
 * enables the next button from the view model's validity check, and reacts to actions and error
 * flags the view model posts. onCreate binds the views before attaching listeners, hands the
 * intent to the view model, then asks it to send the unique code. A network receiver, live only
 * between onResume and onPause, retries nextPage when connectivity returns while the no-connection
 * dialog is showing.
 */
package com.garvelin.logbook.activity.ftue.activation

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueBaseActivity
import com.garvelin.logbook.activity.ftue.LoginAction
import com.garvelin.logbook.model.activity.activation.EmailPasswordActivityAction
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.viewmodel.ftue.activation.EmailPasswordActivityViewModel
import com.garvelin.ui.views.SupportText
import com.garvelin.util.NetworkUtil
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class EmailPasswordActivity : FtueBaseActivity() {

    private val viewModel by viewModel<EmailPasswordActivityViewModel>()

    /**
     * Reads the view model on every access, so the value is never cached here.
     */
    val activationBundle: Bundle
        get() = viewModel.getBundle()

    val cameBackAfterError: Boolean
        get() = viewModel.cameBackAfterError

    val needsSignupConsents: Boolean
        get() = viewModel.getNeedsSignupConsents()

    /**
     * Only set by the no-connection paths; the server-error dialog is not stored, so the network
     * receiver never dismisses it.
     */
    private var connectionDialog: AlertDialog? = null

    private lateinit var emailEditText: FtueEditTextWithTitle
    private lateinit var passwordEditText: FtueEditTextWithTitle
    private lateinit var serverErrorMessage: GarvelinTextView
    private lateinit var nextButton: FtueButton
    private lateinit var supportText: SupportText

    private lateinit var networkChanged: NetworkStateChangedReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_email_password)
        // Views must be bound before setListeners, because the listeners touch these lateinit
        // fields.
        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        serverErrorMessage = findViewById(R.id.serverErrorMessage)
        nextButton = findViewById(R.id.nextButton)
        supportText = findViewById(R.id.supportText)
        setListeners()

        // Logs each extra key with its value, printing NULL for null values.
        intent.extras?.apply {
            keySet().forEach { key ->
                Timber.i("$key : ${get(key) ?: "NULL"}")
            }
        }
        // Set before any observer fires and before sendUniqueCode, which passes this intent to the
        // view model.
        viewModel.intent = intent
        viewModel.action.observe(this) { action ->
            when (action) {
                EmailPasswordActivityAction.NoInternetConnection -> {
                    // Keeping the reference lets the network receiver dismiss this dialog and
                    // retry once the connection returns.
                    connectionDialog = SupportUtility.showTryAgainContactSupportDialog(
                        this,
                        R.string.no_internet_connection,
                        R.string.garvelin_will_automatically_try_again,
                        false
                    ) { sendUniqueCode() }
                }

                is EmailPasswordActivityAction.PatientDetailsReceived -> {
                    emailEditText.setText(action.email)
                    // Clearing the password also fires the text watcher; updateFields then
                    // recomputes validity and hides any error.
                    passwordEditText.setText(null)
                    updateFields()
                }

                EmailPasswordActivityAction.ServerError -> {
                    SupportUtility.showTryAgainContactSupportDialog(
                        this,
                        R.string.error,
                        R.string.something_went_wrong_contact_support,
                        false
                    ) { sendUniqueCode() }
                }

                // An edit later calls updateFields, which hides the message and re-enables the
                // button if the fields are valid.
                EmailPasswordActivityAction.CodeExpired -> {
                    serverErrorMessage.visibility = View.VISIBLE
                    nextButton.isEnabled = false
                }

                else -> {}
            }
        }

        // Only true shows the message; false or null leave its current visibility unchanged.
        viewModel.showError.observe(this) { showError ->
            if (showError == true) {
                showErrorMessage()
            }
        }

        // Retries only while the no-connection dialog is open, and it retries nextPage rather than
        // resending the code.
        networkChanged = NetworkStateChangedReceiver {
            if (NetworkUtil.isNetworkAvailable(this)) {
                if (connectionDialog != null && connectionDialog!!.isShowing) {
                    connectionDialog!!.dismiss()
                    nextPage()
                }
            }
        }

        // Listeners are already attached, so this set triggers updateFields.
        emailEditText.setText(intent.getStringExtra("email"))
        sendUniqueCode()
    }

    override fun onNewIntent(intent: Intent) {
        intent?.let {
            setIntent(intent)
            viewModel.intent = intent
            // A missing extra counts as no error.
            viewModel.cameBackAfterError = intent.getBooleanExtra("activationError", false)

            if (viewModel.cameBackAfterError) {
                showErrorMessage()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the receiver is live only while the screen
        // is resumed.
        unregisterReceiver(networkChanged)
    }

    override fun onResume() {
        super.onResume()
        // Listens for the custom networkChangeAction broadcast; it is registered as exported.
        ContextCompat.registerReceiver(
            this,
            networkChanged,
            IntentFilter("networkChangeAction"),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    /**
     * With no details yet it resends the code; with details and no earlier error it logs and
     * proceeds; after an error it activates, or shows a retry dialog when offline.
     */
    private fun nextPage() {
        if (viewModel.hasPatientDetails) {
            if (viewModel.cameBackAfterError) {
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    // The old dialog is dismissed first so only the newest one is referenced and
                    // shown.
                    if (connectionDialog != null && connectionDialog!!.isShowing) {
                        connectionDialog!!.dismiss()
                    }
                    connectionDialog = SupportUtility.showTryAgainContactSupportDialog(
                        this,
                        R.string.no_internet_connection,
                        R.string.garvelin_will_automatically_try_again,
                        false
                    ) { nextPage() }
                } else {
                    // Success hands off to the view model; Error shows the message; any other
                    // action is ignored.
                    viewModel.activate(this) { action ->
                        when (action) {
                            is LoginAction.Success -> {
                                viewModel.handleActivationSuccess(this)
                            }
                            is LoginAction.Error -> {
                                showErrorMessage()
                            }
                            else -> {}
                        }
                    }
                }
            } else {
                viewModel.logEvent(EventLoggingConstants.AnalyticsEvent.ACTIVATION_QR_CODE_ENTERED_PASSWORD)
                FlowCoordinator.proceed(this)
            }
        } else {
            sendUniqueCode()
        }
    }

    /**
     * Public so the dialog retry lambdas and nextPage can call it.
     */
    fun sendUniqueCode() {
        viewModel.checkCountryAndSendUniqueCode(intent)
    }

    private fun setListeners() {
        val textChangeListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateFields()
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }

        emailEditText.addTextChangedListener(textChangeListener)
        passwordEditText.addTextChangedListener(textChangeListener)

        nextButton.setOnClickListener { nextPage() }
    }

    private fun showErrorMessage() {
        serverErrorMessage.visibility = View.VISIBLE
    }

    /**
     * Runs on every keystroke in either field and when details arrive.
     */
    private fun updateFields() {
        serverErrorMessage.visibility = View.GONE // hide the error when the user changes the values

        viewModel.email = emailEditText.text.toString()
        viewModel.password = passwordEditText.text.toString()

        // Example: after CodeExpired disabled the button, typing into either field sets it from
        // getFieldsValid again.
        nextButton.isEnabled = viewModel.getFieldsValid()

        // The support text is refreshed from the view model's country on every update.
        supportText.forCountry(viewModel.countryOfResidence)
    }
}
