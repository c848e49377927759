/*
 * Renders a full-width compact primary button that runs the confirm callback when clicked and is
 * enabled only while the text in the shared field state passes the validation predicate.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinButtonSize
import com.garvelin.library.ui.compose.GarvelinButtonVariant

internal class ConfirmButtonContent(
    private val isValidInput: (String) -> Boolean,
    private val onConfirmChanges: () -> Unit,
    private val editableUnitValueText: MutableState<TextFieldValue>,
) {
    @Composable
    operator fun invoke() {
        // The enabled flag reads the MutableState during composition, so each change to the field
        // text recomposes this button and re-checks the predicate.
        GarvelinButton(
            onClick = onConfirmChanges,
            modifier = Modifier.fillMaxWidth(),
            variant = GarvelinButtonVariant.Primary(GarvelinButtonSize.Compact),
            enabled = isValidInput(editableUnitValueText.value.text),
        ) {
            ComposableSingletonsEditPenInsulinDoseScreen.`lambda-1`(this)
        }
    }
}
