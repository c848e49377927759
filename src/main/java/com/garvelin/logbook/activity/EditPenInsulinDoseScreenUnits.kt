/*
 * Sends the raw units string as a SaveUnits event. Nothing is parsed or checked here, so empty
 * text passes through unchanged.
 */
package com.garvelin.logbook.activity

import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent

internal class EditPenInsulinDoseScreenUnits(
    private val onScreenEvent: (EditPenInsulinDoseScreenEvent) -> Unit
) : (String) -> Unit {

    override fun invoke(
        it: String
    ) {
        onScreenEvent.invoke(
            EditPenInsulinDoseScreenEvent.SaveUnits(it)
        )
    }
}
