/*
 * Collects a recipient, a sender, a ten-character fax number and a confirmation email, then sends
 * the File from the launching intent as an eFax through SendEFaxTask. onCreate reads the file
 * extra and then calls setUpHeadersTextViewsAndSpinner, which binds the fields, builds the
 * progress dialog and the failure alert, and wires the send button. A click runs validateFields
 * and, only if it passes, starts the task with sendEFaxListener. That listener shows progress, and
 * on success records a timestamp and closes the screen; on error it shows the alert.
 */
package com.garvelin.logbook.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.garvelin.library.tasks.SendEFaxTask
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.networking.ApiListener
import com.garvelin.ui.utils.isRedesign

import app.preferences.AppPreferences

import java.io.File

class SendFaxActivity : LogbookBaseActivity() {

    companion object {
        const val INTENT_EXTRA_FILE = "extra.file"
    }
    
    /**
     * Null when the intent has no file extra; it is passed to the task unchanged.
     */
    private var pdfFile: File? = null
    
    /**
     * Built once during setup; each failed send calls show on this same builder.
     */
    private var efaxFailedAlertBuilder: AlertDialog.Builder? = null

    private lateinit var progressDialog : ProgressDialog
    
    private lateinit var recipientField  : EditText 
    private lateinit var faxNumberField: EditText 
    private lateinit var senderField: EditText 
    private lateinit var confirmationEmailField: EditText
    
    private fun setUpHeadersTextViewsAndSpinner() {
        recipientField = findViewById(R.id.recipientField)
        faxNumberField = findViewById(R.id.faxNumberField)
        senderField = findViewById(R.id.senderField)
        confirmationEmailField = findViewById(R.id.confirmationEmailField)
        
        progressDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
        progressDialog.setMessage(getString(R.string.sending_efax))
        
        efaxFailedAlertBuilder = AlertDialog.Builder(this)
        efaxFailedAlertBuilder
            ?.setTitle(R.string.efax_send_failed_title)
            ?.setMessage(R.string.efax_send_failed)
            ?.setNeutralButton(R.string.alert_dialog_close, null)
        
        // The confirmation email field gets no watcher, since validateFields never sets an error
        // on it.
        recipientField.addTextChangedListener(clearErrorTextWatcher)
        senderField.addTextChangedListener(clearErrorTextWatcher)
        faxNumberField.addTextChangedListener(clearErrorTextWatcher)
        
        val sendFaxButton: Button  = findViewById(R.id.send_button)
        
        sendFaxButton.setOnClickListener {
            if (validateFields()) {
                val recipient: Editable? = recipientField.text
                val sender: Editable? = senderField.text
                // For example, recipient "Ann" and sender "Bob" give "To: Ann , From: Bob".
                val recipientName = "To: " + recipient + " , From: " + sender
                val endDateDDMMYYYY = pdfFile
                val faxNumber = faxNumberField.text.toString()
                val confirmationEmail = confirmationEmailField.text.toString()
                // Reached only when validation passed; sendEFaxListener handles progress and the
                // result.
                SendEFaxTask(endDateDDMMYYYY, recipientName, faxNumber, confirmationEmail, sendEFaxListener).execute()
            }
        }
    }

    /**
     * Every check runs even after one fails, so all bad fields show their errors at once. For
     * example, an empty sender and a 9-character number set both errors and return false. The
     * confirmation email is never checked.
     */
    private fun validateFields(): Boolean {
        var valid = true
        
        val recipient = recipientField.text.toString()

        val sender = senderField.text.toString()

        val faxNumberDisplay = faxNumberField.text.toString()

        if (recipient.isEmpty()) {
            recipientField.error = getString(R.string.efax_no_recipient)
            valid = false
        }
        if (sender.isEmpty()) {
            senderField.error = getString(R.string.efax_no_sender)
            valid = false
        }
        // the fax number must be exactly 10 characters long
        return if (faxNumberDisplay.length != 10) {
            faxNumberField.error = getString(R.string.efax_no_number)
            false
        } else {
            valid
        }
    }

    private val clearErrorTextWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                       after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                   count: Int) {
            // Shared by the recipient, sender and fax number fields: the changed field's error is
            // cleared, and only once the changed text is non-empty.
            val field = listOf(recipientField, senderField, faxNumberField).firstOrNull { it.text === s }
            if (s.isNotEmpty() && field != null && field.error != null) field.error = null
        }
    }

    private val sendEFaxListener: ApiListener<String?> = object : ApiListener<String?>() {
        override fun onPreExecute() {
            progressDialog.show()
        }

        // The timestamp is saved and the toast queued before finish, because nothing in this
        // activity runs after it closes.
        override fun onSuccess(data: String?) {
            AppPreferences.setNewEFaxTimestamp(this@SendFaxActivity)
            Toast.makeText(this@SendFaxActivity, R.string.efax_sent_successfully, Toast.LENGTH_LONG).show()
            progressDialog.dismiss()
            finish()
        }

        override fun onError(throwable: Throwable?) {
            // Hiding keeps the dialog object, so the next attempt's onPreExecute can show it
            // again.
            progressDialog.hide()
            efaxFailedAlertBuilder?.show()
        }
    }

    override fun getSkinnableChildren() = listOf(findViewById<View>(R.id.toolbar))
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send_fax)
        
        val data = intent.extras
        // A missing bundle or extra leaves pdfFile null, while an extra that is not a File throws
        // ClassCastException here.
        pdfFile = data?.get(INTENT_EXTRA_FILE) as File?

        setUpToolbarTitle(R.string.send_efax, isRedesign = isRedesign)

        // Must follow setContentView, because it looks up views from the send_fax layout.
        setUpHeadersTextViewsAndSpinner()

    }

    /**
     * The toolbar home button acts as back, and false is returned for every item, home included.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.onBackPressed()
        }
        return false
    }
}
