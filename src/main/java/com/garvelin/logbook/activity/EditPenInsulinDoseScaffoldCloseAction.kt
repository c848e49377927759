/*
 * Draws the library close button, handing it onConfirmClose as its action.
 */
package com.garvelin.logbook.activity

import androidx.compose.runtime.Composable

import com.garvelin.library.ui.compose.GarvelinCloseButton

internal class EditPenInsulinDoseScaffoldCloseAction(
    private val onConfirmClose: () -> Unit
) {

    @Composable
    operator fun invoke() {
        GarvelinCloseButton(onConfirmClose)
    }
}
