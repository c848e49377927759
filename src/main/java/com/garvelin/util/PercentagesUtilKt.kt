/*
 * Turns a percentage into a fraction clamped to -1..1, so 150 gives 1.0.
 */
package com.garvelin.util

fun Int.percentToFloat(): Float =
    if (this < 0) {
        (this / 100f).coerceIn(-1f, 0f)
    } else {
        (this / 100f).coerceIn(0f, 1f)
    }
