/*
 * Renders one pen row of a lazy list, building the row's image, label and click handler from the
 * item at the given index.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinSelectableItemRow
import com.garvelin.logbook.viewmodel.insulin.SelectableCompatiblePenList

class EditPenInsulinDoseIndexedItemsLambda(
    private val items: List<SelectableCompatiblePen>,
    private val selectedPen: SelectableCompatiblePen?,
    private val selectablePenList: SelectableCompatiblePenList,
    private val onSelectPen: (SelectableCompatiblePen) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]

        // Selection matches by id, so a null selectedPen selects no row; with three entries in
        // selectablePenList.items, rows 0 and 1 show a divider and row 2 does not.
        GarvelinSelectableItemRow(
            image = EditPenInsulinDosePenImageLambda(item),
            label = EditPenInsulinDosePenLabelLambda(item),
            isSelected = item.id == selectedPen?.id,
            showDivider = index < selectablePenList.items.lastIndex,
            modifier = Modifier.fillMaxWidth(),
            onClick = EditPenInsulinDosePenSelectLambda(onSelectPen, item),
        )
    }
}
