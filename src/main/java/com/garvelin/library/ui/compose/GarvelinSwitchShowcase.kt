/*
 * Centres an unchecked and a checked GarvelinSwitch in a 200.dp-wide Column painted with the
 * window background.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GarvelinSwitchShowcase() {
    Column(
        modifier = Modifier
            .width(200.dp)
            .background(GarvelinTheme.colorTheme.windowBackground),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // checked is a literal and onCheckedChange does nothing, so nothing holds a toggled state
        // and each switch is drawn as written here.
        GarvelinSwitch(checked = false, onCheckedChange = {  })
        GarvelinSwitch(checked = true, onCheckedChange = {  })
    }
}
