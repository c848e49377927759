/*
 * Does date arithmetic, comparison, parsing and formatting, mostly on GregorianCalendar instances
 * pinned to TIME_ZONE_GMT, with a smaller set of Local helpers that use the device's default zone.
 * Each fixed pattern lives in its own ThreadLocal<SimpleDateFormat>, so a thread builds its
 * formatter on its first get() and reuses it, while the Local string getters build a fresh
 * formatter on every call. Some helpers move the instant itself rather than only reading it in
 * another zone: nowGMT, makeDateGMT(Date?) and fromGarvelinDate shift the epoch value by the
 * device offset, so that GMT fields show local clock values or the reverse. A difference taken
 * between a shifted and an unshifted date therefore includes that offset. The day, week and month
 * boundary helpers truncate calendar fields, so each result depends on which zone the calendar
 * carries when its fields are set.
 */
package com.garvelin.util

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateFormat
import android.widget.DatePicker
import math.MathUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Class for getting and formatting dates, mostly in GMT.
 * (See the 'Local' methods, which use the device time zone and are mostly used to format dates for display).
 */
object DateUtil {
    const val DAYS_PER_WEEK = 7

    const val MINUTES_PER_HOUR = 60

    const val SECONDS_PER_MINUTE = 60

    /**
     * Private and Long, so the minute divisions in getDateOffsetInMinutes and
     * isGreaterThanFiveMinutes stay in Long arithmetic.
     */
    private const val MILLISECONDS_PER_MINUTE = 60 * 1000L

    const val MILLISECONDS_PER_SECOND = 1000L

    /**
     * Long because MILLISECONDS_PER_SECOND is Long: 60 * 60 * 1000 = 3,600,000.
     */
    const val MILLISECONDS_PER_HOUR = MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLISECONDS_PER_SECOND

    /**
     * 86,400,000 ms; the toLong() on the last factor makes the whole product Long, so
     * MILLISECONDS_PER_WEEK and the day offsets added to epoch milliseconds are computed as Long.
     */
    const val MILLISECONDS_PER_DAY = 24 * 60 * SECONDS_PER_MINUTE * 1000.toLong()
    const val MILLISECONDS_PER_WEEK = DAYS_PER_WEEK * MILLISECONDS_PER_DAY

