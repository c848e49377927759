/*
 * Sets displayedValues to Int.toString of each value from minValue to maxValue, which always gives
 * ASCII digits.
 */
@file:JvmName("DialogExtensionsKt")

package com.garvelin.library.utilities

import android.widget.NumberPicker

fun NumberPicker.replaceNumbersWithWesternArabic() {
    val numbers = Array(maxValue - minValue+1) { i -> (minValue + i).toString() }
    displayedValues = numbers
}
