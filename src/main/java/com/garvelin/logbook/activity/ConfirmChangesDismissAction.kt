/*
 * Adapts the screen event callback into a no-argument action that sends a ShowDialog event
 * carrying EditPenInsulinDialog.None each time it runs.
 */
package com.garvelin.logbook.activity

import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDialog
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent

internal class ConfirmChangesDismissAction(
    private val onScreenEvent: (EditPenInsulinDoseScreenEvent) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onScreenEvent(EditPenInsulinDoseScreenEvent.ShowDialog(EditPenInsulinDialog.None))
    }
}
