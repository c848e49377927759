/*
 * Wraps the pen list content in a Crossfade keyed on selectablePenList.items. A change in those
 * items then animates from the old list to the new one.
 */
package com.garvelin.logbook.activity

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable

import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.logbook.viewmodel.insulin.SelectableCompatiblePenList

/**
 * Cross-fades between pen lists whenever the selectable items change.
 */
internal class EditPenInsulinDoseInsulinSelectionContentSection(
    private val selectablePenList: SelectableCompatiblePenList,
    private val failedLoadPenList: Boolean,
    private val description: GarvelinTextResource,
    private val selectedPen: SelectableCompatiblePen,
    private val onSelectPen: (SelectableCompatiblePen) -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Crossfade compares target states by equality, so a new items value equal to the old one
        // starts no fade. During a fade, both frames are composed with their own items but share
        // every other argument.
        Crossfade(
            targetState = selectablePenList.items,
            label = "selectable pen list"
        ) { items ->
            EditPenInsulinDoseInsulinSelectionContentPenList(
                failedLoadPenList = failedLoadPenList,
                description = description,
                selectedPen = selectedPen,
                selectablePenList = selectablePenList,
                onSelectPen = onSelectPen
            )(items)
        }
    }
}
