package com.garvelin.util

import android.content.Context
import android.os.PowerManager

/**
 * Background syncs of paired devices stop when the system optimises the app's battery use.
 */
object BatteryUtility {

    @JvmStatic
    fun isBatteryOptimizationOn(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }
}
