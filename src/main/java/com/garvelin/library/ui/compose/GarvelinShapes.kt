/*
 * Holds the library's corner shapes: a 3dp rounded surface and a pill-shaped button, because 50
 * percent corners fully round the ends.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@ExcludeFromJacocoGeneratedReport
object GarvelinShapes {
    val defaultSurface = RoundedCornerShape(3.dp)
    val largeButton = RoundedCornerShape(50)
}
