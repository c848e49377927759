/*
 * Builds three full-width, single-line previews. The first is a GarvelinTextField with a preset
 * value and a label, the second is the same field with an empty value, and the third is a
 * GarvelinOutlinedTextField with the preset value and no label.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

@Composable
fun GarvelinTextFieldShowcase() {
    // The value is rebuilt from a literal on every recomposition, and onValueChange drops its
    // argument, so no state keeps what the user types.
    GarvelinTextField(
        value = TextFieldValue(text = "5454654"),
        onValueChange = { _ -> },
        modifier = Modifier.fillMaxWidth(),
        label = { GarvelinText(text = "Label".toGkText()) },
        singleLine = true
    )
}

@Composable
fun GarvelinTextFieldWithDefaultValueShowcase() {
    // TextFieldValue() is called with no arguments, so this field starts with no text under the
    // same label.
    GarvelinTextField(
        value = TextFieldValue(),
        onValueChange = { _ -> },
        modifier = Modifier.fillMaxWidth(),
        label = { GarvelinText(text = "Label".toGkText()) },
        singleLine = true
    )
}

@Composable
fun GarvelinOutlinedTextFieldShowcase() {
    GarvelinOutlinedTextField(
        value = TextFieldValue(text = "5454654"),
        onValueChange = { _ -> },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}
