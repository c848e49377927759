/*
 * Draws a pen's label as plain text, supplying the label slot of a selectable pen row.
 */
package com.garvelin.logbook.activity

import androidx.compose.runtime.Composable
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinText

internal class EditPenInsulinDosePenLabelLambda(
    private val item: SelectableCompatiblePen,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        GarvelinText(text = item.label)
    }
}
