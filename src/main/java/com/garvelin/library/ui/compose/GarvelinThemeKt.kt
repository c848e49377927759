/*
 * Applies the app theme to composable content. It tints the status bar from the light color theme,
 * then provides that color theme and the typography as composition locals. Inside those providers
 * it maps them onto a Material theme with a custom ripple and indication. MaterialBridge reads
 * GarvelinTheme, so it is only called inside the providers set up by GarvelinTheme.
 */
@file:JvmName("GarvelinThemeKt")
@file:Suppress("DEPRECATION_ERROR")

package com.garvelin.library.ui.compose

import android.annotation.SuppressLint
import android.app.Activity
import androidx.compose.foundation.LocalIndication
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@ExcludeFromJacocoGeneratedReport
@SuppressLint("InlinedApi")
@Composable
fun GarvelinTheme(
    content: @Composable () -> Unit,
) {

    val view = LocalView.current
    // A light color theme is built on every composition; no dark variant is chosen here.
    val colorTheme = GarvelinColorTheme.lightColorTheme()
    // The status bar is only tinted outside of previews
    if (!LocalInspectionMode.current) {
        // SideEffect runs after each successful composition, so the window changes apply once the
        // composition commits and again on every recomposition.
        SideEffect {
            val context = view.context
            // When the view's context is not an Activity, there is no window to change and the
            // status bar is left as it is.
            if (context is Activity) {
                context.window.apply {
                    statusBarColor = colorTheme.primary.toArgb()
                    // False asks for light status bar icons, drawn over the primary color set
                    // above.
                    WindowCompat.getInsetsController(this, view).isAppearanceLightStatusBars = false
                }
            }
        }
    }
    CompositionLocalProvider(
        localColorTheme provides colorTheme,
        LocalTypography provides GarvelinTypography,
    ) {
        // MaterialBridge reads GarvelinTheme, so it must run inside this provider to see the color
        // theme and typography set here.
        MaterialBridge(content)
    }
}

@ExcludeFromJacocoGeneratedReport
@Composable
private fun MaterialBridge(
    content: @Composable () -> Unit
) {
    val theme = GarvelinTheme
    val colorTheme = theme.colorTheme
    // Only these slots are mapped; other Material colors keep the lightColors defaults, and
    // onPrimary and onSecondary are fixed to white.
    val materialColorScheme = lightColors(
        primary = colorTheme.primary,
        secondary = colorTheme.secondary,
        surface = colorTheme.surface,
        background = colorTheme.windowBackground,
        error = colorTheme.error,
        onPrimary = Color.Companion.White,
        onSecondary = Color.Companion.White,
    )

    val typography = theme.typography
    // Styles not listed keep Typography defaults with the nunito font family; subtitle1 and button
    // both use headlineLarge.
    val materialTypography = Typography(
        defaultFontFamily = typography.nunitoFontFamily,
        subtitle1 = typography.headlineLarge,
        h4 = typography.title3,
        button = typography.headlineLarge
    )

    // Supplies the custom ripple theme and indication to the content composed below.
    CompositionLocalProvider(
        LocalRippleTheme provides GarvelinRippleTheme,
        LocalIndication provides GarvelinIndication
    ) {
        MaterialTheme(
            colors = materialColorScheme,
            typography = materialTypography,
            content = { content() }
        )
    }
}