    /**
     * Format: yyyy-MM-dd HH:mm:ss
     * Example: 2013-01-12 15:35:35
     */
    private val internalDateFormatGMT = object : ThreadLocal<SimpleDateFormat>() {
        // SimpleDateFormat keeps parse and format state in the instance, so each thread gets its
        // own copy, built on that thread's first get(); TIME_ZONE_GMT is only read at that point,
        // after the whole object has been initialized.
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                java.util.Locale.US
            ).apply { timeZone = TIME_ZONE_GMT }
        }
    }

    /**
     * No zone is set, so the formatter takes the device default zone in force when a thread first
     * calls get(), and ZZZZZ writes that zone's offset after the seconds, for example +02:00.
     */
    private val ISO8601_EXTENDED_DATE_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat(
                "yyyy-MM-dd\'T\'HH:mm:ssZZZZZ",
                java.util.Locale.US
            )
        }
    }

    /**
     * Format: yyyy-MM-dd'T'HH:mm:ss
     * Example: 2004-11-22T00:00:00
     */
    private val ISO8601_DATE_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
        // Also without a zone: parsing and formatting here read and write device-local clock
        // fields, which fromGarvelinDate relies on.
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                java.util.Locale.US
            )
        }
    }

    /**
     * Format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * Example: 2004-11-22T00:00:00.000Z
     */
    private val ISO8601_DATE_FORMAT_GMT = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                java.util.Locale.US
            ).apply { timeZone = TIME_ZONE_GMT }
        }
    }

    /**
     * Format: yyyy-MM-dd'T'HH:mm:ss'Z'
     * Example: 2004-11-22T00:00:00Z
     */
    private val ISO8601_DATE_FORMAT_GMT_NO_MS = object : ThreadLocal<SimpleDateFormat>() {
        // The trailing 'Z' is a quoted literal, not an offset field, so parsing requires a literal
        // Z right after the seconds and formatting always writes one after converting to GMT.
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                java.util.Locale.US
            ).apply { timeZone = TIME_ZONE_GMT }
        }
    }

    /**
     * Format: yyyy-MM-dd'T'HH:mm:ss
     * Example: 2004-11-22T00:00:00
     */
    private val ISO8601_DATE_FORMAT_GMT_NO_MS_NO_TIME_ZONE = object : ThreadLocal<SimpleDateFormat>() {
        // Same pattern as ISO8601_DATE_FORMAT but pinned to GMT; together they let
        // fromGarvelinDate write fields in one zone and read them back in the other.
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                java.util.Locale.US
            ).apply { timeZone = TIME_ZONE_GMT }
        }
    }

    /**
     * Date format used for LROMT
     * Format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * Example: 2004-11-22T12:12:33.000Z
     */
    private val LROMT_DATE_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
        // Same pattern and zone as ISO8601_DATE_FORMAT_GMT, kept as its own ThreadLocal so each
        // gets a separate instance.
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US).apply {
                timeZone = TIME_ZONE_GMT
            }
        }
    }

    /**
     * Format: yyyy-MM
     */
    private val YEAR_DASH_MONTH_DATE_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
        // Only year and month are written, so the day and time are dropped: the 15th and the 30th
        // of one GMT month give the same string.
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat("yyyy-MM", java.util.Locale.US)
                .apply { timeZone = TIME_ZONE_GMT }
        }
    }

    /**
     * Format: yyyy-MM-dd
     */
    private val YEAR_MONTH_DAY_GMT_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .apply { timeZone = TIME_ZONE_GMT }
        }
    }

    /**
     * A count of seconds, not milliseconds: distantPastDate and DOB_NOT_SET multiply it by
     * MILLISECONDS_PER_SECOND before using it as epoch time.
     */
    const val distantPastTime = -62135769600L

    /**
     * Also in seconds, 100 below distantPastTime, so it compares as earlier than that marker.
     */
    const val BEFORE_DISTANT_PAST = -62135769700L

    /**
     * Builds a new Date on each read, so a caller that changes the returned object does not affect
     * later reads.
     */
    @JvmStatic
    val distantPastDate: Date
        get() = Date(distantPastTime * MILLISECONDS_PER_SECOND)

    /**
     * Returns distant past time plus 1 day.
     */
    @JvmStatic
    val distantPastPlusOneDayTime: Long
        get() = distantPastTime + MILLISECONDS_PER_DAY

    /**
     * Uses the per-thread GMT formatter, so the output shows GMT fields, not device-local ones.
     */
    @JvmStatic
    fun formatDateGMT(dateGMT: Date): String {
        return internalDateFormatGMT.get().format(dateGMT)
    }

    /**
     * Parses an ISO8601 string without a time zone, in local time.
     */
    @JvmStatic
    fun parseDateFromISO8601String(dateStr: String?): Date? {
        // Null in gives null out without touching the formatter.
        if (dateStr == null) {
            return null
        }

        // A ParseException is printed and turned into null, so callers get null for both missing
        // and malformed input.
        return try {
            ISO8601_DATE_FORMAT.get().parse(dateStr)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Parses an ISO8601 string in 'GMT' coordinates (ending with "Z").
     */
    @JvmStatic
    fun parseDateFromISO8601GmtString(dateStr: String?): Date? {
        if (dateStr == null) {
            return null
        }

        // Tries the pattern without milliseconds first; its literal 'Z' right after the seconds
        // rejects a string carrying .SSS, which then falls through to the millisecond pattern.
        // Only the second failure is printed.
        return try {
            ISO8601_DATE_FORMAT_GMT_NO_MS.get().parse(dateStr)
        } catch (e: ParseException) {
            try {
                ISO8601_DATE_FORMAT_GMT.get().parse(dateStr)
            } catch (e1: ParseException) {
                e1.printStackTrace()
                null
            }
        }
    }

    /**
     * Unlike the ISO8601 parsers this takes a non-null String; a malformed one is printed and
     * yields null.
     */
    @JvmStatic
    fun getDateFromLROMTString(dateStr: String): Date? {
        return try {
            LROMT_DATE_FORMAT.get().parse(dateStr)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Formats a date as an ISO8601 string without a time zone, in local time.
     */
    @JvmStatic
    fun formatDateAsISO8601String(date: Date): String {
        return ISO8601_DATE_FORMAT.get().format(date)
    }

    /**
     * Formats a date as an ISO8601 string in 'GMT' coordinates (ending with "Z").
     */
    @JvmStatic
    fun formatDateAsISO8601GmtString(date: Date?): String? {
        if (date == null) {
            return null
        }

        return ISO8601_DATE_FORMAT_GMT.get().format(date)
    }

    /**
     * Formats a date as an ISO8601 string in 'GMT' coordinates (ending with "Z").
     */
    fun formatDateAsISO8601GmtNoMsString(date: Date?): String? {
        // Same output as formatDateAsISO8601GmtString without the .SSS part, so 12:12:33.000Z
        // there is 12:12:33Z here.
        if (date == null) {
            return null
        }

        return ISO8601_DATE_FORMAT_GMT_NO_MS.get().format(date)
    }

    /**
     * Formats a date as an ISO8601 string in local time, with the time zone offset.
     */
    @JvmStatic
    fun formatDateAsExtendedISO8601String(date: Date): String {
        return ISO8601_EXTENDED_DATE_FORMAT.get().format(date)
    }

    /**
     * Format example: 2004-11-22T12:12:33.000Z
     */
    @JvmStatic
    fun getDateAsLROMTString(date: Date?): String? {
        // ?.let returns null for a null date and skips the formatter entirely.
        return date?.let { LROMT_DATE_FORMAT.get().format(it) }
    }

    /**
     * Format example: 2004-11
     */
    @JvmStatic
    fun getDateAsYearDashMonthString(date: Date): String {
        // The formatter is pinned to GMT, so a date close to midnight at a month boundary can land
        // in a different month than the device's own calendar shows.
        return YEAR_DASH_MONTH_DATE_FORMAT.get().format(date)
    }

    @JvmStatic
    fun getDateAsYearMonthDayGmt(date: Date): String {
        return YEAR_MONTH_DAY_GMT_FORMAT.get().format(date)
    }

    @JvmStatic
    fun getDateOfDaysAgoGMT(days: Int): Date {
        return getCalendarOfDaysAgoGMT(days).time
    }

    /**
     * Starts from nowGMT, the current instant moved by the device offset, then truncates in GMT,
     * so the result is midnight of the device-local date N days back, written as GMT fields.
     * Example at UTC+2, local 01:00 on day D, days = 1: nowGMT reads 01:00 GMT on D, minus one day
     * gives 01:00 on D-1, and truncation gives 00:00 GMT on D-1.
     */
    fun getCalendarOfDaysAgoGMT(days: Int): GregorianCalendar {
        val calendar = GregorianCalendar(TIME_ZONE_GMT, Locale.US)

        // 1. Start with the given number of days ago
        calendar.time = nowGMT
        // Adding to DAY_OF_YEAR rolls over into earlier years, so a count larger than the current
        // day-of-year still works; a negative count moves forward.
        calendar.add(Calendar.DAY_OF_YEAR, -1 * days)

        // 2. Remove any time fields less than a "day"
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar
    }

    @JvmStatic
    fun getDateOneMonthAgoForDate(date: Date): Date {
        return getDateOfFutureNumberOfDaysForDateGMT(date, -29)
    }

    fun getDateThreeMonthsAgoForDate(date: Date): Date {
        return getDateOfFutureNumberOfDaysForDateGMT(date, -90)
    }

    /**
     * These Local getters and the two Local functions below build a new SimpleDateFormat per call
     * with no zone set, so both the day arithmetic and the printed yyyy-MM-dd use the device zone.
     */
    @JvmStatic
    val dateStringOf90DaysAgoLocal: String
        get() {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -90)
            return SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(calendar.time)
        }

    @JvmStatic
    fun getDateTwoWeeksAgoForDate(date: Date): Date {
        return getDateOfFutureNumberOfDaysForDateGMT(date, -13)
    }

    fun getDateOneWeekAgoForDate(date: Date): Date {
        return getDateOfFutureNumberOfDaysForDateGMT(date, -DAYS_PER_WEEK)
    }

    @JvmStatic
    val dateStringOfOneWeekAgoLocal: String
        get() {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -DAYS_PER_WEEK)
            return SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(calendar.time)
        }

    @JvmStatic
    val dateStringOfTwoWeeksAgoLocal: String
        get() {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -14)
            return SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(calendar.time)
        }

    fun getDateStringOfOneMonthAgoLocal(): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -30)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(calendar.time)
    }

    fun getDateStringOfCurrentTimeLocal(): String {
        val calendar = Calendar.getInstance()
        return SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(calendar.time)
    }

    /**
     * Calendar.set(DAY_OF_WEEK, SUNDAY) resolves inside the week defined by the default locale's
     * first day of week, so the Sunday it picks may lie before or after today. The step back one
     * week and the conditional step forward correct for that. Example, Sunday-first locale, on a
     * Wednesday: the set gives the Sunday 3 days back, minus a week gives 10 days back, and 10 >
     * 7, so one week is added back.
     */
    @JvmStatic
    val startOfWeekGMT: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeZone = TIME_ZONE_GMT
            // Captured before any field is changed, as the reference for the day-gap check below.
            val todayGMT = calendar.time
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.clear(Calendar.MINUTE)
            calendar.clear(Calendar.SECOND)
            calendar.clear(Calendar.MILLISECOND)
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
            calendar.add(Calendar.WEEK_OF_YEAR, -1)
            if (getDifferenceInDays(calendar.time, todayGMT) > DAYS_PER_WEEK) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
            }
            return calendar.time
        }

    /**
     * Same steps as startOfWeekGMT with two weeks back and a 14-day limit. In the Wednesday
     * example: the Sunday 3 days back, minus two weeks is 17 days back, which is over 14, so the
     * result settles 10 days back, one week before startOfWeekGMT.
     */
    @JvmStatic
    val startOfLastWeekGMT: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeZone = TIME_ZONE_GMT
            val todayGMT = calendar.time
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.clear(Calendar.MINUTE)
            calendar.clear(Calendar.SECOND)
            calendar.clear(Calendar.MILLISECOND)
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
            calendar.add(Calendar.WEEK_OF_YEAR, -2)
            if (getDifferenceInDays(calendar.time, todayGMT) > 14) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
            }
            return calendar.time
        }

    /**
     * The time fields are cleared in GMT before the day is set, so the result is 00:00:00.000 GMT
     * on the 1st of the current GMT month.
     */
    fun getStartOfMonthGMT(): Date {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.clear(Calendar.MINUTE)
        calendar.clear(Calendar.SECOND)
        calendar.clear(Calendar.MILLISECOND)
        calendar.set(Calendar.DATE, 1)
        return calendar.time
    }

    /**
     * The day is set to 1 before the month is subtracted, so the month step starts from a day that
     * every month has and no day clamping can occur.
     */
    val startOfLastMonthGMT: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeZone = TIME_ZONE_GMT
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.clear(Calendar.MINUTE)
            calendar.clear(Calendar.SECOND)
            calendar.clear(Calendar.MILLISECOND)
            calendar.set(Calendar.DATE, 1)
            calendar.add(Calendar.MONTH, -1)
            return calendar.time
        }

    /**
     * getOffset includes any daylight saving in force at this instant. Example: at UTC+2 the
     * returned Date is 2 hours after the real instant, so a GMT formatter prints the device-local
     * clock time.
     */
    @JvmStatic
    val nowGMT: Date
        get() {
            val timeZone = TimeZone.getDefault()
            val now = Date()
            val offset = timeZone.getOffset(now.time)
            return Date(now.time + offset)
        }

    @JvmStatic
    val nowLocal: Date
        get() = Date()

    /**
     * Long division then toInt truncates toward zero: 1999 ms gives 1 and -1999 ms gives -1.
     */
    @JvmStatic
    fun getSecondsSinceDate(date1: Date?, date2: Date?): Int {
        return (getMillisecondsSinceDate(date1, date2) / MILLISECONDS_PER_SECOND).toInt()
    }

    /**
     * Returns date1 - date2, positive when date1 is later; if either date is null the result is 0,
     * which cannot be told apart from equal dates.
     */
    @JvmStatic
    fun getMillisecondsSinceDate(date1: Date?, date2: Date?): Long {
        return if (date1 != null && date2 != null) {
            date1.time - date2.time
        } else 0

    }

    /**
     * A null date counts as epoch 0. The millisecond gap is divided as a Double, so 36 hours gives
     * 1.5, before MathUtil.floorToInt turns it into an Int; the value is negative when endDate is
     * earlier, and no calendar truncation is done.
     */
    @JvmStatic
    fun getDifferenceInDays(startDate: Date?, endDate: Date?): Int {
        return MathUtil.floorToInt(((endDate?.time ?: 0L) - (startDate?.time ?: 0L)) / MILLISECONDS_PER_DAY.toDouble())
    }

    /**
     * Both dates are truncated to GMT midnight first, so only calendar days count: 23:00 on one
     * day to 01:00 on the next gives 1, while getDifferenceInDays sees only 2 hours. The absolute
     * value makes argument order irrelevant.
     */
    @JvmStatic
    fun getDifferenceInDaysGMT(dateGMT1: Date, dateGMT2: Date): Int {
        val startDate = GregorianCalendar(TIME_ZONE_GMT, Locale.US).apply {
            time = dateGMT1
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val endDate = GregorianCalendar(TIME_ZONE_GMT, Locale.US).apply {
            time = dateGMT2
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val differenceInMillis = endDate.timeInMillis - startDate.timeInMillis
        return Math.abs(differenceInMillis / MILLISECONDS_PER_DAY).toInt()
    }

    /**
     * See [TimeUnit.MILLISECONDS]
     */
    @JvmStatic
    fun getDifferenceInMillis(startDate: Date, endDate: Date): Long {
        return endDate.time - startDate.time
    }

    @JvmStatic
    fun getDifferenceInSeconds(startDate: Date, endDate: Date): Int {
        return (getDifferenceInMillis(startDate, endDate) / MILLISECONDS_PER_SECOND).toInt()
    }

    /**
     * Measures from the shifted nowGMT, so at UTC+2 a Date taken from Date() just now comes out
     * about 2 hours old, while dates built with nowGMT or makeDateGMT(Date?) line up.
     */
    @JvmStatic
    fun getDifferenceInMillisFromNowGMT(date: Date): Long {
        return nowGMT.time - date.time
    }

    /**
     * Integer division truncates toward zero: 13 days gives 1, and -8 days gives -1.
     */
    @JvmStatic
    fun getDifferenceWeeks(startDate: Date?, endDate: Date?): Int {
        val differenceInDays = getDifferenceInDays(startDate, endDate)
        return differenceInDays / DAYS_PER_WEEK
    }

    /**
     * Device-zone calendar: each day step keeps the local clock time, so across a daylight-saving
     * change a step can be 23 or 25 hours.
     */
    @JvmStatic
    fun getDateOfFutureNumberOfDays(daysInFuture: Int): Date {
        val calendar = GregorianCalendar()
        calendar.add(Calendar.DAY_OF_YEAR, daysInFuture)
        return calendar.time
    }

    /**
     * Pinned to GMT, which has no daylight saving, so each day step is exactly
     * MILLISECONDS_PER_DAY and the clock time is unchanged; the ...AgoForDate helpers pass
     * negative counts to step back.
     */
    @JvmStatic
    fun getDateOfFutureNumberOfDaysForDateGMT(date: Date, daysInFuture: Int): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.add(Calendar.DAY_OF_YEAR, daysInFuture)
        return calendar.time
    }

    /**
     * Device-zone calendar like getDateOfFutureNumberOfDays, whereas addDays does the same step in
     * GMT.
     */
    @JvmStatic
    fun getDateOneDayInFutureForDate(date: Date): Date {
        val calendar = GregorianCalendar()
        calendar.time = date
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        return calendar.time
    }

    /**
     * Shifts a date by a certain number of milliseconds.
     * @param date - The date to shift
     * *
     * @param millisecondsOffset - The number of milliseconds to shift the date by.
     * *
     * @return A new date object representing the shifted value of the original date.
     */
    @JvmStatic
    fun getDateOffset(date: Date, millisecondsOffset: Long): Date {
        return Date(date.time + millisecondsOffset)
    }

    /**
     * Long division truncates toward zero: 90 seconds gives 1, and -90 seconds gives -1.
     */
    fun getDateOffsetInMinutes(d1: Date, d2: Date): Long {
        return (d1.time - d2.time) / MILLISECONDS_PER_MINUTE
    }

    /**
     * addMinutes, addHours, addDays and addMilliseconds all use a GMT calendar, so each result is
     * a fixed millisecond offset from the input that device daylight saving does not affect.
     */
    @JvmStatic
    fun addMinutes(date: Date, minutes: Int): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.add(Calendar.MINUTE, minutes)
        return calendar.time
    }

    @JvmStatic
    fun addHours(date: Date, hours: Int): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.add(Calendar.HOUR_OF_DAY, hours)
        return calendar.time
    }

    @JvmStatic
    fun addDays(date: Date, days: Int): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.add(Calendar.DATE, days)
        return calendar.time
    }

    fun addMilliseconds(date: Date, milliseconds: Int): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.add(Calendar.MILLISECOND, milliseconds)
        return calendar.time
    }

    /**
     * Truncates in the device zone; getStartOfDayGMT and getMidnightGmt truncate in GMT, and the
     * two give different instants unless the device offset is zero.
     */
    @JvmStatic
    fun getStartOfDay(date: Date): Date {
        val calendar = GregorianCalendar()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Last millisecond of the device-local day: on a day without a daylight-saving change this
     * equals getStartOfDay plus one day minus 1 ms.
     */
    @JvmStatic
    fun getEndOfDay(date: Date): Date {
        val calendar = GregorianCalendar()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.time
    }

    @JvmStatic
    fun getEndOfDayGMT(date: Date): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.time
    }

    /**
     * Starts from the current instant, so the day used is the current GMT day, which close to
     * midnight can differ from the device-local day.
     */
    @JvmStatic
    val endOfTodayGmt: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeZone = TIME_ZONE_GMT
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MILLISECOND, 999)
            return calendar.time
        }


    /**
     * Adds a fixed 604,800,000 - 1 ms, so a week start at 00:00:00.000 gives 23:59:59.999 six days
     * later; no calendar is involved, so daylight saving has no effect.
     */
    fun getEndOfWeekForStartOfWeekDate(startOfWeekDate: Date): Date {
        val endOfWeekDate = getDateOffset(startOfWeekDate, MILLISECONDS_PER_WEEK - 1)
        return endOfWeekDate
    }

    /**
     * Buckets the GMT calendar-day gap into a span in days, each limit one above its span: 8 gives
     * 7, 10 gives 14, 31 gives 30, 200 gives 365, and anything over 366 gives -1. Argument order
     * does not matter because getDifferenceInDaysGMT returns an absolute value.
     */
    @JvmStatic
    fun getDateIntervalSpan(startDate: Date, endDate: Date): Int {
        val dateDifference = getDifferenceInDaysGMT(
            startDate,
            endDate
        )
        val days: Int = when {
            dateDifference <= 8 -> 7
            dateDifference <= 15 -> 14
            dateDifference <= 31 -> 30
            dateDifference <= 91 -> 90
            dateDifference <= 366 -> 365
            else -> -1
        }
        return days
    }

    /**
     * Shifts by days in GMT, truncates to GMT midnight, then formats, so the string always ends in
     * T00:00:00.000Z; days may be negative.
     */
    fun getLROMTStringDateDifferenceStartOfDate(date: Date, days: Int): String? {
        val targetDate = getDateOfFutureNumberOfDaysForDateGMT(date, days)
        val targetDateStart = getStartOfDayGMT(targetDate)
        return getDateAsLROMTString(targetDateStart)
    }

    @JvmStatic
    fun getStartOfDayGMT(date: Date): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Truncates in whatever zone the caller set on the calendar, and changes that calendar in
     * place.
     */
    private fun getMidnight(calendar: Calendar): Date {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    @JvmStatic
    fun getMidnightGmt(date: Date): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date

        return getMidnight(calendar)
    }

    /**
     * Device-zone counterpart of getMidnightGmt, with the same result as getStartOfDay.
     */
    fun getMidnight(date: Date): Date {
        val calendar = GregorianCalendar()
        calendar.time = date
        return getMidnight(calendar)
    }

    /**
     * Unlike getCalendarOfDaysAgoGMT, this calendar uses the device zone while starting from the
     * already shifted nowGMT. Example at UTC+2, local 23:00 on day D: nowGMT is real time plus 2
     * hours, which is 01:00 local on D+1, so days = 0 gives local midnight of D+1.
     */
    @JvmStatic
    fun getDateOfDaysAgo(days: Int): Date {
        GregorianCalendar().let {
            it.time = nowGMT
            it.add(Calendar.DAY_OF_YEAR, -1 * days)
            it.set(Calendar.HOUR_OF_DAY, 0)
            it.set(Calendar.MINUTE, 0)
            it.set(Calendar.SECOND, 0)
            it.set(Calendar.MILLISECOND, 0)
            return it.time
        }
    }

    /**
     * Drops only seconds and milliseconds: 12:34:56.789 becomes 12:34:00.000.
     */
    @JvmStatic
    fun getDateWithZeroSeconds(date: Date): Date {
        return GregorianCalendar().apply {
            timeZone = TIME_ZONE_GMT
            time = date
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }

    /**
     * Calendar.set(DAY_OF_WEEK, MONDAY) resolves inside the week of the default locale's first day
     * of week, so in a Sunday-first locale a Sunday moves forward to the next day.
     */
    fun getStartOfWeekOnMondayForDateGmt(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.clear(Calendar.MINUTE)
        calendar.clear(Calendar.SECOND)
        calendar.clear(Calendar.MILLISECOND)
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        return calendar.time
    }

    fun getStartOfWeekOnMondayGmt(): Date {
        // Uses the real current instant from Date(), not nowGMT.
        return getStartOfWeekOnMondayForDateGmt(Date())
    }

    /**
     * Returns the start of the Monday-based week of [date]. A Sunday is counted as the last day of the
     * week that started on the Monday before it.
     */
    fun getStartOfWeekOnMondayIncludeNextSundayForDateGmt(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.clear(Calendar.MINUTE)
        calendar.clear(Calendar.SECOND)
        calendar.clear(Calendar.MILLISECOND)
        // On a Sunday, setting MONDAY could land on the following day in a Sunday-first locale.
        // Stepping back 24 hours makes the date a Saturday in GMT, so the recursion runs at most
        // once.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            //move date back one day and try again
            return getStartOfWeekOnMondayIncludeNextSundayForDateGmt(getDateOffset(date, -1 * MILLISECONDS_PER_DAY))
        } else {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            return calendar.time
        }
    }

    /**
     * Setting the zone after the time still works, because Calendar recomputes its fields from the
     * stored instant on get. Example: 13:45 GMT gives 13 * 60 + 45 = 825.
     */
    fun getMinutesFromMidnightGmt(date: Date): Int {
        val calendar = GregorianCalendar()
        calendar.time = date
        calendar.timeZone = TIME_ZONE_GMT
        return calendar.get(Calendar.HOUR_OF_DAY) * MINUTES_PER_HOUR + calendar.get(Calendar.MINUTE)
    }

    @JvmStatic
    fun getMinutesFromMidnight(date: Date): Int {
        val calendar = GregorianCalendar()
        calendar.time = date
        return calendar.get(Calendar.HOUR_OF_DAY) * MINUTES_PER_HOUR + calendar.get(Calendar.MINUTE)
    }

    /**
     * Example: 01:02:03 GMT gives 3600 + 2 * 60 + 3 = 3723.
     */
    fun getSecondsFromMidnightGmt(date: Date): Int {
        val calendar = GregorianCalendar()
        calendar.time = date
        calendar.timeZone = TIME_ZONE_GMT
        return calendar.get(Calendar.HOUR_OF_DAY) * SECONDS_PER_HOUR + calendar.get(Calendar.MINUTE) * SECONDS_PER_MINUTE + calendar.get(Calendar.SECOND)
    }

    @JvmStatic
    fun getSecondsFromMidnight(date: Date): Int {
        val calendar = GregorianCalendar()
        calendar.time = date
        return calendar.get(Calendar.HOUR_OF_DAY) * SECONDS_PER_HOUR + calendar.get(Calendar.MINUTE) * SECONDS_PER_MINUTE + calendar.get(Calendar.SECOND)
    }

    @JvmStatic
    fun makeDate(milliseconds: Long): Date {
        return Date(milliseconds)
    }

    /**
     * Reads the clock fields in the device zone and rebuilds the same fields in GMT, so the
     * instant moves by the device offset. Example at UTC+2: 09:30 local, which is 07:30 GMT,
     * becomes 09:30 GMT, 2 hours later.
     */
    @JvmStatic
    fun makeDateGMT(date: Date?): Date? {
        if (date == null) {
            return null
        }

        val calendar = GregorianCalendar()
        calendar.time = date
        return DateUtil.makeDateGMT(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            calendar.get(Calendar.MILLISECOND)
        )
    }

    /**
     * Month is zero-based as in Calendar. GregorianCalendar is lenient by default, so out-of-range
     * fields roll over: minute 60 becomes the next hour.
     */
    @JvmStatic
    fun makeDateGMT(year: Int, monthOfYear: Int, dayOfMonth: Int, hourOfDay: Int, minute: Int): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute, 0)
        // The calendar starts at the current instant and set(...) does not touch milliseconds, so
        // without this line the current milliseconds would remain in the result.
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    @JvmStatic
    fun makeDateGMT(
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int,
        hourOfDay: Int,
        minute: Int,
        second: Int,
        milliseconds: Int
    ): Date {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute, second)
        calendar.set(Calendar.MILLISECOND, milliseconds)
        return calendar.time
    }

    /*
     compareDaysGMT(dateFrom, dateFrom) = 0;
     compareDaysGMT(dateFrom, dateFrom2) = 1;
     compareDaysGMT(dateFrom2, dateFrom) = -1;
     */
    fun compareDaysGMT(dateGMT1: Date, dateGMT2: Date): Int {
        // Compares the GMT year first and the day-of-year only within one year; times of day are
        // ignored, so two instants on the same GMT day give 0.
        val calendarGMT1 = GregorianCalendar(TIME_ZONE_GMT, Locale.US)
        val calendarGMT2 = GregorianCalendar(TIME_ZONE_GMT, Locale.US)

        calendarGMT1.time = dateGMT1
        calendarGMT2.time = dateGMT2
        val year1 = calendarGMT1.get(Calendar.YEAR)
        val year2 = calendarGMT2.get(Calendar.YEAR)
        val daysOfYear1 = calendarGMT1.get(Calendar.DAY_OF_YEAR)
        val daysOfYear2 = calendarGMT2.get(Calendar.DAY_OF_YEAR)

        if (year1 == year2) {
            return daysOfYear1.compareTo(daysOfYear2)
        }

        return if (year1 > year2) 1 else -1
    }

    /**
     * Null if either date is null, which keeps a missing date apart from equal days (0).
     */
    fun compareDaysGMTOrNull(dateGMT1: Date?, dateGMT2: Date?): Int? {
        return if (dateGMT1 == null || dateGMT2 == null) null else compareDaysGMT(dateGMT1, dateGMT2)
    }

    /**
     * Matches on GMT year and day-of-year, so 23:00 and 01:00 GMT on consecutive days differ even
     * when they share a device-local date.
     */
    @JvmStatic
    fun isSameDay(date1: Date, date2: Date): Boolean {
        val calendar1 = GregorianCalendar()
        calendar1.timeZone = TIME_ZONE_GMT
        calendar1.time = date1
        val calendar2 = GregorianCalendar()
        calendar2.timeZone = TIME_ZONE_GMT
        calendar2.time = date2

        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
    }

    @JvmStatic
    fun isSameMonth(date1: Date, date2: Date): Boolean {
        val calendar1 = GregorianCalendar().apply {
            timeZone = TIME_ZONE_GMT
            time = date1
        }

        val calendar2 = GregorianCalendar().apply {
            timeZone = TIME_ZONE_GMT
            time = date2
        }

        return calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
    }

    @JvmStatic
    fun isSameYear(date1: Date, date2: Date): Boolean {
        val calendar1 = GregorianCalendar().apply {
            timeZone = TIME_ZONE_GMT
            time = date1
        }

        val calendar2 = GregorianCalendar().apply {
            timeZone = TIME_ZONE_GMT
            time = date2
        }

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
    }

    /**
     * Same outcome as isSameDay, checked through year, month and day of month instead of
     * day-of-year.
     */
    fun areSameDate(date1: Date, date2: Date): Boolean {
        val calendar1 = GregorianCalendar()
        calendar1.timeZone = TIME_ZONE_GMT
        calendar1.time = date1
        val calendar2 = GregorianCalendar()
        calendar2.timeZone = TIME_ZONE_GMT
        calendar2.time = date2

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.DATE) == calendar2.get(Calendar.DATE)
    }

    /**
     * Seconds and milliseconds are ignored: 10:15:00 and 10:15:59 GMT match, but 10:15:59 and
     * 10:16:00 do not.
     */
    fun areSameMinute(date1: Date, date2: Date): Boolean {
        val calendar1 = GregorianCalendar()
        calendar1.timeZone = TIME_ZONE_GMT
        calendar1.time = date1
        val calendar2 = GregorianCalendar()
        calendar2.timeZone = TIME_ZONE_GMT
        calendar2.time = date2

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.DATE) == calendar2.get(Calendar.DATE)
                && calendar1.get(Calendar.HOUR_OF_DAY) == calendar2.get(Calendar.HOUR_OF_DAY)
                && calendar1.get(Calendar.MINUTE) == calendar2.get(Calendar.MINUTE)
    }

    fun getStartOfMonthGMT(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.clear(Calendar.MINUTE)
        calendar.clear(Calendar.SECOND)
        calendar.clear(Calendar.MILLISECOND)
        calendar.set(Calendar.DATE, 1)
        return calendar.time
    }

    /**
     * One formatter does both the format and the parse in GMT, so the zone cancels out; the
     * instant loses only the fields that the locale's default pattern leaves out. A ParseException
     * is printed and gives null.
     */
    @SuppressLint("SimpleDateFormat")
    fun getDateInGMT(localDate: Date): Date? {
        val formatter = SimpleDateFormat()
        formatter.timeZone = TIME_ZONE_GMT
        try {
            return formatter.parse(formatter.format(localDate))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return null
    }

    @JvmStatic
    fun getYearGMT(dateGMT: Date): Int {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = dateGMT
        return calendar.get(Calendar.YEAR)
    }

    @JvmStatic
    fun getMonthGMT(dateGMT: Date): Int {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = dateGMT
        return calendar.get(Calendar.MONTH)
    }

    @JvmStatic
    fun getDayOfMonthGMT(dateGMT: Date): Int {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = dateGMT
        return calendar.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Plain division, not wrapped at 24: 5400 gives 1 and 90000 gives 25.
     */
    @JvmStatic
    fun getHourOfDayFromSeconds(seconds: Long): Int {
        return (seconds / SECONDS_PER_HOUR).toInt()
    }

    @JvmStatic
    fun getHourOfDayGMT(dateGMT: Date): Int {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = dateGMT
        return calendar.get(Calendar.HOUR_OF_DAY)
    }

    @JvmStatic
    fun getMinuteGMT(dateGMT: Date): Int {
        val calendar = GregorianCalendar()
        calendar.timeZone = TIME_ZONE_GMT
        calendar.time = dateGMT
        return calendar.get(Calendar.MINUTE)
    }

    fun getSystemTimeZoneText(): String {
        return TimeZone.getDefault().id
    }

    fun getBestDateTimeFormat(pattern: String?): String {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern)
    }

    @JvmStatic
    fun is24HourFormat(context: Context?): Boolean {
        return DateFormat.is24HourFormat(context)
    }

    /**
     * Returns a string representation of the time from the specified [date] with the format depending on the
     * 12h/24h user preference
     */
    fun getTimeWithUserPreferences(context: Context?, date: Date): String {
        val dateFormat = DateFormat.getTimeFormat(context)
        return dateFormat.format(date)
    }

    /**
     * Creates a GMT date at midnight from a [BasicDate].
     */
    fun getDateFromBasicDate(basicDate: BasicDate): Date {
        // BasicDate.month is passed as stored, so it must be zero-based as Calendar expects.
        return DateUtil.makeDateGMT(basicDate.year, basicDate.month, basicDate.day, 0, 0)
    }

    /**
     * DatePicker.month is zero-based like Calendar, so it passes straight through; the picked date
     * becomes 00:00 GMT on that date, not local midnight.
     */
    fun getDateFromDatePicker(datePicker: DatePicker): Date {
        val dayOfMonth = datePicker.dayOfMonth
        val month = datePicker.month
        return makeDateGMT(datePicker.year, month, dayOfMonth, 0, 0)
    }

    /**
     * Writes the GMT fields of the date without a zone and reads them back as device-local fields,
     * the reverse shift of makeDateGMT(Date?). Example at UTC+2: 09:30 GMT becomes 09:30 local,
     * which is 07:30 GMT. Milliseconds are lost because the pattern stops at seconds, and a
     * ParseException is printed and yields null.
     */
    @JvmStatic
    fun fromGarvelinDate(garvelinDate: Date): Date? {
        val dateFormatIso8601GmtString = ISO8601_DATE_FORMAT_GMT_NO_MS_NO_TIME_ZONE.get().format(garvelinDate)

        var returnDate: Date? = null

        try {
            returnDate = ISO8601_DATE_FORMAT.get().parse(dateFormatIso8601GmtString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return returnDate
    }

    /**
     * The TimeUnit conversion truncates toward zero, so -36 hours gives -1 day, not -2; the same
     * holds for the hour and minute versions below.
     */
    @JvmStatic
    fun getDaysFromMillis(milliseconds: Long): Int {
        return Math.floor(TimeUnit.MILLISECONDS.toDays(milliseconds).toDouble()).toInt()
    }

    @JvmStatic
    fun getHoursFromMillis(milliseconds: Long): Int {
        return Math.floor(TimeUnit.MILLISECONDS.toHours(milliseconds).toDouble()).toInt()
    }

    @JvmStatic
    fun getMinutesFromMillis(milliseconds: Long): Int {
        return Math.floor(TimeUnit.MILLISECONDS.toMinutes(milliseconds).toDouble()).toInt()
    }

    /**
     * The sign is ignored, and exactly 300,000 ms is not greater, so it returns false.
     */
    @JvmStatic
    fun isGreaterThanFiveMinutes(milliseconds: Long): Boolean {
        return Math.abs(milliseconds) > 5 * MILLISECONDS_PER_MINUTE
    }

    /**
     * Returns null when [dobMs] is the "not set" marker [DOB_NOT_SET].
     */
    fun parseDobMs(dobMs: Double): Date? {
        // toLong truncates toward zero, so only a value whose whole part equals DOB_NOT_SET counts
        // as not set.
        val timeMs = dobMs.toLong()
        if (timeMs == DOB_NOT_SET) {
            return null
        }
        return DateUtil.makeDate(timeMs)
    }

    /**
     * In milliseconds: distantPastTime seconds times 1000, the same instant as distantPastDate.
     */
    const val DOB_NOT_SET = distantPastTime * MILLISECONDS_PER_SECOND
    const val MINOR_AGE_EIGHTEEN = 18
    /**
     * Fallback that isMinor uses when majorityAge is -1.
     */
    private const val MINOR_AGE = 16
    /**
     * A null date of birth counts as not a minor. The cutoff is now minus age years in the device
     * zone, and a birth strictly after it means fewer than age years have passed. With majorityAge
     * 18, someone born 17 years ago is after the cutoff, giving true; a birth exactly at the
     * cutoff instant is not after it, giving false.
     */
    fun isMinor(dob: Date?, majorityAge: Int): Boolean {
        if (dob == null) {
            return false
        }

        var age = majorityAge
        // -1 means the majority age is not set
        if (majorityAge == -1) {
            age = MINOR_AGE
        }
        val majorityBeginDate = Calendar.getInstance()
        majorityBeginDate.add(Calendar.YEAR, -age)

        return dob.after(majorityBeginDate.time)
    }

    /**
     * Long 86,400, whereas SECONDS_PER_HOUR below is Int 3,600 and is what the
     * seconds-from-midnight helpers multiply by.
     */
    const val SECONDS_PER_DAY = 24 * 60 * SECONDS_PER_MINUTE.toLong()
    const val HOURS_PER_DAY = 24.toLong()
    const val SECONDS_PER_HOUR = MINUTES_PER_HOUR * SECONDS_PER_MINUTE

    /**
     * month is zero-based as in Calendar, which toString corrects by adding 1: month 0, day 5
     * prints as 1/5/ followed by the year. The fields are var, so the object can change after
     * creation.
     */
    class BasicDate(var year: Int, var month: Int, var day: Int) {
        override fun toString(): String {
            return "${this.month + 1}/${this.day}/${this.year}"
        }
    }

    const val TEN_MINUTES_IN_SECONDS = 10 * SECONDS_PER_MINUTE

    /**
     * Declared after the ThreadLocal formatters that read it, which works because their
     * initialValue only runs on the first get(), after the object has finished initializing.
     */
    @JvmField
    val TIME_ZONE_GMT: TimeZone = TimeZone.getTimeZone("GMT")

    enum class TimeFrame {
        ONE_WEEK,
        TWO_WEEKS,
        ONE_MONTH,
        NINETY_DAYS,
        ALL
    }

    /**
     * 1. go back one year from the given date
     * 2. go to the first day of the following month, so the month of the given date in the previous year is not included
     * This is useful when we are choosing from which date we want to get data
     * Examples:
     * End Date = 2016-02-28, New Start Day = 2015-03-01
     * End Date = 2016-03-01, New Start Day = 2015-04-01
     */
    fun get365DaysAgoStartDateFromEndDateNotIncludingSameMonthOfLastYear(date: Date): Date {
        // Fields are adjusted in GMT. Any day clamping from adding a month to a 31st is made
        // irrelevant by setting DAY_OF_MONTH to 1 afterwards, so the result is always 00:00 GMT on
        // the 1st.
        val calendar = GregorianCalendar().apply {
            timeZone = TIME_ZONE_GMT
            time = date
            add(Calendar.YEAR, -1)
            add(Calendar.MONTH, 1)
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.time
    }

}
