package com.garvelin.library.ui.compose

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * Themed filled text field: the theme's text colour, primary cursor and focused indicator.
 */
@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
) {
    val colorTheme = GarvelinTheme.colorTheme
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        textStyle = GarvelinTheme.typography.bodyLarge,
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorTheme.text,
            cursorColor = colorTheme.primary,
            focusedIndicatorColor = colorTheme.primary,
            focusedLabelColor = colorTheme.primary,
        ),
    )
}

/**
 * Themed outlined text field, coloured like [GarvelinTextField].
 */
@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinOutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    singleLine: Boolean = false,
) {
    val colorTheme = GarvelinTheme.colorTheme
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        singleLine = singleLine,
        textStyle = GarvelinTheme.typography.bodyLarge,
        colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = colorTheme.text,
            cursorColor = colorTheme.primary,
            focusedBorderColor = colorTheme.primary,
            focusedLabelColor = colorTheme.primary,
        ),
    )
}
