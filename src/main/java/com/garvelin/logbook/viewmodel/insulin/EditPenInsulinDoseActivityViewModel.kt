/*
 * Loads one insulin dose record, found by the saved-state id, from the repository on the given IO
 * context and turns it into a single screen state flow with unit values, pen choices and device
 * texts. Screen events then change that state: choosing a pen, entering units, showing a dialog or
 * moving between steps. Confirming writes the chosen pen and units back through the repository and
 * then moves the state to Close. Pen-based unit calculations read the loaded fields from the
 * current state, so they only reflect the record once the load has finished.
 */
package com.garvelin.logbook.viewmodel.insulin

import android.app.Application
import android.text.TextUtils

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.library.ui.InsulinUi
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class EditPenInsulinDoseActivityViewModel(
    private val app: Application,
    savedStateHandle: SavedStateHandle,
    private val repository: PenInsulinDoseRepository,
    private val ioDispatcher: CoroutineContext
) : ViewModel() {

    /**
     * The id is required: a missing key throws during construction, so no instance exists without
     * a record to edit.
     */
    private val guid = savedStateHandle.get<String>("guid")
        ?: throw IllegalArgumentException("(guid to ${GKInsulin::class.simpleName}) is null!")

    /**
     * Every change goes through this one mutable flow, and the screen sees only the read-only view
     * below.
     */
    private val _uiState: MutableStateFlow<EditPenInsulinDoseUiState> =
        MutableStateFlow(EditPenInsulinDoseUiState())

    val uiState: StateFlow<EditPenInsulinDoseUiState> = _uiState.asStateFlow()

    init {
        // This launches the background load, which later replaces the default state through
        // _uiState.update; it starts once _uiState is assigned, as the load may finish first.
        updateInsulinState()
    }

    /**
     * Moves only from variant selection to units editing, and does nothing in any other step.
     */
    fun nextScreen() {
        if (_uiState.value.selectState is EditPenInsulinDoseSelectState.InsulinVariantSelection) {
            _uiState.update { state ->
                state.copy(
                    selectState = EditPenInsulinDoseSelectState.InsulinUnitsEditSelection
                )
            }
        }
    }

    /**
     * Recomputes the editable units from the chosen pen, so an entry typed for an earlier pen is
     * replaced. For example, an incomplete dose with 8 increments and a pen at 0.5 units per
     * increment gives 4.0.
     */
    fun saveSelectedInsulin(event: EditPenInsulinDoseScreenEvent.SaveSelectedInsulin) {
        _uiState.update { state ->
            state.copy(
                selectedPen = event.selected,
                editableUnitValue = calculateUnitsFromUiState(event.selected)
            )
        }
    }

    /**
     * Invalid text leaves the state unchanged. Valid text is digits only, so the parsed value is a
     * whole number stored as a Float, such as "12" becoming 12.0.
     */
    fun saveUnits(saveUnitsEvent: EditPenInsulinDoseScreenEvent.SaveUnits) {
        if (!validateInput(saveUnitsEvent.units)) return

        saveUnitsEvent.units.toFloatOrNull()?.let { vl ->
            _uiState.update { state ->
                state.copy(
                    editableUnitValue = vl
                )
            }
        }
    }

    fun showDialog(dialog: EditPenInsulinDialog) {
        _uiState.update { state ->
            state.copy(
                showDialog = dialog
            )
        }
    }

    /**
     * Closes the dialog and keeps this snapshot, so the values written below are those from the
     * moment of confirming.
     */
    fun confirmChanges() {
        val updatedUiState = _uiState.updateAndGet { state ->
            state.copy(
                showDialog = EditPenInsulinDialog.None
            )
        }

        viewModelScope.launch(ioDispatcher) {
            // The repository write happens only when the state reports an edited pen or edited
            // units; otherwise the screen just closes.
            if (_uiState.value.hasEditedInsulinId || _uiState.value.hasEditedUnitValue) {
                repository.updateInsulin(guid) { gkInsulin ->
                    gkInsulin.apply {
                        // The insulin type changes only when a pen is selected, and it becomes
                        // null if no medication reference is found for that pen.
                        updatedUiState.selectedPen?.id?.let { penId ->
                            insulinType = repository
                                .getMedicationReferenceByPenId(penId)
                                ?.insulinType
                        }

                        // A saved edit always marks the record complete and stamps the override
                        // values with the current modification time.
                        incomplete = false
                        overrideReferenceCompatiblePenId = updatedUiState.selectedPen?.id
                        overrideValue = updatedUiState.editableUnitValue
                        overriddenAt = DatabaseHelper.getCurrentModificationTimeISO8601GmtString(app)
                    }
                }
            }

            // Close is set only after the write returns, whether or not a write happened.
            _uiState.update { state ->
                state.copy(
                    selectState = EditPenInsulinDoseSelectState.Close
                )
            }
        }
    }

    /**
     * Drops the typed units: the value goes back to what the selected pen gives, or to the
     * original unit value when no pen is selected.
     */
    fun discardUnitsAndGoBack() {
        _uiState.update { state ->
            state.copy(
                selectState = EditPenInsulinDoseSelectState.InsulinVariantSelection,
                editableUnitValue = state.selectedPen?.let { calculateUnitsFromUiState(it) }
                    ?: state.originalUnitValue
            )
        }
    }

    // Only whole numbers are accepted as a unit value
    fun validateInput(userInput: String): Boolean =
        userInput.isNotEmpty() &&
                TextUtils.isDigitsOnly(userInput) &&
                EditPenInsulinDoseUiState.isValidUnitsNumber(userInput.toIntOrNull())


    /**
     * Fetches the record, derives the units and texts, then applies them in one update so the
     * screen never shows a partly loaded state.
     */
    private fun updateInsulinState() {
        viewModelScope.launch(ioDispatcher) {
            val insulin = repository.getInsulin(guid)

            val calculatedUnits = calculateUnitsFromInsulin(insulin)

            val changeUnitsSolosmartButtonDescription = gkTextOf(
                R.string.edit_dose_change_units_solosmart_input_label
            )

            val isIncomplete = insulin.gkInsulin.isIncomplete

            // Only SANOFI_SOLOSMART gets a description that depends on whether the dose is
            // complete; every other device type gets a fixed literal text.
            val descriptionForSelectedDevice = when (insulin.syncDeviceType) {
                SyncDeviceType.SANOFI_SOLOSMART -> {
                    if (isIncomplete) {
                        gkTextOf(
                            R.string.edit_does_select_incomplete_insulin_solosmart_text, isHtml = true
                        )
                    } else {
                        gkTextOf(
                            R.string.edit_does_select_complete_insulin_solosmart_text, isHtml = true
                        )
                    }
                }

                else -> {
                    gkTextOf("Not supported for other device yet")
                }
            }

            // The "missing" hint is chosen when the calculated units fail the range check; toInt
            // truncates first, so 4.5 is checked as 4.
            val unitsFieldHintText =
                if (EditPenInsulinDoseUiState.isValidUnitsNumber(calculatedUnits.toInt()))
                    gkTextOf(R.string.edit_dose_number_of_units_description)
                else gkTextOf(R.string.edit_dose_number_of_units_missing_description)

            // copy keeps fields the load does not set, such as the step and the dialog. A null
            // increment count is stored as -1, which calculateUnitsFromUiState treats as "no
            // increments".
            _uiState.update { state ->
                state.copy(
                    syncDeviceType = insulin.syncDeviceType,
                    compatiblePenList = SelectableCompatiblePenList(insulin.selectableCompatiblePens),
                    originalUnitValue = calculateUnitsFromInsulin(insulin),
                    editableUnitValue = calculateUnitsFromInsulin(insulin),
                    selectedPen = insulin.originalSelectedPen,
                    originalSelectedPen = insulin.originalSelectedPen,
                    failedFetchPens = insulin.selectableCompatiblePens.isEmpty(),
                    compatiblePenIncrements = insulin.gkInsulin.compatiblePenIncrements ?: -1,
                    isIncomplete = isIncomplete,
                    originalInsulinValue = insulin.gkInsulin.insulinValue,

                    inputLabel = changeUnitsSolosmartButtonDescription,
                    insulinDescriptionText = descriptionForSelectedDevice,
                    unitsDescription = unitsFieldHintText
                )
            }
        }
    }

    /**
     * An incomplete dose with increments and an original pen uses pen units times increments. For
     * example, 1.0 × 6 gives 6.0. Otherwise the stored insulin value is used.
     */
    private fun calculateUnitsFromInsulin(insulinUi: InsulinUi): Float {
        val originalSelectedPen = insulinUi.originalSelectedPen
        return if (insulinUi.gkInsulin.isIncompleteAndHasIncrements() && originalSelectedPen != null) {
            originalSelectedPen.unitsPerIncrement * insulinUi.gkInsulin.compatiblePenIncrements.toFloat()
        } else insulinUi.gkInsulin.insulinValue
    }

    /**
     * Both conditions must hold; an incomplete dose without increments falls back to the stored
     * value.
     */
    private fun GKInsulin.isIncompleteAndHasIncrements(): Boolean = isIncomplete && hasIncrements()

    /**
     * Before the load finishes, the default state is read here, so the result reflects those
     * defaults rather than the record.
     */
    private fun calculateUnitsFromUiState(selectedPen: SelectableCompatiblePen) =
        _uiState.value.let {
            // Like calculateUnitsFromInsulin, this uses compatiblePenIncrements only
            // when it is set, not when it holds the -1 default.
            if (it.isIncomplete && it.compatiblePenIncrements != -1) {
                // selectedPen.unitsPerIncrement holds the unit value for each
                // segment of a single dose for an insulin
                // multiply it by the multiple-segment doses value in incomplete
                // doses to get the total units used for that doses
                selectedPen.unitsPerIncrement * it.compatiblePenIncrements.toFloat()
            } else it.originalInsulinValue
        }
}
