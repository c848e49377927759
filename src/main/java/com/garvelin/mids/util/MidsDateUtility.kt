package com.garvelin.mids.util

import android.content.Context
import com.garvelin.util.DateUtil
import com.garvelin.util.MockUtil
import java.util.Date
import java.util.TimeZone
import kotlin.math.floor

object MidsDateUtility {

    /**
     * Gets the difference in whole days between the midnight GMT of the start date and the end date.
     */
    fun getDifferenceInMidsDays(periodStart: Date, periodEnd: Date): Int {
        val start = DateUtil.getMidnightGmt(periodStart)
        // 8.64E7 is the number of milliseconds in a day. The floor drops partial days, so 36h
        // after the start midnight gives 1, and -1h gives -1.
        return floor((periodEnd.time - start.time) / 8.64E7).toInt()
    }

    /**
     * Gets the date that represents now.
     */
    fun getNowUtc(context: Context): Date =
        if (MockUtil.isRunningTest())
            /**
             * Throws if no test time has been stored.
             */
            MidsPrefs.Test.getCurrentTime(context)!!
        else
            Date()

    /**
     * Gets the date that represents now in GMT.
     */
    fun getCurrentPhoneTime(context: Context): Date =
        if (MockUtil.isRunningTest())
            MidsPrefs.Test.getCurrentTime(context)!!
        else
            DateUtil.nowGMT

    /**
     * Converts the given local date-time to UTC.
     */
    fun convertLocalDateToUtc(localDate: Date): Date {
        val offset: Int = getUtcOffset(localDate.time - getUtcOffset(localDate.time))

        // Uses the offset in effect at the given date. At UTC+2 the offset is 7,200,000ms, so
        // local 10:00 becomes 08:00.
        return DateUtil.addMilliseconds(localDate, -offset)
    }

    /**
     * Converts the given UTC date-time in local date-time.
     */
    fun convertUtcDateToLocal(dateUtc: Date): Date {
        val offset: Int = getUtcOffset(dateUtc.time)

        return DateUtil.addMilliseconds(dateUtc, offset)
    }

    private fun getUtcOffset(atMillis: Long): Int =
        if (MockUtil.isRunningTest())
            /**
             * With a zero offset, both conversions return the same instant while under test.
             */
            0 // no offset while running tests
        else
            TimeZone.getDefault().getOffset(atMillis)
}
