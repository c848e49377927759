/*
 * Holds the composition local that carries the active GarvelinColorTheme, and names the file's JVM
 * class GarvelinColorThemeKt.
 */
@file:JvmName("GarvelinColorThemeKt")

package com.garvelin.library.ui.compose

import android.annotation.SuppressLint
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

@SuppressLint("ComposeCompositionLocalUsage")
private val LocalColorTheme =
    staticCompositionLocalOf<GarvelinColorTheme> {
        // Reading the local with no provider above it throws an IllegalStateException.
        error("No color theme provided, required")
    }

/**
 * Exposes the private local to the module so it can be provided or read.
 */
internal val localColorTheme: ProvidableCompositionLocal<GarvelinColorTheme>
    get() = LocalColorTheme
