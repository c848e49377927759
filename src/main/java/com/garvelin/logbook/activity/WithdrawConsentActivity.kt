/*
 * Shows a two-step screen for withdrawing consent: a form with two radio choices and a withdraw
 * button, then a confirmation panel held in the same layout. The activity only forwards input to
 * the injected view model (setup from the intent extras, selectChoice, withdrawConsent) and
 * renders the actions it emits through its action LiveData. Text, enabling of the withdraw button,
 * and the switch from form to confirmation or closing all come from those actions.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.WithdrawConsentActivityAction
import com.garvelin.logbook.viewmodel.WithdrawConsentActivityViewModel
import org.koin.android.ext.android.inject

class WithdrawConsentActivity : LogbookBaseActivity() {
    private val viewModel by inject<WithdrawConsentActivityViewModel>()

    private lateinit var contentText: GarvelinTextView
    private lateinit var promptText: GarvelinTextView
    private lateinit var choiceGroup: RadioGroup
    private lateinit var stopSharingRadioButton: RadioButton
    private lateinit var stopSharingDeleteRadioButton: RadioButton
    private lateinit var withdrawConsentButton: GarvelinButton
    private lateinit var cancelButton: GarvelinButton

    private lateinit var confirmationContentText: GarvelinTextView
    private lateinit var doneButton: GarvelinButton

    private lateinit var withdrawConsentLayout: RelativeLayout
    private lateinit var confirmationLayout: RelativeLayout

    /**
     * Maps each radio button's view id to the choice it stands for. The checked-change listener
     * looks ids up here, so a radio button added to choiceGroup must also be added to this map or
     * the lookup throws.
     */
    private lateinit var radioButtons: Map<Int, WithdrawConsentActivityViewModel.Choice>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_consent)

        contentText = findViewById(R.id.contentText)
        promptText = findViewById(R.id.promptText)
        choiceGroup = findViewById(R.id.choiceGroup)
        stopSharingRadioButton = findViewById(R.id.stopSharingRadioButton)
        stopSharingDeleteRadioButton = findViewById(R.id.stopSharingDeleteRadioButton)
        withdrawConsentButton = findViewById(R.id.withdrawConsentButton)
        cancelButton = findViewById(R.id.cancelButton)

        confirmationContentText = findViewById(R.id.confirmationContentText)
        doneButton = findViewById(R.id.doneButton)

        withdrawConsentLayout = findViewById(R.id.withdrawConsentLayout)
        confirmationLayout = findViewById(R.id.confirmationLayout)

        radioButtons = mapOf(
                stopSharingRadioButton.id to WithdrawConsentActivityViewModel.Choice.STOP_SHARING,
                stopSharingDeleteRadioButton.id to WithdrawConsentActivityViewModel.Choice.STOP_SHARING_DELETE
        )

        // Listeners and the observer are attached before the view model is set up, and the intent
        // must carry extras or the non-null assertion throws.
        setup()
        viewModel.setup(intent.extras!!)
    }

    private fun setup() {
        // Cancel only finishes the activity and sends nothing to the view model.
        cancelButton.setOnClickListener { finish() }

        withdrawConsentButton.setOnClickListener { viewModel.withdrawConsent() }

        // Each change of the checked button sends the mapped choice to the view model.
        choiceGroup.setOnCheckedChangeListener { _, checkedId ->
            viewModel.selectChoice(radioButtons[checkedId]!!)
        }

        doneButton.setOnClickListener { finish() }

        viewModel.action.observe(this) { action ->
            when (action) {
                // This file only ever enables the withdraw button, never disables it.
                WithdrawConsentActivityAction.UpdateButton -> withdrawConsentButton.isEnabled = true
                is WithdrawConsentActivityAction.HandleConsentUpdate -> if (action.showConfirmation) {
                    withdrawConsentLayout.visibility = View.GONE
                    confirmationLayout.visibility = View.VISIBLE
                } else {
                    finish()
                }
                is WithdrawConsentActivityAction.UpdateText -> {
                    contentText.text = action.contentString
                    promptText.text = action.promptString
                    stopSharingRadioButton.text = action.firstRadioButtonString
                    stopSharingDeleteRadioButton.text = action.secondRadioButtonString
                    // The confirmation text is set here, even though that panel only appears after
                    // a HandleConsentUpdate.
                    confirmationContentText.text = action.confirmationContentString
                }
            }
        }
    }
}
