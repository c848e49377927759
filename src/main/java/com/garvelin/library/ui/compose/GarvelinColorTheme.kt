package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable
import com.garvelin.library.R
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import o1.b_2
import w0.a2_2

@ExcludeFromJacocoGeneratedReport
internal interface GarvelinColorTheme {
    val primary: a2_2
    val secondary: a2_2
    val text: a2_2
    val secondaryText: a2_2
    val onDisabled: a2_2
    val disabled: a2_2
    val windowBackground: a2_2
    val secondarySurface: a2_2
    /**
     * onWindow and surface default to the same a2_2.b.f() value unless an implementer overrides
     * them.
     */
    val onWindow: a2_2
        get() = a2_2.b.f()
    val surface: a2_2
        get() = a2_2.b.f()
    val error: a2_2

    companion object {
        @Composable
        internal fun lightColorTheme(): GarvelinColorTheme {
            // secondary and primary both resolve to actionPrimary. text and secondaryText likewise
            // share onSurfacePrimary.
            val secondary = b_2.a(R.color.actionPrimary)
            val primary = b_2.a(R.color.actionPrimary)
            val text = b_2.a(R.color.onSurfacePrimary)
            val secondaryText = b_2.a(R.color.onSurfacePrimary)
            // disabled uses alpha 0.1f and onDisabled uses 0.4f, so disabled content is drawn with
            // a stronger alpha than its background.
            val disabled = b_2.a(R.color.surfaceBackgroundDisabled).copy(alpha = 0.1f)
            val error = b_2.a(R.color.negativeOnSurface)
            val windowBackground = b_2.a(R.color.borderPrimary)
            val secondarySurface = b_2.a(R.color.surfaceBackgroundSecondary)
            val onDisabled = b_2.a(R.color.onSurfaceTertiary).copy(alpha = 0.4f)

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
