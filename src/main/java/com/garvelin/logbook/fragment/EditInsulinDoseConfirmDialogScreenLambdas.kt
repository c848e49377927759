/*
 * Holds composable content lambdas for the edit insulin dose confirmation dialog: the title text,
 * the continue and cancel button labels, and a sample screen built from
 * EditInsulinDoseConfirmDialogScreen.
 */
package com.garvelin.logbook.fragment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.logbook.R

internal val editDoseTitleContent: @Composable () -> Unit = {
    GarvelinText(gkTextOf(R.string.edit_dose_title))
}

/**
 * The RowScope receiver lets this lambda be passed where button content is laid out in a row, as
 * in Compose buttons; cancelButtonContent has the same shape.
 */
internal val continueButtonContent: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.continue_text))
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.cancel))
}

// Sample dialog screen with no-op callbacks on the window background colour.
internal val editInsulinDoseConfirmDialogScreenSampleContent: @Composable () -> Unit = {
    EditInsulinDoseConfirmDialogScreen(
        { },
        { },
        gkTextOf("SoloSmart"),
        Modifier.background(GarvelinTheme.colorTheme.windowBackground),
    )
}
