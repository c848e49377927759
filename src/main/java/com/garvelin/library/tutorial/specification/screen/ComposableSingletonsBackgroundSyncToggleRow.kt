/*
 * Holds one shared composable lambda that draws BackgroundSyncToggleRow with fixed arguments, so
 * the same instance is reused rather than a new lambda being built on each use.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * This contains the lambdas for the Compose content declared in BackgroundSyncToggleRow.kt.
 */
internal object `ComposableSingletons$BackgroundSyncToggleRowKt` {
    /**
     * Passes true and an empty callback, so toggling changes nothing; the row fills the available
     * width with 8 dp padding on every side.
     */
    internal val lambda_1: @Composable () -> Unit = {
        BackgroundSyncToggleRow(
            true,
            {},
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
        )
    }
}
