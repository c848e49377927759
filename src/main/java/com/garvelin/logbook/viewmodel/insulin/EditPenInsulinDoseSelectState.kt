/*
 * Closed set of three selection states: closed, choosing an insulin variant, or editing units.
 */
package com.garvelin.logbook.viewmodel.insulin

sealed interface EditPenInsulinDoseSelectState
{
	object Close : EditPenInsulinDoseSelectState
	object InsulinVariantSelection : EditPenInsulinDoseSelectState
	object InsulinUnitsEditSelection : EditPenInsulinDoseSelectState
}
