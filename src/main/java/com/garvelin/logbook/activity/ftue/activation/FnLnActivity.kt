/*
 * Drives the activation step where the user confirms a first and last name. On create it binds the
 * views, hooks text and button listeners, observes view model actions and then calls
 * checkCountryAndSendUniqueCode on the view model with the launch intent. Each action either fills
 * the name fields, shows a retry dialog, or marks the code as expired and disables Next. Edits are
 * copied into the view model, which fieldsValid then reads to enable Next. A network receiver,
 * registered in onResume and unregistered in onPause, reruns the request once the no-internet
 * dialog is up and the network returns.
 */
package com.garvelin.logbook.activity.ftue.activation

import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueBaseActivity
import com.garvelin.logbook.model.activity.activation.FnLnActivityAction
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.viewmodel.ftue.activation.FnLnActivityViewModel
import com.garvelin.ui.views.SupportText
import com.garvelin.util.NetworkUtil
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class FnLnActivity : FtueBaseActivity() {
    companion object {
        /**
         * The receiver's IntentFilter matches only broadcasts carrying this action string.
         */
        private const val NETWORK_CHANGE_ACTION = "networkChangeAction"
    }

    private val viewModel by viewModel<FnLnActivityViewModel>()
    private lateinit var firstNameEditText: FtueEditTextWithTitle
    private lateinit var lastNameEditText: FtueEditTextWithTitle
    private lateinit var serverErrorMessage: GarvelinTextView
    private lateinit var nextButton: FtueButton
    private lateinit var supportText: SupportText
    private lateinit var networkChanged: NetworkStateChangedReceiver

    /**
     * Only the no-internet dialog is stored here; the server-error dialog is not, so a returning
     * network never dismisses or retries it.
     */
    private var connectionDialog: AlertDialog? = null

    /**
     * Next is enabled only when the expiry message is hidden, the unique code is non-empty and
     * both names are non-empty. Once CodeExpired shows the message, this file never hides it, so
     * Next stays disabled.
     */
    private fun fieldsValid() = serverErrorMessage.visibility != View.VISIBLE &&
        viewModel.uniqueCode.isNotEmpty() &&
        viewModel.firstName.isNotEmpty() &&
        !viewModel.lastName.isNullOrEmpty()

    fun sendUniqueCode() {
        viewModel.checkCountryAndSendUniqueCode(intent)
    }

    private fun setListeners() {
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Both fields share this watcher, so any edit to either one reruns updateFields.
            override fun afterTextChanged(s: Editable?) = updateFields()
        }
        firstNameEditText.addTextChangedListener(textWatcher)
        lastNameEditText.addTextChangedListener(textWatcher)
        nextButton.setOnClickListener {
            viewModel.logEvent(EventLoggingConstants.AnalyticsEvent.ACTIVATION_MOBILE_VERIFIED_NAME)
            FlowCoordinator.proceed(this)
        }
        // Returning true for IME_ACTION_NEXT consumes that action on the last-name field; any
        // other action returns false and is left to default handling.
        lastNameEditText.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_NEXT
        }
    }

    /**
     * The view model must be updated before fieldsValid runs, because fieldsValid checks the view
     * model's values rather than the text in the views.
     */
    private fun updateFields() {
        viewModel.firstName = firstNameEditText.text.toString()
        viewModel.lastName = lastNameEditText.text.toString()
        nextButton.isEnabled = fieldsValid()

        supportText.forCountry(viewModel.countryOfResidence)
    }

    fun getActivationBundle(): Bundle = viewModel.bundle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_fn_ln)

        firstNameEditText = findViewById<FtueEditTextWithTitle>(R.id.firstNameEditText)
        lastNameEditText = findViewById<FtueEditTextWithTitle>(R.id.lastNameEditText)
        serverErrorMessage = findViewById<GarvelinTextView>(R.id.serverErrorMessage)
        nextButton = findViewById<FtueButton>(R.id.nextButton)
        supportText = findViewById<SupportText>(R.id.supportText)
        firstNameEditText.resetTextInputLayout()
        lastNameEditText.resetTextInputLayout()
        // A retry happens only if the network is available and the no-internet dialog is showing.
        // Dismissing it first means later broadcasts do nothing until a new dialog appears.
        networkChanged = NetworkStateChangedReceiver {
            if (NetworkUtil.isNetworkAvailable(this)) {
                if (connectionDialog?.isShowing == true) {
                    connectionDialog?.dismiss()
                    sendUniqueCode()
                }
            }
        }
        setListeners()
        viewModel.action.observe(this) {
            when (it) {
                FnLnActivityAction.NoInternetConnection -> {
                    connectionDialog = SupportUtility.showTryAgainContactSupportDialog(
                        this,
                        R.string.no_internet_connection,
                        R.string.garvelin_will_automatically_try_again,
                        false
                    ) { sendUniqueCode() }
                }
                is FnLnActivityAction.PatientDetailsReceived -> {
                    firstNameEditText.setText(it.firstName)
                    lastNameEditText.setText(it.lastName)
                    // Each setText above already fired the watcher; this call syncs once more
                    // after both names are in place.
                    updateFields()
                }
                FnLnActivityAction.ServerError -> {
                    SupportUtility.showTryAgainContactSupportDialog(
                        this,
                        R.string.error,
                        R.string.something_went_wrong_contact_support,
                        false
                    ) { sendUniqueCode() }
                }
                FnLnActivityAction.CodeExpired -> {
                    serverErrorMessage.visibility = View.VISIBLE
                    nextButton.isEnabled = false
                }
                else -> {}
            }
        }
        // The first request is sent only after the observer above is attached, so its result
        // reaches the when block.
        sendUniqueCode()
    }

    override fun onPause() {
        super.onPause()
        // This must stay paired with the registration in onResume; unregistering a receiver that
        // is not registered throws.
        this.unregisterReceiver(networkChanged)
    }

    override fun onResume() {
        super.onResume()
        // The receiver is exported, so broadcasts from other apps with the matching action can
        // also reach it while the screen is resumed.
        ContextCompat.registerReceiver(
            this,
            networkChanged,
            IntentFilter(NETWORK_CHANGE_ACTION),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }
}
