/*
 * Draws the screen title, centred across the full width in the theme's title3 style.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.GarvelinTheme

internal class EditPenInsulinDoseScaffoldTitle(
    private val title: GarvelinTextResource
) {

    @Composable
    operator fun invoke() {
        // fillMaxWidth is needed for the centring to show; without it the text measures to its own
        // width and TextAlign.Center has no visible effect.
        GarvelinText(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = GarvelinTheme.typography.title3
        )
    }
}
