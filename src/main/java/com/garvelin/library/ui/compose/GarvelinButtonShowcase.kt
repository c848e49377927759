/*
 * Lays out a fixed gallery of GarvelinButton calls in a Column: two Rows of paired buttons, then
 * three full-width buttons stacked below them. Every onClick is an empty lambda, so the gallery
 * shows only how each button looks as the variant, size and enabled arguments change from entry to
 * entry. Each button's content slot holds one GarvelinText, built with gkTextOf from a literal
 * label.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GarvelinButtonShowcase() {
    // The background comes before the padding, so the window background also fills the 20.dp
    // padding. Children are spaced 8.dp apart vertically and centred horizontally.
    Column(
        modifier = Modifier
            .background(GarvelinTheme.colorTheme.windowBackground)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Neither these Rows nor their buttons get a width modifier, unlike the three buttons
        // below that pass fillMaxWidth.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            GarvelinButton(
                onClick = {},
                variant = GarvelinButtonVariant.Primary()
            ) {
                GarvelinText(text = gkTextOf("Ok"))
            }
            GarvelinButton(
                onClick = {},
                variant = GarvelinButtonVariant.Secondary()
            ) {
                GarvelinText(text = gkTextOf("Cancel"))
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            GarvelinButton(
                onClick = {},
                variant = GarvelinButtonVariant.SecondaryVariant()
            ) {
                GarvelinText(text = gkTextOf("Continue"))
            }
            // This is the only entry that passes a size argument, GarvelinButtonSize.Compact, and
            // it is also disabled.
            GarvelinButton(
                onClick = {},
                variant = GarvelinButtonVariant.Primary(size = GarvelinButtonSize.Compact),
                enabled = false
            ) {
                GarvelinText(text = gkTextOf("Disabled"))
            }
        }
        GarvelinButton(
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            variant = GarvelinButtonVariant.Primary()
        ) {
            GarvelinText(text = gkTextOf("Primary"))
        }
        // The last two entries pair enabled = false with Primary and then Secondary at full width,
        // next to the enabled full-width Primary above.
        GarvelinButton(
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            variant = GarvelinButtonVariant.Primary(),
            enabled = false
        ) {
            GarvelinText(text = gkTextOf("Disabled"))
        }
        GarvelinButton(
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            variant = GarvelinButtonVariant.Secondary(),
            enabled = false
        ) {
            GarvelinText(text = gkTextOf("Disabled"))
        }
    }
}
