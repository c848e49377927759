/*
 * Extension helpers that format values, pick blood glucose units from preferences, and classify a
 * user's country of residence by code. The user checks pass a null user on as a null code.
 */
package com.garvelin.data.util

import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.util.ConversionUtil

fun Any.toStringWithDotSeparator() : String {
    // Replaces every comma, so "3,5" becomes "3.5".
    return this.toString().replace(",",".")
}

fun ConversionUtil.internalForPrefs(bg: Int, prefs: GKPreferences): Double {
    // Any meterUnits value other than the MMOL value, null included, is converted to mg/dL.
    return if (prefs.meterUnits == BloodGlucoseUnits.MMOL.value) {
        internalToMmol(bg)
    } else {
        internalToMgdl(bg)
    }
}

/**
 * A null or unlisted code gives false, since matching is exact and case-sensitive.
 */
fun String?.isEuCountryCode() = arrayOf(
    "aut",
    "che",
    "cze",
    "bel",
    "deu",
    "dnk",
    "esp",
    "fin",
    "fra",
    "gbr",
    "grc",
    "hrv",
    "isl",
    "irl",
    "ita",
    "lux",
    "nld",
    "nld",
    "pol",
    "prt",
    "svk",
    "swe",
    "nor",
    "aus",
    "nzl",
    "tur"
).contains(this)

fun String?.isUsaCountryCode() = this == "usa"

fun String?.isDeOrFrCountryCode() = this == "deu" || this == "fra"

fun String?.isCanCountryCode() = this == "can"

fun GKUser?.isFromEu() = (this?.countryOfResidence).isEuCountryCode()

fun GKUser?.isFromUsa() = (this?.countryOfResidence).isUsaCountryCode()

fun GKUser?.isFromDeOrFr() = (this?.countryOfResidence).isDeOrFrCountryCode()

fun GKUser?.isFromCan() = (this?.countryOfResidence).isCanCountryCode()

fun GKUser?.isPrimeDetectionAllowed() = this?.allowPrimeDetection ?: false
