@file:JvmName("GarvelinTypographyKt")

package com.garvelin.library.ui.compose

import android.annotation.SuppressLint
import androidx.compose.runtime.staticCompositionLocalOf

// Gives composables access to the app's text styles.
@SuppressLint("ComposeCompositionLocalUsage")
val LocalTypography = staticCompositionLocalOf {
    // Static local: changing the provided value recomposes the whole subtree.
    GarvelinTypography
}
