package com.garvelin.logbook.activity

import androidx.compose.runtime.Composable
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.logbook.R
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseSelectState
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseUiState
import com.garvelin.logbook.viewmodel.insulin.SelectableCompatiblePenList
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.style.TextAlign

// Shared composable lambdas for the edit pen insulin dose screen, its dialogs and previews.
object ComposableSingletonsEditPenInsulinDoseScreen {

    /**
     * Kept in an object so each label lambda is created once and the same instance is reused on
     * every recomposition. The RowScope receiver means it can only run inside a RowScope.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        GarvelinText(gkTextOf(R.string.done))
    }

    /**
     * Renders the same label as lambda-5, but the two are separate values, so merging them would
     * change which instance each caller receives.
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        GarvelinText(gkTextOf(R.string.continue_text))
    }

    /**
     * Unlike the button labels, this lambda and lambda-4 take no receiver, so they fit plain
     * composable slots.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        GarvelinText(gkTextOf(R.string.edit_dose_back_to_details_title))
    }

    /**
     * The only singleton here that sets textAlign, centring it rather than using
     * GarvelinText's default alignment.
     */
    internal val `lambda-4`: @Composable () -> Unit = {
        GarvelinText(
            gkTextOf(R.string.edit_dose_back_to_details_confirm),
            textAlign = TextAlign.Center
        )
    }

    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        GarvelinText(gkTextOf(R.string.continue_text))
    }

    /**
     * Cancel, confirm and back labels follow the same receiver pattern as lambda-1.
     */
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        GarvelinText(gkTextOf(R.string.cancel))
    }

    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        GarvelinText(gkTextOf(R.string.confirm))
    }

    internal val `lambda-8`: @Composable RowScope.() -> Unit = {
        GarvelinText(gkTextOf(R.string.back))
    }

    // Preview: insulin variant selection with one pen selected.
    internal val `lambda-9`: @Composable () -> Unit = {
        val pens = listOf(
            SelectableCompatiblePen(
                "1",
                gkTextOf(R.string.admelog_solostar),
                gkImageOf(R.drawable.admelog_solostar),
                1.0f
            )
        )
        EditPenInsulinDoseScreen(
            EditPenInsulinDoseUiState(
                selectState = EditPenInsulinDoseSelectState.InsulinVariantSelection,
                selectedPen = pens.first(),
                compatiblePenList = SelectableCompatiblePenList(pens),
                insulinDescriptionText = gkTextOf(R.string.edit_does_select_incomplete_insulin_solosmart_text, isHtml = true),
                inputLabel = gkTextOf(R.string.edit_dose_change_units_solosmart_input_label)
            ),
            {},
            { true },
            {},
            {}
        )
    }

    // Preview: insulin variant selection without compatible pens.
    internal val `lambda-10`: @Composable () -> Unit = {
        EditPenInsulinDoseScreen(
            EditPenInsulinDoseUiState(
                selectState = EditPenInsulinDoseSelectState.InsulinVariantSelection,
                selectedPen = null,
                isIncomplete = false,
                compatiblePenList = SelectableCompatiblePenList(emptyList()),
                insulinDescriptionText = gkTextOf(R.string.edit_does_select_complete_insulin_solosmart_text, isHtml = true),
                inputLabel = gkTextOf(R.string.edit_dose_change_units_solosmart_input_label)
            ),
            {},
            { true },
            {},
            {}
        )
    }

    // Preview: editing the units of the dose.
    internal val `lambda-11`: @Composable () -> Unit = {
        EditPenInsulinDoseScreen(
            EditPenInsulinDoseUiState(
                selectState = EditPenInsulinDoseSelectState.InsulinUnitsEditSelection,
                editableUnitValue = 1.0f,
                inputLabel = gkTextOf(R.string.edit_dose_change_units_solosmart_input_label)
            ),
            {},
            { false },
            {},
            {}
        )
    }
}
