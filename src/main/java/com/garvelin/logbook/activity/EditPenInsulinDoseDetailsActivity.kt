/*
 * Shows the details of one pen insulin dose and lets the user mark it as injected or primed, or
 * open a dialog to edit the dose. onCreate inflates the layout, binds the views, attaches
 * listeners, then collects the view model's state flow and redraws the whole screen through render
 * on each emission. onResume asks the view model to load the insulin, so the data is reloaded
 * every time the screen comes back to the foreground. Button clicks go to the view model instead
 * of changing views directly.
 */
package com.garvelin.logbook.activity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.EditInsulinDoseConfirmDialogFragment
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.EditPenInsulinDoseDetailsActivityViewModel
import com.garvelin.ui.utils.isRedesign
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class EditPenInsulinDoseDetailsActivity : LogbookBaseActivity() {

    private lateinit var insulinName: GarvelinTextView
    private lateinit var insulinNameSubtitle: GarvelinTextView
    private lateinit var unitText: GarvelinTextView
    private lateinit var editDoseButton: AppCompatButton
    private lateinit var dateText: GarvelinTextView
    private lateinit var timeText: GarvelinTextView
    private lateinit var originalDoseLayout: LinearLayoutCompat
    private lateinit var originalInsulinName: GarvelinTextView
    private lateinit var originalInsulinNameSubtitle: GarvelinTextView
    private lateinit var originalUnitText: GarvelinTextView
    private lateinit var thisDoseWasText: GarvelinTextView
    private lateinit var injectedPrimedButtons: RadioGroup
    private lateinit var injectedButton: RadioButton
    private lateinit var primedButton: RadioButton
    private lateinit var editedAtText: GarvelinTextView
    private lateinit var primedExplanation: GarvelinTextView
    private lateinit var injectedPrimedButtonsSeparator: View

    private val viewModel: EditPenInsulinDoseDetailsActivityViewModel by viewModel()

    companion object {
        // Puts the pen guid under the plain string key "guid", so anything reading it must use the
        // same literal.
        fun getIntent(context: Context, penGuid: String) =
            Intent(context, EditPenInsulinDoseDetailsActivity::class.java).apply {
                putExtra("guid", penGuid)
            }
    }

    /**
     * Uses findViewById, so it only finds the toolbar after setContentView has run.
     */
    override fun getSkinnableChildren(): List<View> =
        listOf(findViewById<View>(R.id.toolbar))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupViews, and setupViews before setupListeners, because
        // the listeners use lateinit view fields that would otherwise throw
        // UninitializedPropertyAccessException.
        setContentView(R.layout.activity_edit_pen_insulin_dose_details)
        setUpToolbarTitle(
            titleId = R.string.dose_details,
            isRedesign = isRedesign
        )
        setupViews()
        setupListeners()

        // flowWithLifecycle stops collecting when the activity drops below STARTED and restarts
        // when it returns, so render can run again with the latest state.
        lifecycleScope.launch {
            viewModel.state
                .flowWithLifecycle(lifecycle)
                .collect { state ->
                    render(state)
                }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Returns false even after handling home, so the menu event is not reported as consumed.
        return false
    }

    private fun render(state: EditPenInsulinDoseDetailsActivityViewModel.ViewState) {
        setCurrentInsulin(state)
        setOriginalInsulin(state)
        dateText.text = state.dateText
        timeText.text = state.timeText
        editDoseButton.isVisible = state.isEditable
        // Visibility is only ever switched on here, never off, while the text is always
        // overwritten.
        if (state.editedAtText.isNotEmpty()) {
            editedAtText.isVisible = true
        }
        editedAtText.text = state.editedAtText

        // An incomplete dose hides the injected or primed choice entirely. A complete dose shows
        // it, with the state's button id checked.
        if (state.currentInsulin.isIncomplete) {
            showIncompleteView()
        } else {
            showCompleteView(state.primedStatusCheckedButton)
        }
    }

    private fun setCurrentInsulin(state: EditPenInsulinDoseDetailsActivityViewModel.ViewState) {
        // A non-empty extra title becomes the main line and the insulin name moves down to the
        // subtitle. An empty one leaves the name as the only line and hides the subtitle.
        if (state.currentInsulin.extraTitle.isNotEmpty()) {
            insulinName.text = state.currentInsulin.extraTitle
            insulinNameSubtitle.text = state.currentInsulin.insulinName
            insulinNameSubtitle.isVisible = true
        } else {
            insulinNameSubtitle.isVisible = false
            insulinName.text = state.currentInsulin.insulinName
        }
        unitText.text = state.currentInsulin.unitText
    }

    private fun setOriginalInsulin(state: EditPenInsulinDoseDetailsActivityViewModel.ViewState) {
        // When shown, the original name and units are drawn struck through next to the current
        // values.
        if (!state.originalInsulin.show) {
            originalDoseLayout.isGone = true
        } else {
            originalInsulinName.text = state.originalInsulin.extraTitle
            originalInsulinNameSubtitle.text = state.originalInsulin.insulinName
            originalInsulinNameSubtitle.strikeThrough()
            originalInsulinNameSubtitle.isVisible = true
            originalUnitText.text = state.originalInsulin.unitText
            originalUnitText.strikeThrough()
            originalDoseLayout.isVisible = true
        }
    }

    private fun setupListeners() {
        // Starts with nothing selected until render checks the button id from the state.
        injectedPrimedButtons.clearCheck()
        // Click listeners are used instead of a check-change listener, so the programmatic check()
        // in showCompleteView does not send a save back to the view model.
        injectedButton.setOnClickListener { viewModel.savePrimedStatus(GKInsulin.PrimedStatus.INJECTED) }
        primedButton.setOnClickListener { viewModel.savePrimedStatus(GKInsulin.PrimedStatus.PRIMED) }
        editDoseButton.setOnClickListener {
            EditInsulinDoseConfirmDialogFragment.showDialog(
                supportFragmentManager,
                viewModel.getSyncDeviceType(),
                viewModel.guid
            )
        }
    }

    private fun setupViews() {
        insulinName = findViewById(R.id.insulinName)
        insulinNameSubtitle = findViewById(R.id.insulinNameSubtitle)
        unitText = findViewById(R.id.unitText)
        editDoseButton = findViewById(R.id.editDoseButton)
        dateText = findViewById(R.id.dateText)
        timeText = findViewById(R.id.timeText)
        originalDoseLayout = findViewById(R.id.originalDoseLayout)
        originalInsulinName = findViewById(R.id.originalInsulinName)
        originalInsulinNameSubtitle = findViewById(R.id.originalInsulinNameSubtitle)
        originalUnitText = findViewById(R.id.originalUnitText)
        thisDoseWasText = findViewById(R.id.thisDoseWasText)
        injectedPrimedButtons = findViewById(R.id.injectedPrimedButtons)
        injectedButton = findViewById(R.id.injectedButton)
        primedButton = findViewById(R.id.primedButton)
        editedAtText = findViewById(R.id.editedAtText)
        primedExplanation = findViewById(R.id.primedExplanation)
        injectedPrimedButtonsSeparator = findViewById(R.id.injectedPrimedButtonsSeparator)
    }

    private fun showCompleteView(primedStatusCheckedButtonId: Int) {
        // The id is a RadioButton view id within this group. RadioGroup.check(-1) clears the
        // selection instead.
        injectedPrimedButtons.check(primedStatusCheckedButtonId)
        injectedPrimedButtons.isVisible = true
        thisDoseWasText.isVisible = true
        injectedPrimedButtonsSeparator.isVisible = true
        // getText keeps any styled spans from the string resource, while the incomplete case uses
        // getString and shows plain text.
        primedExplanation.text = getText(R.string.importance_of_prime_detection_dose_details)
    }

    private fun showIncompleteView() {
        injectedPrimedButtons.isGone = true
        thisDoseWasText.isGone = true
        injectedPrimedButtonsSeparator.isGone = true
        primedExplanation.text = getString(R.string.incomplete_dose_details)
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first resume after onCreate, so the initial load happens here
        // rather than in onCreate.
        viewModel.loadInsulin()
    }

    private fun TextView.strikeThrough() {
        // The bitwise OR adds the strike flag and keeps the other paint flags, so calling this on
        // every render leaves the text struck through and never toggles it off.
        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    }
}
