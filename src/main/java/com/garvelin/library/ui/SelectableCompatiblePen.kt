/*
 * Pen option offered for selection: an id, a label, a drawable image, and the units per dose
 * increment.
 */
package com.garvelin.library.ui

import com.garvelin.library.ui.compose.GarvelinImageResource
import com.garvelin.library.ui.compose.GarvelinTextResource

data class SelectableCompatiblePen(
    val id: String,
    val label: GarvelinTextResource,
    val image: GarvelinImageResource.Drawable,
    val unitsPerIncrement: Float
)
