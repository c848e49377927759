/*
 * Stacks caller content and a bottom-aligned button strip inside one Box, so the button stays
 * pinned to the bottom edge of the area the outer modifier gives. The content box reserves the
 * strip's height as extra bottom padding. The strip is drawn second, so it sits above the content
 * wherever they overlap.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun GarvelinPrimaryButtonContent(
    button: @Composable (() -> Unit),
    modifier: Modifier = Modifier,
    buttonContainerHeight: Dp = 80.dp,
    contentPadding: Dp = 0.dp,
    buttonContainerColor: Color = GarvelinTheme.colorTheme.surface,
    content: @Composable (() -> Unit)
) {
    Box(modifier = modifier) {
        // Bottom padding keeps the content clear of the button container
        Box(
            Modifier.padding(
                start = contentPadding,
                top = contentPadding,
                end = contentPadding,
                bottom = buttonContainerHeight + contentPadding
            )
        ) {
            content.invoke()
        }
        // The strip's inner padding comes out of its fixed height. With contentPadding at 16dp and
        // the default 80dp height, the button gets 48dp.
        Box(
            Modifier
                .fillMaxWidth()
                .height(buttonContainerHeight)
                .background(buttonContainerColor)
                .align(Alignment.BottomStart)
                .padding(contentPadding)
        ) {
            button.invoke()
        }
    }
}
