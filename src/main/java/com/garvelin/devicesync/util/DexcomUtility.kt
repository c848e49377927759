package com.garvelin.devicesync.util

import com.garvelin.dexcomlibrary.model.enums.TrendArrow
import com.garvelin.util.DateUtil
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DexcomUtility {
    /**
     * The Dexcom receiver stores time offset, in seconds since midnight, Jan 01, 2009, UTC/GMT timezone.
     */
    @JvmStatic
    fun receiverTimeOffsetToDate(timeInSeconds: Long): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TimeZone.getTimeZone("GMT")
        calendar.set(2009, Calendar.JANUARY, 1, 0, 0, 0)
        // set() leaves the milliseconds from the current time, so they are cleared to keep the
        // epoch exact.
        calendar.set(Calendar.MILLISECOND, 0)
        // The offset is narrowed to Int, so it must stay within Int range, about 68 years of
        // seconds.
        calendar.add(Calendar.SECOND, timeInSeconds.toInt())
        return calendar.time
    }

    /**
     * The Dexcom receiver stores time offset, in seconds since midnight, Jan 01, 2009, UTC/GMT timezone.
     * This method returns a time returned from dexcom system timezone to a date in gmt timezone. This can then be displayed in the device timezone.
     */
    fun dexcomSystemTimeToGmtDate(receiverTimeInSec: Long): Date? {
        // The input is treated as seconds since the Unix epoch, not since 2009. For example, 60
        // becomes 60000 ms before the GMT conversion.
        return DateUtil.makeDateGMT(Date(TimeUnit.SECONDS.toMillis(receiverTimeInSec)))
    }

    /**
     * Returns midnight, Jan 01, 2009, GMT as seconds since the Unix epoch.
     */
    fun getSecondsToSubtractFromSystemTime(): Long {
        val calendar = GregorianCalendar()
        // The zone is set before the fields, so 2009-01-01 00:00 is read as GMT midnight.
        calendar.timeZone = TimeZone.getTimeZone("GMT")
        calendar.set(2009, Calendar.JANUARY, 1, 0, 0, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // 2009-01-01 00:00 GMT gives 1230768000.
        return calendar.time.time / 1000
    }

    fun parseArrowToGarvelinTrendArrow(trendArrow: TrendArrow): com.garvelin.data.models.TrendArrow {
        // There is no else branch, so this when must name every TrendArrow value and stay
        // exhaustive.
        return when (trendArrow) {
            TrendArrow.None -> {
                com.garvelin.data.models.TrendArrow.NONE
            }

            TrendArrow.DoubleUp -> {
                com.garvelin.data.models.TrendArrow.DOUBLE_UP
            }

            TrendArrow.SingleUp -> {
                com.garvelin.data.models.TrendArrow.SINGLE_UP
            }

            TrendArrow.FortyFiveUp -> {
                com.garvelin.data.models.TrendArrow.UP_45
            }

            TrendArrow.Flat -> {
                com.garvelin.data.models.TrendArrow.FLAT
            }

            TrendArrow.FortyFiveDown -> {
                com.garvelin.data.models.TrendArrow.DOWN_45
            }

            TrendArrow.SingleDown -> {
                com.garvelin.data.models.TrendArrow.SINGLE_DOWN
            }

            TrendArrow.DoubleDown -> {
                com.garvelin.data.models.TrendArrow.DOUBLE_DOWN
            }

            TrendArrow.NotComputable -> {
                com.garvelin.data.models.TrendArrow.NOT_COMPUTABLE
            }

            TrendArrow.RateOutOfRange -> {
                com.garvelin.data.models.TrendArrow.OUT_OF_RANGE
            }
        }
    }

    const val DEXCOM_MAX_GLUCOSE_VALUE_MGDL = 401

    const val DEXCOM_MIN_GLUCOSE_VALUE_MGDL = 39
}
