/*
 * Splits weights into whole percentages that sum to 100, giving the leftover points to the entries
 * with the largest fractional parts; a zero total gives all zeros.
 */
package com.garvelin.util

object PercentagesUtil {
    fun calculateIntegerPercentages(values: List<Int>): List<Int> {
        val widthsSum = values.sum()

        if (widthsSum == 0) {
            return List(values.size) { 0 }
        }

        val percentages = values.map { it * 100 / widthsSum }.toMutableList()
        var missingPercent = 100 - percentages.sum()
        // For 1,1,1 each entry gets 33 and 1 point is missing; the sort is stable, so index 0
        // takes it and becomes 34.
        if (missingPercent != 0) {
            (percentages.indices
                .sortedByDescending { (values[it] * 100.0 / widthsSum) % 1.0 }
                as List<Number>).forEachIndexed { _, index ->
                val indexInt = index.toInt()
                if (missingPercent == 0) return@forEachIndexed
                percentages[indexInt]++
                missingPercent--
            }

        }

        return percentages
    }
}
