/*
 * Filters text field edits so that the shared state and the save callback only ever receive empty
 * or valid text.
 */
package com.garvelin.logbook.activity

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class UnitValueChangeHandler(
    private val isValidInput: (String) -> Boolean,
    private val onSaveUnits: (String) -> Unit,
    private val editableUnitValueText: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    override fun invoke(it: TextFieldValue) {
        // A rejected edit is dropped, so the field keeps showing its previous value.
        if (it.text.isEmpty() || isValidInput(it.text)) {
            editableUnitValueText.value = it
            onSaveUnits(it.text)
        }
    }
}
