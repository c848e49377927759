/*
 * Parses text into floats using the device locale, falling back to null or 0f on failure. Also
 * turns nullable numbers into values that default to zero, with optional rounding.
 */
package com.garvelin.logbook.utility

import android.text.Editable
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.considerRtl
import math.MathUtil
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

fun Editable.getLocaleFloat() = toString().toFloatLocale()

fun Editable.getLocaleSafeFloat() = toString().toFloatLocaleSafe()

/**
 * Kotlin's toFloat ignores locale, so "1,5" throws here and the function logs the trace and
 * returns 0f.
 */
fun String.getSafeFloatValue() =
    try {
        this.toFloat()
    } catch (e: NumberFormatException) {
        e.printStackTrace()
        0f
    }

/**
 * InputUtility first normalizes the decimal separator, then the default locale's NumberFormat
 * parses the text. Text that cannot be parsed yields null. The parse reads a leading number, so
 * "12abc" gives 12f.
 */
fun String.toFloatLocale(): Float? {
    val locale = Locale.getDefault()
    val numberFormat = NumberFormat.getNumberInstance(locale.considerRtl())
    return try {
        numberFormat.parse(InputUtility.replaceDecimalSeparatorBasedOnLocale(this))?.toFloat()
    } catch (e: ParseException) {
        null
    }
}

fun CharSequence.toFloatLocaleSafe() = toString().toFloatLocaleSafe()

fun String.toFloatLocaleSafe() = toFloatLocale() ?: 0f

fun Float?.getSafeValue() = this?.toFloat() ?: 0f

fun Double?.getSafeValue() = this?.toDouble() ?: 0.0

fun Float?.getSafeValueRounded() = this?.let { MathUtil.roundFloat(this).toFloat() } ?: 0f

/**
 * The %.1f format with the US locale always writes a dot, so the string parses back. For example,
 * 2.46f becomes "2.5" and then 2.5f.
 */
fun Float?.getSafeValueOneDecimalPlace() = this?.let { String.format(Locale.US, "%.1f", this).toFloat() } ?: 0f

fun Double?.getSafeValueOneDecimalPlace() = this?.let { String.format(Locale.US, "%.1f", this).toDouble() } ?: 0.toDouble()
