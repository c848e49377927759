/*
 * Adapts the screen event callback into a no-argument action that sends a ShowDialog event with
 * EditPenInsulinDialog.None on every call.
 */
package com.garvelin.logbook.activity

import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDialog
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent

internal class ShowNoneDialogAction(
    private val onScreenEvent: (EditPenInsulinDoseScreenEvent) -> Unit
) : () -> Unit {
    override fun invoke() {
        onScreenEvent(EditPenInsulinDoseScreenEvent.ShowDialog(EditPenInsulinDialog.None))
    }
}
