/*
 * Calls onSelectPen with the one pen it was built for, so each row's click reports its own pen.
 */
package com.garvelin.logbook.activity

import com.garvelin.library.ui.SelectableCompatiblePen

internal class EditPenInsulinDosePenSelectLambda(
    private val onSelectPen: (SelectableCompatiblePen) -> Unit,
    private val item: SelectableCompatiblePen,
) : () -> Unit {
    override fun invoke() {
        onSelectPen(item)
    }
}
