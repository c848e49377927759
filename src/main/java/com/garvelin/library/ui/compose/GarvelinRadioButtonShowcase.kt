/*
 * Centres one unselected and one selected GarvelinRadioButton in a 200.dp-wide Column painted with
 * the window background.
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
fun GarvelinRadioButtonShowcase() {
    Column(
        modifier = Modifier
            .width(200.dp)
            .background(GarvelinTheme.colorTheme.windowBackground),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // onClick is null rather than a lambda, and selected is a literal, so each entry shows
        // exactly the state written here.
        GarvelinRadioButton(selected = false, onClick = null)
        GarvelinRadioButton(selected = true, onClick = null)
    }
}
