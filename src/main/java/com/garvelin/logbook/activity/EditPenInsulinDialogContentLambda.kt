package com.garvelin.logbook.activity

import androidx.compose.runtime.Composable
import com.garvelin.library.ui.compose.GarvelinDialogContent

/**
 * Passes its five slots unchanged to GarvelinDialogContent, so the caller's lambdas decide the
 * dialog's content and how it dismisses.
 */
private class EditPenInsulinDialogContentLambda(
    private val title: @Composable () -> Unit,
    private val description: @Composable () -> Unit,
    private val primaryButton: @Composable () -> Unit,
    private val onDismiss: () -> Unit,
    private val secondaryButton: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        GarvelinDialogContent(
            title = title,
            description = description,
            primaryButton = primaryButton,
            onClose = onDismiss,
            secondaryButton = secondaryButton,
        )
    }
}
