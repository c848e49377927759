/*
 * Holds six separate true/false flags, one per row, compared by value.
 */
package com.garvelin.logbook.activity.ftue

data class CheckedRows(
    val bgmRow: Boolean,
    val fitnessRow: Boolean,
    val pumpRow: Boolean,
    val insulinPenRow: Boolean,
    val cgmRow: Boolean,
    val noDevicesRow: Boolean
)
