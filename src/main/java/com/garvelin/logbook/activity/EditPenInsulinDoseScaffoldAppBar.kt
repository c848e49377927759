/*
 * Fills the app bar's action slot with the close button only, and forces its content alpha to the
 * high emphasis level.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Top app bar actions: the close button, drawn with its own content alpha.
 */
internal class EditPenInsulinDoseScaffoldAppBar(
    private val onConfirmClose: () -> Unit
) {

    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // This overrides any lower content alpha inherited from the surrounding bar.
        CompositionLocalProvider(
            LocalContentAlpha provides ContentAlpha.high
        ) {
            EditPenInsulinDoseScaffoldCloseAction(onConfirmClose = onConfirmClose)()
        }
    }
}
