@file:JvmName("GarvelinColorThemeKt")

package com.garvelin.library.ui.compose

import android.annotation.SuppressLint
import g0.c1_2
import g0.s_2

@SuppressLint("ComposeCompositionLocalUsage")
private val LocalColorTheme =
    s_2.d<GarvelinColorTheme> {
        // If this lambda runs, error() throws IllegalStateException, so a theme must be provided.
        error("No color theme provided, required")
    }

internal val localColorTheme: c1_2<GarvelinColorTheme>
    get() = LocalColorTheme
