/*
 * Lays out the units entry form as a scrollable column that holds the description, a padded
 * divider and a single-line decimal text field. The field reads and writes the shared
 * TextFieldValue state. It rejects edits that are neither empty nor valid and forwards accepted
 * text to the save callback. The keyboard Done action releases focus and confirms only valid
 * input. A remembered focus requester and flag make the field take focus once, when the starting
 * value is empty.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTextField
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.GarvelinTheme

@Composable
internal fun UnitsInputContent(
    ingressDescription: GarvelinTextResource,
    editableUnitValue: String,
    isValidInput: (String) -> Boolean,
    editableUnitValueText: MutableState<TextFieldValue>,
    onConfirmChanges: () -> Unit,
    onSaveUnits: (String) -> Unit,
    inputLabel: GarvelinTextResource,
) {
    // rememberScrollState keeps the scroll position across recompositions.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        GarvelinText(
            text = ingressDescription,
            style = GarvelinTheme.typography.bodySmall
        )
        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        )
        // Both values are remembered, so the same requester stays attached to the field and the
        // flag survives recomposition; without remember, the flag would reset to true and focus
        // would be requested on every recomposition.
        val focusRequester = remember { FocusRequester() }
        val firstTimeFocus = remember { mutableStateOf(true) }

        // Focus the field only once, and only while it is still empty.
        SideEffect {
            // SideEffect runs after each successful composition, when the focusRequester modifier
            // below is already attached, so the request has a target.
            if (editableUnitValue.isEmpty() && firstTimeFocus.value) {
                focusRequester.requestFocus()
                firstTimeFocus.value = false
            }
        }
        GarvelinTextField(
            value = editableUnitValueText.value,
            onValueChange = {
                if (it.text.isEmpty() || isValidInput(it.text)) {
                    editableUnitValueText.value = it
                    onSaveUnits(it.text)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
            label = {
                GarvelinText(
                    text = inputLabel,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusRequester.freeFocus()
                    if (isValidInput(editableUnitValueText.value.text)) {
                        // Focus is freed before the check, so pressing Done with invalid text
                        // leaves the field unfocused without confirming.
                        onConfirmChanges()
                    }
                }
            ),
            singleLine = true
        )
    }
}
