/*
 * Sends each reading entry to the formatter for its kind: GKReading and GKPumpReading go to
 * ReadingDisplayUtil, and GKEgv goes to CgmDisplayUtil.
 */
@file:JvmName("CgmDisplayUtilKt")

package com.garvelin.library.utilities

import android.content.Context

import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.models.BloodGlucoseUnits

/**
 * Use this function to get BG values to be displayed.
 */
fun GKReadingEntry.getDisplayString(context: Context, units: BloodGlucoseUnits, useHiLo: Boolean): String {
    // Any other GKReadingEntry subtype throws, so a new subtype needs its own branch here.
    return when (this) {
        is GKReading, is GKPumpReading -> ReadingDisplayUtil.displayString(context, bgValue, units, useHiLo)
        is GKEgv -> CgmDisplayUtil.displayString(context, bgValue, units, useHiLo)
        else -> throw IllegalArgumentException("Unhandled!")
    }
}
