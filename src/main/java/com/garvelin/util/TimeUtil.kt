/*
 * Splits a count of seconds into hours and minutes or into "HH:MM" text, and formats the device's
 * current UTC offset as "+HH:MM".
 */
package com.garvelin.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object TimeUtil {

    private const val MINUTES_PER_HOUR = 60;
    private const val SECONDS_PER_MINUTE = 60;

    /**
     * Leftover seconds are dropped: 3725 gives 1 hour and 2 minutes, so the result is "01:02".
     */
    fun formatSecondsToTimeText(seconds: Int): String {
        val hours = seconds / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR)
        val minutes = seconds % (SECONDS_PER_MINUTE * MINUTES_PER_HOUR) / SECONDS_PER_MINUTE
        return String.format("%02d:%02d", hours, minutes)
    }

    fun getTimeZone(): String {
        val timezone = TimeZone.getTimeZone("GMT")
        val calendar = Calendar.getInstance(timezone, Locale.US)
        // The formatter uses the default time zone rather than the calendar's GMT zone, so an
        // offset of -0500 becomes "-05:00".
        val sdf = SimpleDateFormat("Z", Locale.US)
        val strDate = sdf.format(calendar.time)

        return strDate.substring(0, 3) + ":" + strDate.substring(3, 5)
    }

    fun hoursFromSeconds(seconds: Float): Int {
        return seconds.toInt() / (MINUTES_PER_HOUR * SECONDS_PER_MINUTE)
    }

    /**
     * Drops leftover seconds within the hour, as hoursFromSeconds does: 5430 gives 90.5, then 30.5, then 30.
     */
    fun minutesFromSeconds(seconds: Float): Int {
        return (seconds / SECONDS_PER_MINUTE % MINUTES_PER_HOUR).toInt()
    }
}
