/*
 * Stacks two GarvelinIcon entries, 8.dp apart in a Column, showing the icon_buynow and close_icon
 * drawables, each wrapped by gkImageOf.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvelin.library.R

@Composable
fun GarvelinIconShowcase() {
    // Because padding comes first in the modifier chain, the window background covers only the
    // icons' area and not the 20.dp surround.
    Column(
        modifier = Modifier
            .padding(20.dp)
            .background(GarvelinTheme.colorTheme.windowBackground),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        GarvelinIcon(
            icon = gkImageOf(R.drawable.icon_buynow)
        )
        GarvelinIcon(
            icon = gkImageOf(R.drawable.close_icon)
        )
    }
}
