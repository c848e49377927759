/*
 * Wraps the Material radio button so that its selected colour follows the theme's primary colour,
 * and adds a preview of the selected state.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@ExcludeFromJacocoGeneratedReport
@Suppress("LongParameterList")
@Composable
fun GarvelinRadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    // A null onClick is handed to RadioButton unchanged. The interaction source is remembered per
    // call site unless the caller passes one in, which lets callers observe press and focus state.
    // Unselected and disabled colours keep the RadioButtonDefaults values.
    RadioButton(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        interactionSource = interactionSource,
        colors = RadioButtonDefaults.colors(
            selectedColor = GarvelinTheme.colorTheme.primary
        )
    )
}

@ExcludeFromJacocoGeneratedReport
@Preview
@Composable
fun GarvelinRadioButtonPreview() {
    GarvelinTheme {
        GarvelinRadioButton(selected = true, onClick = {})
    }
}
