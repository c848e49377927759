/*
 * Draws a pen's image in a fixed 60.dp by 60.dp box, used as the image slot of a selectable pen
 * row.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinImage

internal class EditPenInsulinDosePenImageLambda(
    private val item: SelectableCompatiblePen,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        GarvelinImage(
            image = item.image,
            modifier = Modifier.size(60.dp),
        )
    }
}
