/*
 * Lets the user ask for a password reset for an email address. The view model comes from
 * FlavorRegistry through a custom factory. The submit button is enabled only while ValidationUtil
 * accepts the typed email. Tapping it checks the network before calling resetPassword. The screen
 * then watches the view model's success LiveData: true shows the success message and closes the
 * screen, and false shows a server error toast.
 */
package com.garvelin.logbook.activity.ftue

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.utility.ValidationUtil
import com.garvelin.logbook.viewmodel.ftue.ForgotPasswordActivityViewModel
import com.garvelin.util.NetworkUtil
import flavor.FlavorRegistry

class ForgotPasswordActivity : FtueBaseActivity() {

    private lateinit var logoImage: ImageView
    private lateinit var emailEditText: FtueEditTextWithTitle
    private lateinit var submitButton: Button

    /**
     * Created on first use. The factory asks FlavorRegistry for the instance instead of calling a
     * constructor, and ViewModelProvider returns the kept instance on later calls, so the factory
     * runs only when none is stored yet.
     */
    private val viewModel: ForgotPasswordActivityViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return FlavorRegistry.of(ForgotPasswordActivityViewModel::class.java, this@ForgotPasswordActivity) as T
            }
        })[ForgotPasswordActivityViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        logoImage = findViewById(R.id.logoImage)
        emailEditText = findViewById(R.id.emailEditText)
        submitButton = findViewById(R.id.submitButton)

        logoImage.setImageResource(viewModel.getLogoResId())

        // The watcher is registered before the setText call below, so the prefilled address is
        // checked at once and the button starts enabled only if that address passes
        // ValidationUtil.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                submitButton.isEnabled = ValidationUtil.isEmailValid(emailEditText.text.toString())
            }
        })
        // The email typed on the login screen (its "email" extra).
        emailEditText.setText(intent.getStringExtra("email"))

        // The text is read at tap time, so edits made after prefilling are what gets sent.
        submitButton.setOnClickListener {
            forgotPassword(emailEditText.text.toString())
        }

        // A success emission shows the message and then closes the screen; a failure shows the error.
        viewModel.success.observe(this, Observer { sent ->
            if (!sent) {
                Toast.makeText(this, R.string.error_making_server_request, Toast.LENGTH_LONG).show()
                return@Observer
            }
            showForgotPasswordMessage()
            finish()
        })
    }

    private fun forgotPassword(email: String) {
        // Nothing is sent while offline. The dialog's OK button only dismisses it, and the user
        // has to tap submit again.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            // show no internet connection alert
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(R.string.no_network_connection_title)
                .setMessage(R.string.no_network_connection)
                .setPositiveButton(R.string.ok, null)
                .show()
        } else {
            viewModel.resetPassword(email)
        }
    }

    private fun showForgotPasswordMessage() {
        // Shows the view model's successMessage as it stands when the success emission arrives.
        Toast.makeText(this, viewModel.successMessage, Toast.LENGTH_LONG).show()
    }

}
