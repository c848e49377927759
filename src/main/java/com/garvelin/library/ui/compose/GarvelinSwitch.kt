/*
 * Wraps the Material Switch so its checked thumb uses the theme's primary color and other colors
 * stay at SwitchDefaults, and adds a preview.
 */
package com.garvelin.library.ui.compose

import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is hoisted: checked comes from the caller, and the switch only reports toggles
    // through onCheckedChange.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = GarvelinTheme.colorTheme.primary,
        )
    )
}

@ExcludeFromJacocoGeneratedReport
@Preview
@Composable
fun GarvelinSwitchPreview() {
    GarvelinTheme {
        // The no-op callback keeps the preview checked even when it is tapped.
        GarvelinSwitch(checked = true, onCheckedChange = {})
    }
}
