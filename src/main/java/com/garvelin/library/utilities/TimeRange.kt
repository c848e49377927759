package com.garvelin.library.utilities

import com.garvelin.util.DateUtil
import java.util.Date

/**
 * A [TimeRange] with a start and end date
 */
data class TimeRange(val startDate: Date, val endDate: Date) {

    /**
     * Returns whether the [date] is between the start and end dates
     * @param date The date to check
     * @return Whether the given date is between the start and end dates
     */
    fun contains(date: Date) = startDate.before(date) && endDate.after(date)

    /**
     * Returns the difference in days between startDate and endDate
     * @return The time span, in days, between the start and end dates
     */
    val daySpan get() = DateUtil.getDifferenceInDays(startDate, endDate)

    /**
     * Returns whether this range lies completely between the starting date
     * and ending date of the given timeframe
     * @param timeframe The timeframe to check if this timerange is within
     * @return Whether this TimeRange is within the given timeframe
     */
    fun isWithin(timeframe: TimeRange) =
        startDate.after(timeframe.startDate) && endDate.before(timeframe.endDate)

}
