/*
 * Runs the account-deletion screen. It fills the support text, asks for the password in a dialog,
 * sends it to DeleteAccountActivityViewModel.deactivate, and reacts to the outcome through
 * viewModel.action rather than a return value. A successful deletion switches the screen to a
 * confirmation state that sets the deactivated flag and blocks back navigation, so leaving goes
 * through the Done button, which logs out. The support texts open the view model's support intent.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.DeleteAccountActivityAction
import com.garvelin.logbook.ui.dialog.InputDescriptionDialogView
import com.garvelin.logbook.utility.LogoutUtil
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.DeleteAccountActivityViewModel
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.StringUtility
import org.koin.androidx.viewmodel.ext.android.viewModel

class DeleteAccountActivity : LogbookBaseActivity(), View.OnClickListener {

    private val viewModel by viewModel<DeleteAccountActivityViewModel>()

    // views
    private lateinit var btnDeleteAccount: Button
    private lateinit var deactivateError: GarvelinTextView
    private lateinit var textSupport: GarvelinTextView
    private lateinit var textQuestionsContactSupport: GarvelinTextView
    private lateinit var deleteAccountLabel: LinearLayout
    private lateinit var btnDeleteDone: Button
    private lateinit var deleteConfirmationLabel: LinearLayout
    private lateinit var norwayDataWarningText: GarvelinTextView

    // values
    private var deactivated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_delete_account)

        readAndApplySkin()

        setUpToolbarTitle(R.string.delete_account, isRedesign = isRedesign)

        setUpViews()

        // Runs after setUpViews so the lateinit views exist before the observer touches them.
        observeViewModel()
    }

    private fun setUpViews() {
        btnDeleteAccount = findViewById(R.id.btnDeleteAccount)
        deactivateError = findViewById(R.id.deactivateError)
        textSupport = findViewById(R.id.textSupport)
        textQuestionsContactSupport = findViewById(R.id.textQuestionsContactSupport)
        deleteAccountLabel = findViewById(R.id.deleteAccountLabel)
        btnDeleteDone = findViewById(R.id.btnDeleteDone)
        deleteConfirmationLabel = findViewById(R.id.deleteConfirmationLabel)
        norwayDataWarningText = findViewById(R.id.norwayDataWarningText)

        val color = ContextCompat.getColor(this, R.color.actionPrimary)
        val supportEmail = viewModel.supportEmail
        // Both support labels share this one result: the support email is shown in actionPrimary
        // colour inside the view model's contact text.
        val text = StringUtility.highlightText(viewModel.contactSupportText, supportEmail, color, false)
        textSupport.text = text
        textQuestionsContactSupport.text = text

        textSupport.setOnClickListener(this)
        textQuestionsContactSupport.setOnClickListener(this)
        btnDeleteAccount.setOnClickListener(this)
        btnDeleteDone.setOnClickListener(this)
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.btnDeleteAccount -> {
                val inputView = InputDescriptionDialogView(this).apply {
                    setTitle(R.string.delete_account_question)
                    setDescription(HtmlCompat.fromHtml(
                        getString(R.string.delete_account_dialog_message),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    ))
                    setEditTextTitle(R.string.enter_your_password_to_continue)
                    setInputType(129)
                }

                // Not cancelable, so the dialog closes only through Confirm or Cancel.
                AlertDialog.Builder(this)
                    .setView(inputView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        viewModel.deactivate(inputView.inputValue)
                    }
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        // do nothing
                    }
                    .show()
            }
            R.id.btnDeleteDone -> {
                // The deletion is logged before logout, while this activity is still the context
                // passed to LogoutUtil.
                viewModel.logAccountDeletionDone()
                LogoutUtil.logOut(activity)
            }
            R.id.textSupport, R.id.textQuestionsContactSupport -> showSupportEmailIntent()
        }
    }

    private fun observeViewModel() {
        viewModel.action.observe(this) {
            when (it) {
                DeleteAccountActivityAction.AccountDeleted -> {
                    deactivated = true
                    // Along with the deactivated flag, this keeps the user from navigating away
                    // from the confirmation.
                    supportActionBar?.setHomeButtonEnabled(false)
                    deleteConfirmationLabel.visibility = View.VISIBLE
                    deleteAccountLabel.visibility = View.GONE
                    // The view model decides the visibility of the warning, so it may stay hidden
                    // after a successful deletion.
                    norwayDataWarningText.visibility = viewModel.getNorwayWarningVisibility()
                }
                is DeleteAccountActivityAction.DeletionFailed -> {
                    // On failure the deletion form is shown again so the user can retry. If the
                    // error or its message is null, the error view appears with no text.
                    deleteAccountLabel.visibility = View.VISIBLE
                    deleteConfirmationLabel.visibility = View.GONE
                    deactivateError.text = it.error?.message
                    deactivateError.visibility = View.VISIBLE
                }
                else -> {
                    // do nothing
                }
            }
        }

    }

    private fun showSupportEmailIntent() {
        startActivity(viewModel.supportIntent)
    }

    /**
     * The toolbar is the only view returned as skinnable.
     */
    override fun getSkinnableChildren(): List<View> =
        listOf(findViewById<View>(R.id.toolbar))

    override fun onBackPressed() {
        // Once deactivated, back presses are swallowed. Both the system back key and the toolbar
        // home item route here.
        if (deactivated) {
            // do nothing once the account is deactivated
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                // Returns false even though home was handled.
                return false
            }
        }

        return false
    }
}
