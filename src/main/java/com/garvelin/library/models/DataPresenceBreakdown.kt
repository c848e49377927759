/*
 * Keeps one DataPresence per day, keyed by the string that LocalizedDateUtil.formatLocalDate makes
 * from a date, plus an overall DataPresence. contains and get turn Dates into keys with that same
 * formatter, so byDay must be keyed by it for lookups to match. plus merges two breakdowns day by
 * day and merges their overall values.
 */
package com.garvelin.library.models

import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.utilities.TimeRange
import java.util.Date

data class DataPresenceBreakdown(
    val byDay: Map<String, DataPresence>,
    val overall: DataPresence
) {
    fun contains(timeRange: TimeRange): Boolean {
        val startKey = formatDate(timeRange.startDate)
        val endKey = formatDate(timeRange.endDate)
        // Checks only the start and end days, not the days between them; null keys are dropped,
        // and if both are dropped the empty list makes the check true.
        return byDay.keys.containsAll(listOfNotNull(startKey, endKey))
    }

    operator fun get(date: Date): DataPresence? = byDay[formatDate(date)]

    operator fun plus(other: DataPresenceBreakdown): DataPresenceBreakdown {
        // Entries of both breakdowns grouped by day key
        val mergedDays: Map<String, List<DataPresence>> =
            (byDay.asSequence() + other.byDay.asSequence())
                .distinct()
                .groupBy({ it.key }, { it.value })
        val resultantByDays =
            mergedDays.mapValues {
                // A day that appears on one side only, or with the same value on both sides, gets
                // EMPTY here, which leaves that value unchanged; for example, egvs on one side and
                // readings on the other give both flags true.
                val first = it.value.getOrNull(0) ?: DataPresence.EMPTY
                val second = it.value.getOrNull(1) ?: DataPresence.EMPTY
                first + second
            }
        return DataPresenceBreakdown(
            byDay = resultantByDays,
            overall = overall + other.overall
        )
    }

    companion object {
        val EMPTY =
            DataPresenceBreakdown(
                byDay = emptyMap(),
                overall = DataPresence.EMPTY
            )

        /**
         * The single formatter behind contains and get, so their keys stay in one format.
         */
        private val formatDate = LocalizedDateUtil::formatLocalDate
    }
}
