package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape

sealed interface GarvelinButtonSize {
    /**
     * The getter is composable because the shapes are read from GarvelinTheme during composition.
     */
    @get:Composable
    val shape: Shape
    /**
     * Compact uses the default surface shape, and Default uses the large button shape.
     */
    data object Compact : GarvelinButtonSize {
        override val shape: Shape
            @Composable get() = GarvelinTheme.shapes.defaultSurface
    }

    data object Default : GarvelinButtonSize {
        override val shape: Shape
            @Composable get() = GarvelinTheme.shapes.largeButton
    }
}
