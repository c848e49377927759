/*
 * Formats blood glucose values, which are stored in an internal unit, for display in mg/dL or
 * mmol/L, and maps meal tag codes to strings.
 */
package com.garvelin.library.utilities

import android.content.Context
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.i18n.InputUtility
import com.garvelin.library.R
import com.garvelin.util.ConversionUtil
import math.MathUtil

object ReadingDisplayUtil {

    /**
     * When showHighLow is set, the HI and LO sentinel values become text labels. Otherwise they
     * are converted like any other number. mg/dL values are shown with no decimals and mmol/L
     * values with one. Any other unit gives a hyphen.
     */
    @JvmStatic
    fun displayString(context: Context, internalBGValue: Int, units: BloodGlucoseUnits, showHighLow: Boolean): String {

        if (showHighLow) {
            if (GKReading.BG_VALUE_HI == internalBGValue) {
                return context.getString(R.string.bg_high)
            }
            else if (GKReading.BG_VALUE_LO == internalBGValue) {
                return context.getString(R.string.bg_low)
            }
        }

        return when (units) {
            BloodGlucoseUnits.MGDL -> {
                val mgDl = ConversionUtil.internalToMgdl(internalBGValue)
                InputUtility.formatNumber(mgDl, 0)
            }
            BloodGlucoseUnits.MMOL -> {
                val mmol = ConversionUtil.internalToMmol(internalBGValue)
                InputUtility.formatNumber(mmol, 1)
            }
            else -> {
                context.getString(R.string.hyphen)
            }
        }
    }

    /**
     * Converts to mmol/L and rounds the result to one decimal place.
     */
    @JvmStatic
    fun getBgMmol(bg: Int): Double? {
        val mmol = ConversionUtil.internalToMmol(bg)
        return ConversionUtil.roundOneDecimalPlace(mmol)
    }

    /**
     * Converts to mg/dL and uses MathUtil.floorToInt for the whole number, whereas displayString
     * formats with zero decimals.
     */
    @JvmStatic
    fun getBgMgdl(bg: Int): Int? {
        val mgdl = ConversionUtil.internalToMgdl(bg)
        return MathUtil.floorToInt(mgdl)
    }

    /**
     * Only MMOL gets the mmol label. Any other unit gets mg/dL, even one that displayString shows
     * as a hyphen.
     */
    @JvmStatic
    fun unitsDisplayString(context: Context, units: BloodGlucoseUnits): String {
        return context.getString(
            if (units ==  BloodGlucoseUnits.MMOL) { R.string.mmol
            }
            else {  R.string.mg_dl }
        )
    }

    /**
     * Maps 2 to "after" and 1 to "before". Every other value, including 0, gives "none", so a null
     * is never returned.
     */
    @JvmStatic
    fun getStringMealTagForValue(value: Int): String? {
        return when (value) {
            2 -> "after"
            1 -> "before"
            else -> "none"
        }
    }
}
