/*
 * Stacks a GarvelinIconButton, given the icon_buynow drawable through gkImageOf, above a
 * GarvelinCloseButton. Both have empty click handlers.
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
fun GarvelinIconButtonShowcase() {
    // Padding comes before the background here, so the 20.dp margin lies outside the painted
    // window background. The two buttons are 8.dp apart.
    Column(
        modifier = Modifier
            .padding(20.dp)
            .background(GarvelinTheme.colorTheme.windowBackground),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        GarvelinIconButton(
            gkImageOf(R.drawable.icon_buynow),
            onClick = {}
        )
        GarvelinCloseButton(onClick = {})
    }
}
