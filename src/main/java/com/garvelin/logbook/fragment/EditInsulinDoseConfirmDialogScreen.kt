/*
 * Builds the confirmation dialog's content in the shared dialog scaffold: a grey notice as the
 * title, a prompt naming the device, and full-width primary and secondary buttons. The close
 * action and the Cancel button both call onDismiss, and only the primary button calls onContinue.
 * The screen holds no state of its own. A preview function renders it with empty callbacks and a
 * literal device name.
 */
package com.garvelin.logbook.fragment

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinButtonSize
import com.garvelin.library.ui.compose.GarvelinButtonVariant
import com.garvelin.library.ui.compose.GarvelinDialogContent
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.logbook.R

/**
 * The modifier applies only to the outer dialog content. Each button sets its own fillMaxWidth.
 */
@Composable
fun EditInsulinDoseConfirmDialogScreen(
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
    deviceName: GarvelinTextResource,
    modifier: Modifier = Modifier,
) {
    GarvelinDialogContent(
        onClose = onDismiss,
        modifier = modifier,
        title = { GreyText() },
        description = { ProceedPrompt(deviceName = deviceName) },
        primaryButton = { ProceedButton(onClick = onContinue) },
        secondaryButton = { CancelButton(onClick = onDismiss) }
    )
}

@Composable
private fun ProceedPrompt(deviceName: GarvelinTextResource) {
    // deviceName.asString() resolves the device text during composition and passes it as the
    // format argument of the prompt string resource.
    GarvelinText(
        text = gkTextOf(R.string.edit_dose_device_confirm_proceed, deviceName.asString()),
        textAlign = TextAlign.Center
    )
}

@Composable
private fun GreyText() {
    // Copies the current text style and changes only its size, line height and weight, so all
    // other attributes are inherited.
    GarvelinText(
        text = gkTextOf("Your insulin pen isn't currently connected with your Example app. "),
        style = LocalTextStyle.current.copy(fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.W500),
        color = Color.Gray
    )
}

@Composable
private fun ProceedButton(onClick: () -> Unit) {
    // Uses the compact primary variant and fills the width so it lines up with the cancel button
    // below it.
    GarvelinButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        variant = GarvelinButtonVariant.Primary(GarvelinButtonSize.Compact),
        content = { Text(text = "Manage Manually") },
    )
}

@Composable
private fun CancelButton(onClick: () -> Unit) {
    GarvelinButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        variant = GarvelinButtonVariant.SecondaryVariant(),
        content = { Text(text = "Cancel") }
    )
}

/**
 * Wraps the screen in GarvelinTheme so the preview uses the same theme the fragment applies.
 */
@Composable
fun EditInsulinDoseConfirmDialogScreenPreview() = GarvelinTheme {
    EditInsulinDoseConfirmDialogScreen(
        onDismiss = { },
        onContinue = { },
        deviceName = gkTextOf("Device"),
    )
}
