/*
 * Runs the sign-up screen of the first-time flow. It collects an email, a password, an optional
 * proconnect code and, for a minor sign-up, a ticked parent terms box, and passes state and the
 * sign-up call to a view model built through FactoryRegistry. onCreate binds the views, then setup
 * feeds the intent to the view model before initViews reads labels and visibility from it. The
 * button is enabled only while fieldsValid holds, which is rechecked on every email, password or
 * checkbox change. Server errors are shown by populateErrorFields, which runs on resume, on a new
 * intent and through the third callback given to signup.
 */
package com.garvelin.logbook.activity.ftue

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.SignupChecklist
import com.garvelin.logbook.flows.garvelinLoginFlow
import com.garvelin.logbook.ftue.FtueManager
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.utility.ValidationUtil
import com.garvelin.logbook.viewmodel.SignupActivityViewModel
import com.garvelin.ui.views.SupportText
import com.garvelin.util.NetworkUtil
import flavor.DeferredAction
import flavor.FactoryRegistry
import flow.FlowCoordinator
import java.util.Locale

class SignupActivity : FtueBaseActivity(), SignupChecklist {

    private lateinit var logoImage: ImageView
    private lateinit var signUpButton: FtueButton
    private lateinit var emailEditText: FtueEditTextWithTitle
    private lateinit var passwordEditText: FtueEditTextWithTitle
    private lateinit var parentTermsCheckbox: CheckBox
    /**
     * Holds the proconnect code field and its info icon; initViews takes its visibility straight
     * from the view model.
     */
    private lateinit var proconnectLayout: RelativeLayout
    private lateinit var proconnectCode: EditTextWithTitleField
    private lateinit var proconnectInfo: GarvelinTextView
    private lateinit var serverErrorText: GarvelinTextView
    private lateinit var supportText: SupportText

