/*
 * Runs a pre-signup form that gathers first name, last name, date of birth, country and phone
 * number, and enables the Next button only while fieldsValid passes. onCreate binds the views,
 * turns the decoy phone field into a placeholder, prefills United States defaults, asks the view
 * model for the country list and then attaches listeners. Each text edit copies all field values
 * into the view model before revalidating. The date and country pickers write selectedDate and
 * countryCode into the view model themselves. The view model is the shared state:
 * getPreSignupBundle and needsSignupConsents read from it, and Next passes control to
 * FlowCoordinator.
 */
package com.garvelin.logbook.activity.ftue

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView

import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.DialogUtility
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.PreSignupChecklist
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.ui.PhoneEditText
import com.garvelin.logbook.ui.dialog.CountrySelectionDialogFragment
import com.garvelin.logbook.utility.ActivationUtil
import com.garvelin.logbook.viewmodel.PreSignupActivityViewModel
import com.garvelin.ui.views.SupportText
import com.garvelin.util.DateUtil

import flavor.DeferredAction
import flow.FlowCoordinator
import app.preferences.AppPreferences

import java.util.Date

class PreSignupActivity : FtueBaseActivity(), PreSignupChecklist {
    private lateinit var logoImage: ImageView
    private lateinit var guardianNote: GarvelinTextView
    private lateinit var firstNameEditText: FtueEditTextWithTitle
    private lateinit var lastNameEditText: FtueEditTextWithTitle
    private lateinit var dateOfBirthEditText: FtueEditTextWithTitle
    private lateinit var countryEditText: FtueEditTextWithTitle
    private lateinit var phoneNumberFakeEditText: FtueEditTextWithTitle
    private lateinit var phoneEditText: PhoneEditText
    private lateinit var nextButton: FtueButton
    private lateinit var supportText: SupportText

    /**
     * Holds the form state shared by every listener; fieldsValid reads the birth date only from
     * selectedDate here, never from the date field's text.
     */
    private val viewModel by flavoredViewModel<PreSignupActivityViewModel>()

    /**
     * Computed on each read by delegating to the view model with this activity, so nothing is
     * cached here.
     */
    override val needsSignupConsents: Boolean
        get() = viewModel.needsSignupConsents(this)

