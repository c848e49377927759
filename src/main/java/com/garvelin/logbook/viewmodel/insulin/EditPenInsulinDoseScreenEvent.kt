/*
 * Closed set of events for editing a pen insulin dose; three cases carry a pen, units text or a
 * dialog.
 */
package com.garvelin.logbook.viewmodel.insulin

import com.garvelin.library.ui.SelectableCompatiblePen

sealed interface EditPenInsulinDoseScreenEvent
{
	object NextScreen: EditPenInsulinDoseScreenEvent

	data class SaveSelectedInsulin(val selected: SelectableCompatiblePen): EditPenInsulinDoseScreenEvent

	// Units are carried as unparsed text.
	data class SaveUnits(val units: String): EditPenInsulinDoseScreenEvent

	object ConfirmChanges: EditPenInsulinDoseScreenEvent

	data class ShowDialog(
		val dialog: EditPenInsulinDialog
	): EditPenInsulinDoseScreenEvent
}
