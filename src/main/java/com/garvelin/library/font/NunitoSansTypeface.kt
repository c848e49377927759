/*
 * Maps each constant to the matching nullable Typeface in NunitoSansFontFactory; the first read of
 * typeface makes that object load all six fonts.
 */
package com.garvelin.library.font

import android.graphics.Typeface

enum class NunitoSansTypeface {
    REGULAR,
    MEDIUM,
    SEMIBOLD,
    BOLD,
    EXTRABOLD,
    ITALIC;

    val typeface: Typeface?
        get() = when (this) {
            REGULAR -> NunitoSansFontFactory.regular
            MEDIUM -> NunitoSansFontFactory.medium
            SEMIBOLD -> NunitoSansFontFactory.semibold
            BOLD -> NunitoSansFontFactory.bold
            EXTRABOLD -> NunitoSansFontFactory.extrabold
            ITALIC -> NunitoSansFontFactory.italic
        }
}
