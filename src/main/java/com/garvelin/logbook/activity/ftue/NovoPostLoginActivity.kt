/*
 * Runs the post-login screen that collects a phone number, a date of birth and SMS consent, then
 * moves the user on to the next step. The view model is set up from the launching intent and
 * supplies the starting values, the logo and the checks that enable controls. Each edit to the
 * phone field re-checks whether the SMS checkbox and the Next button are enabled. Pressing Next
 * passes the phone number and checkbox state to the view model, then calls
 * FlowCoordinator.proceed.
 */
package com.garvelin.logbook.activity.ftue

import android.os.Bundle
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.DialogUtility
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.ui.PhoneEditText
import com.garvelin.logbook.ui.dialog.SmsModal
import com.garvelin.logbook.viewmodel.ftue.NovoPostLoginActivityViewModel
import com.garvelin.util.StringUtility
import flow.FlowCoordinator

class NovoPostLoginActivity : FtueBaseActivity() {

    private val viewModel: NovoPostLoginActivityViewModel by flavoredViewModel(this)

    /**
     * Puts two spans on the consent label. The first covers the label text with the SMS phrase
     * removed and toggles the checkbox. The second covers the phrase itself and opens SmsModal.
     * The label text must already be set, as onCreate does first, because the first span's text is
     * read from it.
     */
    private fun setSmsCheckboxLinks() {
        // The text around the "sms messages" link toggles the checkbox
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                // A disabled checkbox also ignores taps on its label.
                if (smsCheckBox.isEnabled) {
                    smsCheckBox.performClick()
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Uses the label's own colour with no underline, so this part does not look like a
                // link.
                ds.color = smsCheckBoxText.currentTextColor
                ds.isUnderlineText = false
            }
        }
        val clickableSpanWrapper = StringUtility.ClickableSpanWrapper(
            clickableSpan,
            smsCheckBoxText.text.toString().replace(getString(R.string.sms_messages), "")
        )
        val clickableSpan2 = object : ClickableSpan() {
            override fun onClick(textView: View) {
                SmsModal.show(this@NovoPostLoginActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(this@NovoPostLoginActivity, R.color.actionPrimary)
                ds.isUnderlineText = false
            }
        }
        val clickableSpanWrapper2 =
            StringUtility.ClickableSpanWrapper(clickableSpan2, getString(R.string.sms_messages))

        StringUtility.addClickableSpans(
            smsCheckBoxText,
            arrayOf(
                clickableSpanWrapper,
                clickableSpanWrapper2
            )
        )
    }

    private lateinit var logoImage: ImageView
    private lateinit var phoneEditText: PhoneEditText
    private lateinit var dobEditText: FtueEditTextWithTitle
    private lateinit var smsCheckBox: CheckBox
    private lateinit var smsCheckBoxText: GarvelinTextView
    private lateinit var nextButton: FtueButton

    /**
     * Opens the picker at viewModel.selectedDate and writes the view model's formatted date into
     * the field.
     */
    private fun showDatePicker() {
        DialogUtility.showDatePicker(
            this,
            viewModel.selectedDate,
            false
        ) { _, year, monthOfYear, dayOfMonth ->
            dobEditText.setText(
                viewModel.getFormattedDateFromPicker(
                    year,
                    monthOfYear,
                    dayOfMonth
                )
            )
        }
    }

    private fun updateNextButton() {
        nextButton.isEnabled = viewModel.nextButtonEnabled(phoneEditText)
    }

    /**
     * A phone number the view model rejects disables the box and clears any tick. The value sent
     * to storeUserData then matches what the user sees.
     */
    private fun updateSmsCheckBox() {
        smsCheckBox.isEnabled = viewModel.smsCheckBoxEnabled(phoneEditText.getPhoneNumber())
        if (!smsCheckBox.isEnabled) {
            smsCheckBox.isChecked = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novo_post_login)

        dobEditText = findViewById(R.id.dobEditText)
        phoneEditText = findViewById(R.id.phoneEditText)
        smsCheckBox = findViewById(R.id.smsCheckBox)
        smsCheckBoxText = findViewById(R.id.smsCheckBoxText)
        nextButton = findViewById(R.id.nextButton)
        logoImage = findViewById(R.id.logoImage)

        viewModel.setUp(intent)

        // If the view model already has a date of birth, it is filled in and the field is hidden,
        // so it is not asked for again.
        viewModel.userDob?.let { dob ->
            dobEditText.setText(dob)
            dobEditText.visibility = View.GONE
        }

        // With focus turned off, a tap goes to the click listener and opens the picker instead of
        // the keyboard.
        dobEditText.isFocusable = false
        // Set before the change listener is attached, so a restored ticked state does not open
        // SmsModal.
        smsCheckBox.isChecked = viewModel.isSmsChecked
        logoImage.setImageResource(viewModel.getLogoImageRes())

        smsCheckBoxText.text = StringUtility.colorSectionOfText(
            getString(R.string.i_agree_to_receive_sms),
            ContextCompat.getColor(this, R.color.actionPrimary),
            getString(R.string.sms_messages)
        )

        // Sets the button's starting state, since the watcher only runs after the first edit.
        updateNextButton()

        nextButton.setOnClickListener {
            viewModel.storeUserData(phoneEditText.getPhoneNumber(), smsCheckBox.isChecked)
            FlowCoordinator.proceed(this)
        }

        dobEditText.setOnClickListener {
            showDatePicker()
        }

        // Ticking the box by hand or through the label span opens SmsModal. Unticking does
        // nothing.
        smsCheckBox.setOnCheckedChangeListener { _, b ->
            if (b) SmsModal.show(this)
        }

        setSmsCheckboxLinks()

        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Updates the checkbox before the button, so the button check sees the updated
            // checkbox state.
            override fun afterTextChanged(s: Editable) {
                updateSmsCheckBox()
                updateNextButton()
            }
        })

        phoneEditText.setMask(PhoneEditText.PhoneMask.USA)
    }
}
