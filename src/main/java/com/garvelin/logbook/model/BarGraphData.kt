/*
 * Bar chart data: entries, value-range ceiling, plotted quantity and day period.
 */
package com.garvelin.logbook.model

import java.util.Date

data class BarGraphData(
        val list : List<BarEntry>,
        val maxRange: Double,
        val graphType: BarType,
        val graphPeriod: GraphPeriod) {

    class BarEntry {
        @JvmField
        var date: Date? = null
        @JvmField
        var value: Double = 0.0
    }

    enum class BarType {
        INSULIN,
        EXERCISE,
        CARBS,
        STEPS
    }

    enum class GraphPeriod(val days: Int) {
        WEEK(7),
        TWO_WEEKS(14),
        MONTH(30),
        THREE_MONTH(13);

        companion object {
            /**
             * Needs an exact day-count match; unmatched counts fall back to WEEK, e.g. 30 gives
             * MONTH and 90 gives WEEK.
             */
            fun fromDays(days: Int): GraphPeriod = values().firstOrNull { it.days == days } ?: WEEK
        }
    }

    /**
     * Entries that are zero or negative count as no data.
     */
    fun hasValues(): Boolean = list.any{ it.value > 0.0 }

}
