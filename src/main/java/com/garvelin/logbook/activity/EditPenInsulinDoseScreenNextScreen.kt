/*
 * Handler that sends the NextScreen event to the screen event callback each time it is invoked.
 */
package com.garvelin.logbook.activity

import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent

internal class EditPenInsulinDoseScreenNextScreen(
    private val onScreenEvent: (EditPenInsulinDoseScreenEvent) -> Unit
) : () -> Unit {

    override fun invoke() {
        onScreenEvent.invoke(EditPenInsulinDoseScreenEvent.NextScreen)
    }
}
