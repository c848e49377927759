package com.garvelin.library.ui.compose

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

import androidx.compose.ui.graphics.Color

/**
 * Internal, built only by GarvelinColorTheme.lightColorTheme. Data class equality compares all nine colors.
 */
@ExcludeFromJacocoGeneratedReport
internal data class GarvelinLightColorTheme(
    override val primary: Color,
    override val secondary: Color,
    override val text: Color,
    override val error: Color,
    override val secondaryText: Color,
    override val disabled: Color,
    override val windowBackground: Color,
    override val onDisabled: Color,
    override val secondarySurface: Color,
) : GarvelinColorTheme
