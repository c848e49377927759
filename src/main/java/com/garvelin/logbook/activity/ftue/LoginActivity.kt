/*
 * Drives the login screen: it binds the layout's views, feeds every email or password edit into
 * the view model, and lets the view model's validFields decide whether the log-in button is
 * enabled. A tap on log in passes a callback to the view model's login, which reports progress,
 * success or error. On success the returned bundle goes into flowBundle, and then FlowCoordinator
 * proceeds from this activity. The progress bar appears at once when work starts and hides after a
 * short delay when it ends. The sign-up link starts the signup flow, and the forgot-password link
 * opens an intent built by the view model.
 */
package com.garvelin.logbook.activity.ftue

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.LoginChecklist
import com.garvelin.logbook.flows.signupFlow
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.viewmodel.LoginActivityViewModel
import com.garvelin.util.MockUtil
import com.google.android.material.progressindicator.LinearProgressIndicator
import flavor.DeferredAction
import flavor.FactoryRegistry
import flow.FlowCoordinator
import org.koin.android.ext.android.get

class LoginActivity : FtueBaseActivity(), LoginChecklist {

    /**
     * Reading flowBundle before a successful login throws UninitializedPropertyAccessException,
     * because it is only assigned in the Success branch.
     */
    lateinit var flowBundle: Bundle

    private val viewModel: LoginActivityViewModel by run {
        // The flavored view model's arguments are resolved when the activity is constructed
        val flavorArgs = arrayOf<Any?>(get<Context>())
        // The Context argument is fetched eagerly when the activity is constructed, but the
        // provider lookup is deferred until the first use of viewModel, at the sign-up visibility
        // call in onCreate.
        lazy {
            ViewModelProvider(
                this,
                object : ViewModelProvider.Factory {
                    // The factory ignores modelClass and always builds a LoginActivityViewModel
                    // through FactoryRegistry; the cast holds only because this provider is asked
                    // for that class alone.
                    override fun <V : ViewModel> create(modelClass: Class<V>): V =
                        FactoryRegistry.create(
                            LoginActivityViewModel::class.java,
                            *flavorArgs
                        ) as V
                }
            )[LoginActivityViewModel::class.java]
        }
    }

    private lateinit var activityIndicator: LinearProgressIndicator
    private lateinit var logoImage: ImageView
    private lateinit var emailEditText: FtueEditTextWithTitle
    private lateinit var passwordEditText: FtueEditTextWithTitle
    private lateinit var serverErrorMessage: GarvelinTextView
    private lateinit var forgotPasswordText: GarvelinTextView
    private lateinit var signUpText: GarvelinTextView
    private lateinit var logInButton: FtueButton
    private val HIDE_DELAY_MS = 333L
    /**
     * A single Runnable instance is kept so that removeCallbacks in showLoadingIndicator can
     * cancel a pending hide.
     */
    private val hideIndicator = Runnable { activityIndicator.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        activityIndicator = findViewById(R.id.activityIndicator)
        logoImage = findViewById(R.id.logoImage)
        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        serverErrorMessage = findViewById(R.id.serverErrorMessage)
        forgotPasswordText = findViewById(R.id.forgotPasswordText)
        signUpText = findViewById(R.id.signUpText)
        logInButton = findViewById(R.id.logInButton)

        setDebugFields()

        signUpText.visibility = viewModel.getSignUpLabelVisibility()

        DeferredAction.schedule {
            logoImage.setImageResource(R.drawable.cro_logo)
        }

        // Returning false leaves the default editor-action handling in place after the click.
        passwordEditText.setOnEditorActionListener { _, _, _ ->
            emailEditText.validateEmail()
            if (logInButton.isEnabled) {
                logInButton.performClick()
            }
            return@setOnEditorActionListener false
        }

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Both fields share this watcher, and each change sends both current texts, so the
            // view model always checks a complete email and password pair.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.updateFields(
                    emailEditText.text.toString(),
                    passwordEditText.text.toString()
                )
            }

            override fun afterTextChanged(s: Editable?) {}
        }

        passwordEditText.addTextChangedListener(textWatcher)
        emailEditText.addTextChangedListener(textWatcher)

        logInButton.setOnClickListener {
            viewModel.login(this) { action ->
                when (action) {
                    is LoginAction.StateChange -> {
                        // Disabling the button while inProgress is true keeps a second login from
                        // starting mid-request.
                        logInButton.isEnabled = !action.inProgress
                        showLoadingIndicator(action.inProgress)
                    }
                    is LoginAction.Success -> {
                        // The bundle is stored before FlowCoordinator.proceed so it is already set when
                        // the activity is handed over.
                        flowBundle = action.bundle
                        logInButton.isEnabled = true
                        FlowCoordinator.proceed(this)
                    }
                    is LoginAction.Error -> {
                        serverErrorMessage.text = action.localizedMessage
                        serverErrorMessage.visibility = action.errorVisibility

                        // The error path resets the indicator and the button itself so that the
                        // user can retry.
                        showLoadingIndicator(false)
                        logInButton.isEnabled = true
                    }
                }
            }
        }

        forgotPasswordText.setOnClickListener {
            goToForgotPassword(emailEditText.text.toString())
        }
        signUpText.setOnClickListener { FlowCoordinator.start(signupFlow(), this, null) }

        viewModel.validFields.observe(this){
            logInButton.isEnabled = it
        }
    }

    private fun setDebugFields() {}

    private fun goToForgotPassword(email: String) {
        this.startActivity(viewModel.getForgotPasswordIntent(email))
    }

    private fun showLoadingIndicator(inProgress: Boolean) {
        // While tests run, the indicator is never shown or hidden.
        if (MockUtil.isRunningTest()) return
        // Example: true, then false, then true again 200 ms later; the second true removes the
        // hide queued for 333 ms, so the bar stays visible without flicker.
        if (inProgress) {
            activityIndicator.removeCallbacks(hideIndicator)
            activityIndicator.visibility = View.VISIBLE
        } else {
            activityIndicator.postDelayed(hideIndicator, HIDE_DELAY_MS)
        }
    }

    /**
     * Each read asks the view model again; no value is cached here.
     */
    override val isInboundNovoUser: Boolean
        get() = viewModel.isInboundNovoUser()
}
