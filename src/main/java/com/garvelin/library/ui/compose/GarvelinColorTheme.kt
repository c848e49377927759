/*
 * Declares the named colors that the library's components read, and builds a light palette from
 * Android color resources. lightColorTheme must run in composition because colorResource is
 * composable. Several slots share one resource: primary and secondary both use actionPrimary, and
 * text and secondaryText both use onSurfacePrimary. onWindow and surface are not passed to
 * GarvelinLightColorTheme.
 */
package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable
import com.garvelin.library.R
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

@ExcludeFromJacocoGeneratedReport
interface GarvelinColorTheme {
    val primary: Color
    val secondary: Color
    val text: Color
    val secondaryText: Color
    val onDisabled: Color
    val disabled: Color
    val windowBackground: Color
    val secondarySurface: Color
    /**
     * onWindow and surface default to the same Color.White value unless an implementer overrides
     * them.
     */
    val onWindow: Color
        get() = Color.White
    val surface: Color
        get() = Color.White
    /**
     * Unlike onWindow and surface, error has no default and must be supplied by every implementer.
     */
    val error: Color

    companion object {
        /**
         * Being internal, only this module can build the light palette.
         */
        @Composable
        internal fun lightColorTheme(): GarvelinColorTheme {
            val secondary = colorResource(R.color.actionPrimary)
            val primary = colorResource(R.color.actionPrimary)
            val text = colorResource(R.color.onSurfacePrimary)
            val secondaryText = colorResource(R.color.onSurfacePrimary)
            // The disabled fill is the resource color at 0.1 alpha.
            val disabled = colorResource(R.color.surfaceBackgroundDisabled).copy(alpha = 0.1f)
            val error = colorResource(R.color.negativeOnSurface)
            val windowBackground = colorResource(R.color.borderPrimary)
            val secondarySurface = colorResource(R.color.surfaceBackgroundSecondary)
            // Disabled content is drawn at 0.4 alpha of the tertiary text color.
            val onDisabled = colorResource(R.color.onSurfaceTertiary).copy(alpha = 0.4f)

            return GarvelinLightColorTheme(
                secondary = secondary,
                primary = primary,
                text = text,
                secondaryText = secondaryText,
                disabled = disabled,
                error = error,
                windowBackground = windowBackground,
                secondarySurface = secondarySurface,
                onDisabled = onDisabled,
            )
        }
    }
}
