/*
 * Renders one frame of the pen selection area. When the pen list failed to load, it shows only a
 * padded error text. Otherwise a padded header block sits above a lazily composed list. The header
 * holds the description, a divider and the change-insulin label. The list is built from the given
 * items, the selected pen, the full list object and the selection callback. Nothing here holds
 * state; every value comes in through the constructor or the items argument.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.logbook.R
import com.garvelin.logbook.viewmodel.insulin.SelectableCompatiblePenList

/**
 * Content shown for the current list of selectable pens: an error text when the
 * list failed to load, otherwise the description header followed by the pen list.
 */
internal class EditPenInsulinDoseInsulinSelectionContentPenList(
    private val failedLoadPenList: Boolean,
    private val description: GarvelinTextResource,
    private val selectedPen: SelectableCompatiblePen,
    private val selectablePenList: SelectableCompatiblePenList,
    private val onSelectPen: (SelectableCompatiblePen) -> Unit
) {

    /**
     * The caller passes the Crossfade target state as items instead of having this read
     * selectablePenList.items. A frame that is fading out therefore keeps showing the items it was
     * created with, while selectablePenList already holds the newer state.
     */
    @Composable
    operator fun invoke(
        items: List<SelectableCompatiblePen>
    ) {
        // The failure flag wins over the items. When it is true, only the error text renders, even
        // if items is not empty.
        if (failedLoadPenList) {
            GarvelinText(
                text = gkTextOf(R.string.edit_dose_selectable_pens_empty),
                modifier = Modifier.padding(16.dp),
                style = GarvelinTheme.typography.bodySmall
            )
        } else {
            Column {
                // This padding leaves out the bottom, so the header ends directly above the list.
                // The divider's own 12dp vertical padding provides the spacing around it.
                Column(
                    modifier = Modifier.padding(
                        start = 16.dp,
                        top = 16.dp,
                        end = 16.dp
                    )
                ) {
                    GarvelinText(description, style = GarvelinTheme.typography.bodySmall)
                    Divider(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
                    GarvelinText(
                        text = gkTextOf(R.string.edit_dose_change_insulin),
                        modifier = Modifier.padding(start = 8.dp),
                        style = GarvelinTheme.typography.bodySmall
                    )
                }
                // The rows come from the items lambda built from these four values, so the lazy
                // list composes them only as they scroll into view.
                LazyColumn(
                    content = EditPenInsulinDoseLazyColumnItemsLambda(
                        items,
                        selectedPen,
                        selectablePenList,
                        onSelectPen
                    )
                )
            }
        }
    }
}
