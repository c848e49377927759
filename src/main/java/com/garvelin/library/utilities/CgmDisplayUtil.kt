/*
 * Formats an internal CGM glucose value as display text, either as a high or low label or as a
 * number in the user's units.
 */
package com.garvelin.library.utilities

import android.content.Context

import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.i18n.InputUtility
import com.garvelin.library.R
import com.garvelin.util.ConversionUtil

object CgmDisplayUtil {

    /**
     * The high check runs before the low check, and both run only when useHiLo is set. Otherwise
     * mg/dL is shown with no decimals, mmol/L with one, and any other unit as "-".
     */
    fun displayString(context: Context, internalBG: Int, units: BloodGlucoseUnits, useHiLo: Boolean): String {
        return if (useHiLo && GKReading.BG_VALUE_HI <= internalBG) {
            context.getString(R.string.bg_high)
        } else if (useHiLo && GKReading.BG_VALUE_LO >= internalBG) {
            context.getString(R.string.bg_low)
        } else {
            when (units) {
                BloodGlucoseUnits.MGDL -> InputUtility.formatNumber(ConversionUtil.internalToMgdl(internalBG), 0)
                BloodGlucoseUnits.MMOL -> InputUtility.formatNumber(ConversionUtil.internalToMmol(internalBG), 1)
                else -> "-"
            }
        }
    }
}
