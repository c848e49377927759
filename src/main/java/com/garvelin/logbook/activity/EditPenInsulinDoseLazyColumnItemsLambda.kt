/*
 * Adds one lazy-list item per pen to a LazyListScope, handing row drawing and content types to the
 * indexed lambdas in this package.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.lazy.LazyListScope
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.logbook.viewmodel.insulin.SelectableCompatiblePenList

internal class EditPenInsulinDoseLazyColumnItemsLambda(
    private val items: List<SelectableCompatiblePen>,
    private val selectedPen: SelectableCompatiblePen?,
    private val selectablePenList: SelectableCompatiblePenList,
    private val onSelectPen: (SelectableCompatiblePen) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // With key = null, Compose keys each row by its position, so a row is not tied to a
        // particular pen when the list changes order.
        lazyColumn.items(
            count = items.size,
            key = null,
            contentType = EditPenInsulinDoseIndexedItemContentTypeLambda(items),
            itemContent = EditPenInsulinDoseIndexedItemsLambda(items, selectedPen, selectablePenList, onSelectPen),
        )
    }
}
