/*
 * Exposes GarvelinShapes through composition and defaults to that object; because it is static,
 * providing a new value recomposes the whole subtree.
 */
@file:JvmName("GarvelinShapesKt")

package com.garvelin.library.ui.compose

import android.annotation.SuppressLint
import androidx.compose.runtime.staticCompositionLocalOf

@SuppressLint("ComposeCompositionLocalUsage")
val LocalGarvelinShapes = staticCompositionLocalOf { GarvelinShapes }
