/*
 * Runs the wrapped confirm callback when invoked, adding nothing of its own.
 */
package com.garvelin.logbook.activity

private class EditPenInsulinDoseConfirmChangesDialogLambda(
    private val onConfirm: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onConfirm()
    }
}
