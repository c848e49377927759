/*
 * Handles the keyboard action key by first releasing the field's focus and then confirming only if
 * the text in the shared state passes validation.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

internal class KeyboardDoneAction(
    private val focusRequester: FocusRequester,
    private val isValidInput: (String) -> Boolean,
    private val onConfirmChanges: () -> Unit,
    private val editableUnitValueText: MutableState<TextFieldValue>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusRequester.freeFocus()
        // The scope argument is ignored; with invalid text the field still loses focus, but
        // nothing is confirmed.
        if (isValidInput(editableUnitValueText.value.text)) {
            onConfirmChanges()
        }
    }
}
