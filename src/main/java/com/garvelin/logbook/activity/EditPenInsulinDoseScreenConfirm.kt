/*
 * Confirm handler that does not save anything itself. It asks the screen event callback to show
 * the ConfirmChanges dialog.
 */
package com.garvelin.logbook.activity

import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDialog
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent

internal class EditPenInsulinDoseScreenConfirm(
    private val onScreenEvent: (EditPenInsulinDoseScreenEvent) -> Unit
) : () -> Unit {

    override fun invoke() {
        onScreenEvent.invoke(
            EditPenInsulinDoseScreenEvent.ShowDialog(EditPenInsulinDialog.ConfirmChanges)
        )
    }
}
