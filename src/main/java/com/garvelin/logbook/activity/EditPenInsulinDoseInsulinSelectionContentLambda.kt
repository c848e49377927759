/*
 * Shows a full-width primary button that calls onContinue, enabled only while a pen is chosen and
 * the selectable pen list has entries.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinButtonSize
import com.garvelin.library.ui.compose.GarvelinButtonVariant
import com.garvelin.logbook.viewmodel.insulin.SelectableCompatiblePenList

private class EditPenInsulinDoseInsulinSelectionContentLambda(
    private val selectedPen: SelectableCompatiblePen?,
    private val selectablePenList: SelectableCompatiblePenList,
    private val onContinue: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both conditions must hold, so a set selectedPen still leaves the button disabled when
        // selectablePenList.items is empty, and a non-empty list without a selection is disabled
        // too; the 16.dp padding surrounds the button on every side.
        GarvelinButton(
            onClick = onContinue,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            variant = GarvelinButtonVariant.Primary(GarvelinButtonSize.Compact),
            enabled = selectedPen != null && selectablePenList.items.isNotEmpty(),
            content = ComposableSingletonsEditPenInsulinDoseScreen.`lambda-2`,
        )
    }
}
