/*
 * Shows a Compose screen for editing a pen insulin dose, with its state held in a view model that
 * Koin supplies and that lasts across configuration changes. The activity reads the view model's
 * UI state in a lifecycle-aware way and passes each screen event to the matching view model
 * method. It finishes itself once the select state becomes Close. Back presses either discard a
 * units edit or ask for confirmation. Callers build the launch intent with createIntent.
 */
package com.garvelin.logbook.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDialog
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseActivityViewModel
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseSelectState
import org.koin.androidx.viewmodel.ext.android.viewModel

class EditPenInsulinDoseActivity : LogbookBaseActivity() {

    private val viewModel: EditPenInsulinDoseActivityViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            GarvelinTheme {
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                // Keying the effect on selectState runs this check only when that state changes,
                // instead of calling finish on every recomposition.
                LaunchedEffect(uiState.selectState) {
                    if (uiState.selectState == EditPenInsulinDoseSelectState.Close) {
                        finish()
                    }
                }

                // Because this handler is always enabled, system back never closes the activity
                // directly: during units editing it drops the units and steps back, otherwise it
                // opens the discard-changes dialog.
                BackHandler(enabled = true) {
                    if (uiState.selectState is EditPenInsulinDoseSelectState.InsulinUnitsEditSelection) {
                        viewModel.discardUnitsAndGoBack()
                    } else {
                        viewModel.showDialog(EditPenInsulinDialog.AreYouSureDiscardChanges)
                    }
                }

                EditPenInsulinDoseScreen(
                    uiState = uiState,
                    onScreenEvent = {
                        when (it) {
                            is EditPenInsulinDoseScreenEvent.ConfirmChanges ->
                                viewModel.confirmChanges()

                            is EditPenInsulinDoseScreenEvent.NextScreen ->
                                viewModel.nextScreen()

                            is EditPenInsulinDoseScreenEvent.SaveSelectedInsulin ->
                                viewModel.saveSelectedInsulin(it)

                            is EditPenInsulinDoseScreenEvent.SaveUnits ->
                                viewModel.saveUnits(it)

                            is EditPenInsulinDoseScreenEvent.ShowDialog ->
                                viewModel.showDialog(it.dialog)
                        }
                    },
                    isValidInput = {
                        viewModel.validateInput(it)
                    },
                    onCloseScreen = { finish() },
                    onConfirmClose = { viewModel.showDialog(EditPenInsulinDialog.AreYouSureDiscardChanges) }
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button goes through onBackPressed, so the Compose BackHandler above
        // handles it the same way as system back; the method then returns false in every case.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return false
    }

    companion object {
        fun createIntent(context: Context, penGuid: String): Intent {
            val intent = Intent(context, EditPenInsulinDoseActivity::class.java)
            // The pen id goes into the "guid" extra, and anything that reads it back must use that
            // same key.
            intent.putExtra("guid", penGuid)
            return intent
        }
    }
}
