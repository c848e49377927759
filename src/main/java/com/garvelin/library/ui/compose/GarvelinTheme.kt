/*
 * Gives composables the current color theme, typography, dimensions and shapes by reading their
 * composition locals, so each value comes from the nearest enclosing provider.
 */
package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@ExcludeFromJacocoGeneratedReport
object GarvelinTheme {
    val colorTheme: GarvelinColorTheme
        /**
         * The getter only reads a local and emits no UI, which is what ReadOnlyComposable allows.
         */
        @Composable
        @ReadOnlyComposable
        get() = localColorTheme.current

    val typography: GarvelinTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalTypography.current

    val dimensions: GarvelinDimensions
        @Composable
        @ReadOnlyComposable
        get() = LocalGarvelinDimensions.current

    val shapes: GarvelinShapes
        @Composable
        @ReadOnlyComposable
        get() = LocalGarvelinShapes.current
}