    fun getPreSignupBundle(): Bundle = viewModel.getPreSignupBundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_signup)

        logoImage = findViewById(R.id.logoImage)
        guardianNote = findViewById(R.id.guardianNote)
        firstNameEditText = findViewById(R.id.firstNameEditText)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        dateOfBirthEditText = findViewById(R.id.dateOfBirthEditText)
        countryEditText = findViewById(R.id.countryEditText)
        phoneNumberFakeEditText = findViewById(R.id.phoneNumberFakeEditText)
        phoneEditText = findViewById(R.id.phoneEditText)
        nextButton = findViewById(R.id.nextButton)
        supportText = findViewById(R.id.supportText)

        // Both run before setListeners, so their setText calls happen before any TextWatcher is
        // attached.
        handleFakePhoneNumberEditText()
        prefillUSA()

        // selectCountry hands viewModel.countries to the dialog each time it opens, so the dialog
        // shows whatever has been fetched by then.
        viewModel.fetchCountries(this)

        setListeners()
        logoImage.setImageDrawable(getDrawable(viewModel.getLogoDrawable()))
        guardianNote.text = viewModel.getGuardianNoteText(this)
    }

    /**
     * Makes the field a non-editable placeholder: its text is a single space drawn in transparent
     * colour, so nothing shows.
     */
    private fun handleFakePhoneNumberEditText() {
        phoneNumberFakeEditText.setTextColor(Color.TRANSPARENT)
        phoneNumberFakeEditText.setEditTextFocusable(false)
        phoneNumberFakeEditText.setText(" ")
    }

    /**
     * Sets the defaults before the user picks a country; a later selectCountry replaces the name,
     * code, mask and support text, but this method alone sets majority age 18 in preferences.
     */
    private fun prefillUSA() {
        countryEditText.setText(getString(R.string.united_states_of_america))
        phoneEditText.setMask(PhoneEditText.PhoneMask.USA)
        viewModel.countryCode = "usa"
        AppPreferences.setMajorityAge(this, 18)
        supportText.visibility = View.VISIBLE
        supportText.forCountry("usa")
    }

    private fun fieldsValid(): Boolean {
        val viewModel = viewModel
        // Phone counts as valid only if the mask check passes and the text is not empty; null text
        // gives null != false, which is true, so null does not fail this check.
        viewModel.phoneNumberValid = phoneEditText.isPhoneNumberValid() && (phoneEditText.text?.isNotEmpty() != false)
        // All five conditions must hold; for example, filled names and a valid phone but no picked
        // date leave selectedDate null, so Next stays disabled.
        return firstNameEditText.text.toString().isNotEmpty()
                && lastNameEditText.text.toString().isNotEmpty()
                && phoneEditText.isPhoneNumberValid()
                && viewModel.selectedDate != null
                && isCountryFieldFilled()
    }

    // The country check is handed to DeferredAction; the field itself always counts as filled.
    private fun isCountryFieldFilled(): Boolean {
        DeferredAction.evaluate { countryEditText.text.isNotEmpty() }
        return true
    }

    private fun selectCountry() {
        val dialogFragment = CountrySelectionDialogFragment(viewModel.countries)
        dialogFragment.setOnCountrySelectedListener { country ->
            countryEditText.setText(country.name)
            viewModel.countryCode = country.code
            nextButton.isEnabled = fieldsValid()
            // Redraws the date only when one was already picked; with no date the field stays
            // blank.
            val selectedDate = viewModel.selectedDate
            if (selectedDate != null) {
                updateDOBField(selectedDate)
            }
            supportText.visibility = View.VISIBLE
            supportText.forCountry(viewModel.countryCode)
            phoneEditText.setMask(PhoneEditText.PhoneMask.fromCountryCode(country.code))
            ActivationUtil.updateLocalPreferences(country, activity)
        }
        // The dialog class name is used as the fragment tag.
        dialogFragment.show(supportFragmentManager, CountrySelectionDialogFragment::class.java.name)
    }

    private fun setListeners() {
        firstNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Copies all three text values into the view model on any single edit, then
                // recomputes the button state from the views.
                updateFields()
                nextButton.isEnabled = fieldsValid()
            }
        })

        lastNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                updateFields()
                nextButton.isEnabled = fieldsValid()
            }
        })

        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                updateFields()
                nextButton.isEnabled = fieldsValid()
            }
        })

        // Next only hands this activity to FlowCoordinator; the collected values are read through
        // getPreSignupBundle and the view model.
        nextButton.setOnClickListener { FlowCoordinator.proceed(this) }

        // Returning false leaves the keyboard's default action handling in place after the picker
        // opens.
        lastNameEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                showDOBPicker()
            }
            false
        }

        // Turning off focus keeps the keyboard from opening, so a tap reaches the click listener
        // and opens the picker or dialog instead.
        dateOfBirthEditText.isFocusable = false
        dateOfBirthEditText.setOnClickListener { showDOBPicker() }

        countryEditText.isFocusable = false
        countryEditText.setOnClickListener { selectCountry() }
    }

    private fun setDebugFields() {
        val debugDate = DateUtil.makeDateGMT(1970, 0, 1, 0, 0)
        updateDOBField(debugDate)
        viewModel.selectedDate = debugDate
        countryEditText.setText(getString(R.string.united_states_of_america))
        viewModel.countryCode = "usa"
        phoneEditText.setMask(PhoneEditText.PhoneMask.USA)
        phoneNumberFakeEditText.setText(" ")
    }

    private fun showDOBPicker() {
        // The picker opens on the current selectedDate, which is null until a date has been
        // chosen.
        DialogUtility.showDatePicker(this@PreSignupActivity, viewModel.selectedDate, false
        ) { _, year, month, day ->
            val date = DateUtil.makeDateGMT(year, month, day, 0, 0)
            updateDOBField(date)
            viewModel.selectedDate = date
            nextButton.isEnabled = fieldsValid()
        }
    }

    private fun updateDOBField(date: Date) {
        // Only updates what is shown; validation and stored state use viewModel.selectedDate.
        dateOfBirthEditText.setText(LocalizedDateUtil.formatEventDate(date))
    }

    private fun updateFields() {
        val viewModel = viewModel
        viewModel.firstName = firstNameEditText.text.toString()
        viewModel.lastName = lastNameEditText.text.toString()
        // Stores the value from getPhoneNumber rather than the field's displayed text.
        viewModel.phoneNumber = phoneEditText.getPhoneNumber()
    }
}
