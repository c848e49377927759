/*
 * Wraps the screen event callback as a no-argument action that sends ConfirmChanges each time it
 * is invoked.
 */
package com.garvelin.logbook.activity

import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent

internal class ConfirmChangesAction(
    private val onScreenEvent: (EditPenInsulinDoseScreenEvent) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onScreenEvent(EditPenInsulinDoseScreenEvent.ConfirmChanges)
    }
}
