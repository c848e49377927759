package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable

/**
 * Uses every default of GarvelinLoadingDots, with no wrapper or background.
 */
@Composable
fun GarvelinLoadingDotsShowcase() {
    GarvelinLoadingDots()
}
