/*
 * Shows one GarvelinProgressIndicator, with progress 0.5f, inside a 200.dp-wide Column drawn over
 * the window background.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GarvelinProgressIndicatorShowcase() {
    Column(
        modifier = Modifier
            .width(200.dp)
            .background(GarvelinTheme.colorTheme.windowBackground)
    ) {
        // fillMaxWidth takes the Column's full 200.dp, and the padding applied after it leaves 200
        // − 2 × 20 = 160.dp of width inside for the indicator.
        GarvelinProgressIndicator(
            progress = 0.5f,
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
        )
    }
}
