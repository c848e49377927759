/*
 * Lists the dialog states for editing pen insulin, with None meaning none.
 */
package com.garvelin.logbook.viewmodel.insulin

sealed interface EditPenInsulinDialog {
    object AreYouSureDiscardChanges : EditPenInsulinDialog
    object ConfirmChanges : EditPenInsulinDialog
    object None : EditPenInsulinDialog
}
