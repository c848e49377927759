/*
 * Immutable state for editing a pen insulin dose, holding the original and current pen choice, the
 * available pens, the original and edited unit values, and the dialog and label text. Edit flags
 * come from comparing the original fields with the current ones, and units are valid only in the
 * range 1..200.
 */
package com.garvelin.logbook.viewmodel.insulin

import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.ui.compose.toGkText
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType

data class EditPenInsulinDoseUiState(
    val selectState: EditPenInsulinDoseSelectState = EditPenInsulinDoseSelectState.InsulinVariantSelection,
    val originalSelectedPen: SelectableCompatiblePen? = null,
    val selectedPen: SelectableCompatiblePen? = DEFAULT_SELECTED_INSULIN,
    val failedFetchPens: Boolean = false,
    val compatiblePenList: SelectableCompatiblePenList = SelectableCompatiblePenList(emptyList()),
    val editableUnitValue: Float = DEFAULT_UNITS_VALUE,
    val insulinDescriptionText: GarvelinTextResource = "".toGkText(),
    val showDialog: EditPenInsulinDialog = EditPenInsulinDialog.None,
    val inputLabel: GarvelinTextResource = gkTextOf(R.string.edit_dose_units_field_label),
    val syncDeviceType: SyncDeviceType = SyncDeviceType.NO_METER,
    internal val isIncomplete: Boolean = false,
    internal val compatiblePenIncrements: Int = DEFAULT_PEN_INCREMENTS_VALUE,
    internal val originalInsulinValue: Float = DEFAULT_INSULIN_VALUE,
    val originalUnitValue: Float = DEFAULT_UNITS_VALUE,
    val unitsDescription: GarvelinTextResource = "".toGkText(),
) {
    /**
     * Computed once when the object is built, so each copy() computes it again; two null pens
     * count as unchanged, while null against a pen counts as edited.
     */
    val hasEditedInsulinId: Boolean =
        originalSelectedPen?.id != selectedPen?.id

    val hasEditedUnitValue: Boolean = originalUnitValue != editableUnitValue

    fun hasValidOriginalUnitsNumber(): Boolean {
        // toInt truncates, so 0.9f becomes 0 and fails, and the -1f default always fails.
        return isValidUnitsNumber(originalUnitValue.toInt())
    }

    companion object {
        /**
         * The -1 values mark a field as unset and lie outside the valid 1..200 range.
         */
        const val DEFAULT_UNITS_VALUE = -1f
        const val DEFAULT_INSULIN_VALUE = -1f
        val DEFAULT_SELECTED_INSULIN: SelectableCompatiblePen? = null
        const val DEFAULT_PEN_INCREMENTS_VALUE = -1

        /**
         * Null gives false; both bounds are inclusive, so 200 passes and 201 fails.
         */
        fun isValidUnitsNumber(
            unitValue: Int?,
        ) = unitValue?.let { it in 1..200 } ?: false
    }
}
