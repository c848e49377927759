/*
 * Holds fixed Dp sizes for padding, icons, component height and surface elevation;
 * LocalGarvelinDimensions supplies this object when no provider is set.
 */
package com.garvelin.library.ui.compose

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * Dimension definitions.
 *
 * @property surfaceElevation The elevation of surfaces.
 */
@ExcludeFromJacocoGeneratedReport
object GarvelinDimensions {
    /**
     * Zero dp, so surfaces are drawn with no elevation.
     */
    val surfaceElevation: Dp = 0.dp

    val smallPadding: Dp = 8.dp
    val defaultPadding: Dp = 16.dp
    val iconSmallSize: Dp = 16.dp
    val componentHeightLarge: Dp = 48.dp
}