    // The view model is created through the flavor-specific factory
    private val viewModel: SignupActivityViewModel by lazy {
        // The lazy delegate builds this on first access. The anonymous factory ignores modelClass
        // and always returns whatever FactoryRegistry builds for SignupActivityViewModel, so the
        // unchecked cast holds only for that class.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <V : ViewModel> create(modelClass: Class<V>): V {
                @Suppress("UNCHECKED_CAST")
                return FactoryRegistry.create(SignupActivityViewModel::class.java) as V
            }
        }).get(SignupActivityViewModel::class.java)
    }

    /**
     * Each read asks the view model again rather than caching, so the answer follows later changes
     * made by updateIntent.
     */
    override val isGarvelinMinorSignup: Boolean get() =
        viewModel.isGarvelinMinorSignup()

    override val needsConsents: Boolean get() =
        viewModel.needsGdrpConsents()

    val signupBundle: Bundle get() =
        viewModel.getSignupBundle()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.fragment_signup)
        logoImage = findViewById(R.id.logoImage)
        signUpButton = findViewById(R.id.signUpButton)
        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        parentTermsCheckbox = findViewById(R.id.parentTermsCheckbox)
        proconnectLayout = findViewById(R.id.proconnectLayout)
        proconnectCode = findViewById(R.id.proconnectCode)
        proconnectInfo = findViewById(R.id.proconnectInfo)
        serverErrorText = findViewById(R.id.serverErrorText)
        supportText = findViewById(R.id.supportText)
        setup()
    }

    override fun onResume() {
        super.onResume()
        populateErrorFields()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent matters because populateErrorFields reads intent; without
        // this it would keep reading the intent that first started the activity.
        setIntent(intent)
        populateErrorFields()
    }

    /**
     * Both checks must pass to enable sign-up, and for a minor the parent terms box must be ticked.
     */
    private fun fieldsValid(): Boolean =
        ValidationUtil.isEmailValid(emailEditText.text.toString()) &&
            ValidationUtil.isPasswordValid(passwordEditText.text.toString()) &&
            (!viewModel.isGarvelinMinorSignup() || parentTermsCheckbox.isChecked)

    private fun initViews() {
        logoImage.setImageResource(viewModel.getLogoResId())
        signUpButton.setText(viewModel.getButtonTextResId())

        if (viewModel.isGarvelinMinorSignup()) {
            signUpButton.setText(R.string.register)
        }

        proconnectLayout.visibility = viewModel.getProConnectVisibility()

        signUpButton.setOnClickListener {
            // When offline only the dialog appears; no field values reach the view model and no
            // sign-up starts.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                showNoInternetConnectionDialog()
            } else {
                serverErrorText.visibility = View.GONE
                // A new FtueManager is made on every click with enrollment type NONE; a null
                // result makes the !! below throw.
                val ftueManager = FactoryRegistry.create(FtueManager::class.java, this, GKUser.EnrollmentType.NONE)
                viewModel.updateFields(emailEditText.text.toString(), passwordEditText.text.toString(), proconnectCode.text.toString())
                // Clearing the error first means a message from an earlier attempt is not shown
                // again unless something sets it anew.
                viewModel.error = null
                // The first callback ignores both of its arguments and starts the login flow, the
                // second advances the current flow, and the third refreshes the error views.
                viewModel.signup(ftueManager!!, { _, _ -> FlowCoordinator.start(garvelinLoginFlow(), this, null) }, { FlowCoordinator.proceed(this) }, { populateErrorFields() })
            }
        }

        // One watcher is shared by the email and password fields. The proconnect code never
        // affects whether the button is enabled.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                signUpButton.isEnabled = fieldsValid()
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        }

        emailEditText.addTextChangedListener(textWatcher)
        passwordEditText.addTextChangedListener(textWatcher)

        // Ticking matters only for minor sign-ups, but fieldsValid is rechecked on every change so
        // the button follows the box.
        parentTermsCheckbox.setOnCheckedChangeListener { _, _ ->
            signUpButton.isEnabled = fieldsValid()
        }

        proconnectInfo.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.proconnect_code_tooltip_title)
                .setMessage(R.string.proconnect_code_tooltip_body)
                .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .show()
        }

        proconnectCode.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The flag only ever moves from false to true, so later edits leave it set.
                if (!viewModel.proconnectEventTriggered) {
                    viewModel.proconnectEventTriggered = true
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
        })

        // Shows errors for whichever of email and password is invalid, then submits only if the
        // button is already enabled. Returning false leaves the editor action unconsumed.
        proconnectCode.setOnEditorActionListener { _, _, _ ->
            // Show email and password errors
            if (!ValidationUtil.isEmailValid(emailEditText.text.toString())) {
                emailEditText.setError(getString(R.string.enter_a_valid_email_address))
            }
            if (!ValidationUtil.isPasswordValid(passwordEditText.text.toString())) {
                // The message is parsed as HTML and then turned to a plain string, so markup such
                // as entities is resolved but styling is dropped.
                passwordEditText.setError(HtmlCompat.fromHtml(getString(R.string.error_invalid_password), HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
            }

            if (signUpButton.isEnabled)
                signUpButton.performClick()
            false
        }

    }

    internal fun populateErrorFields() {
        // The view model reads the current intent first, so the error checked below reflects it.
        viewModel.updateIntent(intent)

        // Nothing happens when error is null. Otherwise the message is shown, the proconnect code
        // is restored from the view model, and email and password are cleared, which disables the
        // button through the watcher.
        viewModel.error?.let { res ->
            serverErrorText.setText(res)
            serverErrorText.visibility = View.VISIBLE
            proconnectCode.setText(viewModel.proconnect)
            signUpButton.setText(getString(R.string.register))
            emailEditText.setText("")
            passwordEditText.setText("")
        }
    }

    private fun prePopulateDebugFields() {
        val email = (intent.getStringExtra("firstName") + intent.getStringExtra("lastName") + "@example.com").lowercase(Locale.getDefault())
        emailEditText.setText(email)
        val password = "tester1!"
        passwordEditText.setText(password)
        signUpButton.isEnabled = fieldsValid()
    }

    private fun setup() {
        // This must run before initViews, which takes the logo, button text and proconnect
        // visibility from the view model.
        viewModel.updateIntent(intent)
        initViews()

        // Showing the support text and setting its country is handed to DeferredAction.run instead
        // of being done inline with the rest of setup.
        DeferredAction.run {
            supportText.visibility = View.VISIBLE
            supportText.forCountry(viewModel.getCountryOfResidence())
        }
    }

    private fun showNoInternetConnectionDialog() {
        // The null listener still closes the dialog, since AlertDialog buttons dismiss by default.
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.error_check_internet_connection_try_again)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

}
