/*
 * Defines a ripple theme that shows no visible ripple, since every state alpha is zero and the
 * default colour is unspecified. The file-level suppression permits use of the deprecated
 * RippleTheme API.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.garvelin.library.ui.compose

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@ExcludeFromJacocoGeneratedReport
internal object GarvelinRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor() = Color.Unspecified

    @Composable
    override fun rippleAlpha() = RippleAlpha(
        draggedAlpha = 0f,
        focusedAlpha = 0f,
        hoveredAlpha = 0f,
        pressedAlpha = 0f
    )
}
