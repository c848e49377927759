@file:JvmName("GarvelinDimensionsKt")

package com.garvelin.library.ui.compose

import android.annotation.SuppressLint
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reads without a provider get GarvelinDimensions; a static local recomposes its whole subtree when
 * changed.
 */
@SuppressLint("ComposeCompositionLocalUsage")
val LocalGarvelinDimensions: ProvidableCompositionLocal<GarvelinDimensions> =
    staticCompositionLocalOf { GarvelinDimensions }
