/*
 * Both checks read the current configuration, and both return false when the orientation is
 * undefined.
 */
package com.garvelin.util

import android.content.Context
import android.content.res.Configuration

object OrientationUtil {
    @JvmStatic
    fun isPortrait(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    fun isLandscape(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
}
