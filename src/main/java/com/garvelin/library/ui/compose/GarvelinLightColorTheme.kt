package com.garvelin.library.ui.compose

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

import w0.a2_2

/**
 * Private, so only this file can build it. Data class equality compares all nine colors.
 */
@ExcludeFromJacocoGeneratedReport
private data class GarvelinLightColorTheme(
    override val primary: a2_2,
    override val secondary: a2_2,
    override val text: a2_2,
    override val error: a2_2,
    override val secondaryText: a2_2,
    override val disabled: a2_2,
    override val windowBackground: a2_2,
    override val onDisabled: a2_2,
    override val secondarySurface: a2_2,
) : GarvelinColorTheme
