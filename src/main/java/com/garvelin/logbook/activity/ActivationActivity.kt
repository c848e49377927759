/*
 * Runs the account activation screen, where the user enters an activation code and a date of birth
 * and may opt into SMS. Text edits and date picks both re-run the view model's input check to
 * enable or disable the activate button. Tapping activate passes the code, the picked date and the
 * SMS flag to the view model, which answers through its action stream: finish with a success
 * result, show a mismatch dialog, or open the terms dialog with the current inputs and the view
 * model's listeners.
 */
package com.garvelin.logbook.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.view.ContextThemeWrapper
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.dialogs.FixedHoloDatePickerDialog
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.ActivationActivityAction
import com.garvelin.logbook.ui.dialog.ActivationCodeModal
import com.garvelin.logbook.ui.dialog.DobActivationCodeNotMatchingDialog
import com.garvelin.logbook.ui.dialog.EnrollTermsAndConditionsDialog
import com.garvelin.logbook.ui.dialog.SmsModal
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ActivationActivityViewModel
import com.garvelin.util.DateUtil
import com.garvelin.util.IntentConstants
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Calendar
import java.util.Date

class ActivationActivity : GarvelinBaseActivity() {
    private val viewModel by viewModel<ActivationActivityViewModel>()

    private lateinit var activationCodeEditText: EditText
    private lateinit var dobEditText: EditText
    private lateinit var smsCheckBox: CheckBox
    private lateinit var smsText: GarvelinTextView
    private lateinit var forgotCodeText: GarvelinTextView
    private lateinit var activateButton: Button

    /**
     * Stays null until a date is picked, then holds that day at GMT midnight; the activate call
     * and the terms dialog receive this value, while the validity check reads the formatted text
     * instead.
     */
    private var selectedDate: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        // Views must be bound before listeners are attached, since the listeners use the lateinit
        // view fields and would throw if those were still unset.
        initViews()
        setUpToolbarTitle(R.string.activate_your_account)
        initListeners()

        // The observer is tied to this activity's lifecycle, so actions are only handled while the
        // screen is active.
        viewModel.action.observe(this) {
            when (it) {
                ActivationActivityAction.Finish -> {
                    setResult(IntentConstants.RESULT_SUCCESS)
                    finish()
                }
                ActivationActivityAction.ShowDobActivationCodeNotMatchingDialog -> DobActivationCodeNotMatchingDialog.show(this)
                ActivationActivityAction.ShowEnrollTermsAndConditionsDialog -> {
                    // The code and SMS flag are read when the action arrives, not when activate
                    // was tapped, so later edits to the fields are what the dialog gets.
                    EnrollTermsAndConditionsDialog.show(
                        this,
                        activationCode,
                        null,
                        null,
                        selectedDate,
                        receiveSms,
                        viewModel.acceptTermsListener,
                        viewModel.enrollListener
                    )
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar home arrow acts as back, and the call still falls through to the
            // superclass, whose result is returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initViews() {
        activationCodeEditText = findViewById(R.id.activationCodeEditText)
        dobEditText = findViewById(R.id.dobEditText)
        smsCheckBox = findViewById(R.id.smsCheckBox)
        smsText = findViewById(R.id.smsText)
        forgotCodeText = findViewById(R.id.forgotCodeText)
        activateButton = findViewById(R.id.activateButton)
    }

    private fun initListeners() {
        smsText.setOnClickListener {
            SmsModal.show(this)
        }

        forgotCodeText.setOnClickListener {
            ActivationCodeModal.show(this)
        }

        // Only afterTextChanged does work; the other two callbacks are empty but required by
        // TextWatcher.
        activationCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                activateButton.isEnabled = fieldsValid()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        dobEditText.setOnClickListener {
            showDatePicker { _, year, monthOfYear, dayOfMonth ->
                val date = DateUtil.makeDateGMT(year, monthOfYear, dayOfMonth, 0, 0)
                dobEditText.setText(LocalizedDateUtil.formatEventDate(date))
                selectedDate = date
                activateButton.isEnabled = fieldsValid()
            }
        }

        activateButton.setOnClickListener {
            viewModel.activate(activationCode, selectedDate, receiveSms)
        }
    }

    /**
     * The date part is checked from the displayed text, so it reflects what the user sees rather
     * than selectedDate.
     */
    private fun fieldsValid(): Boolean {
        return viewModel.inputValid(activationCode, dobEditText.text.toString())
    }

    private val activationCode: String
        get() = activationCodeEditText.text.toString()

    private val receiveSms: Boolean
        get() = smsCheckBox.isChecked

    private fun showDatePicker(listener: DatePickerDialog.OnDateSetListener) {
        // The picker always opens on 1 January 1970, even after a date was chosen, and the fields
        // are read back with GMT getters to match how the date was built.
        val date = DateUtil.makeDateGMT(1970, Calendar.JANUARY, 1, 0, 0)
        val year = DateUtil.getYearGMT(date)
        val month = DateUtil.getMonthGMT(date)
        val day = DateUtil.getDayOfMonthGMT(date)
        // The Holo light dialog theme gives the picker its spinner look.
        val holoContext = ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog)
        val picker = FixedHoloDatePickerDialog(holoContext, listener, year, month, day)

        // Lay out the picker using optical bounds
        picker.datePicker.layoutMode = 1
        picker.show()
    }
}
