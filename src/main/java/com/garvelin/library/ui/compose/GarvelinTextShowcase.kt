/*
 * Renders one long GarvelinText over the window background, using the bodyLarge typography and the
 * secondaryText colour from GarvelinTheme.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun GarvelinTextShowcase() {
    // The body is placeholder prose followed by an anchor element, and gkTextOf receives true as
    // its second argument. Background is the only modifier, so the text gets no padding or fixed
    // width.
    GarvelinText(
        text = gkTextOf(
            "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor " +
                    "incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis " +
                    "nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. " +
                    "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu " +
                    "fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in " +
                    "culpa qui officia deserunt mollit anim id est laborum. " +
                    "<a href=\"www.test.com\">test.com</a>",
            true
        ),
        modifier = Modifier.background(GarvelinTheme.colorTheme.windowBackground),
        style = GarvelinTheme.typography.bodyLarge,
        color = GarvelinTheme.colorTheme.secondaryText
    )
}
