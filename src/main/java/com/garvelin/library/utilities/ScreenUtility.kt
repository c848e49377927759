package com.garvelin.library.utilities

import android.content.Context
import android.content.res.Configuration

object ScreenUtility {
    private const val SMALL_SCREEN_HEIGHT_DP = 640

    /**
     * True for a small or normal screen layout whose height is under 640 dp.
     */
    @JvmStatic
    fun isSmallScreen(context: Context): Boolean {
        val configuration = context.resources.configuration
        val size = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size <= Configuration.SCREENLAYOUT_SIZE_NORMAL && configuration.screenHeightDp < SMALL_SCREEN_HEIGHT_DP
    }
}
