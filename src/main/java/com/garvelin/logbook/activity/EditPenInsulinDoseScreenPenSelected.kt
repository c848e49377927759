/*
 * Pen selection callback that wraps the chosen pen in a SaveSelectedInsulin event and passes that
 * event to the screen event callback.
 */
package com.garvelin.logbook.activity

import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent

internal class EditPenInsulinDoseScreenPenSelected(
    private val onScreenEvent: (EditPenInsulinDoseScreenEvent) -> Unit
) : (SelectableCompatiblePen) -> Unit {

    override fun invoke(
        it: SelectableCompatiblePen
    ) {
        onScreenEvent.invoke(
            EditPenInsulinDoseScreenEvent.SaveSelectedInsulin(it)
        )
    }
}
