/*
 * Turns java.util.Date values into display strings for the device's default locale, and parses a
 * few fixed date layouts back into Date objects. Two kinds of formatter back the public methods:
 * ThreadLocal SimpleDateFormat instances, each created once per thread on first use and then
 * reused, and java.time DateTimeFormatter properties whose getters rebuild the formatter on every
 * access from the current default locale. The pattern-builder functions near the end pick a
 * pattern by testing the default locale against a chain of checks, where the first match wins, and
 * feed it to those formatters. Many methods choose a 24-hour or a 12-hour variant through
 * DateUtil.is24HourFormat. Most formatting uses ZoneOffset.UTC or the DateUtil.TIME_ZONE_GMT zone.
 */
package com.garvelin.i18n

import android.content.Context
import com.garvelin.strings.R
import com.garvelin.util.DateUtil
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale

object LocalizedDateUtil {
    /**
     * Separator placed between the two ends of the ranges built here. The surrounding spaces are
     * part of the constant, so a range reads "Mar 3 – 9" without extra padding at the call site.
     */
    private const val EN_DASH = " \u2013 "
    /**
     * Year-month-day layout shared by the MIDS GMT parser and formatter, the reverse American
     * formatter and the java.time local formatter; 5 March 2024 becomes "2024-03-05".
     */
    private const val YEAR_MONTH_DAY = "yyyy-MM-dd"

    /**
     * Returns a dateFormat instance that is thread safe.
     */
    private val DATE_GMT_DOB =
        object : ThreadLocal<DateFormat>() {
            // Runs lazily, once per thread, on that thread's first get(), so each thread works on
            // its own SimpleDateFormat. US month abbreviations and the GMT zone make "Mar 05,
            // 1990" parse to midnight GMT on 5 March 1990 whatever the device locale. parseDobGmt
            // and formatDobGmt are the matching pair.
            override fun initialValue(): DateFormat {
                val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    /**
     * Returns a dateFormat instance that is thread safe.
     */
    private val DATE_AMERICAN_FORMAT =
        object : ThreadLocal<DateFormat>() {
            // No time zone is set here, unlike the neighbouring formats. The instance therefore
            // keeps the JVM default zone captured when this thread first created it, and
            // "03-05-2024" parses to midnight in that zone.
            override fun initialValue(): DateFormat {
                return SimpleDateFormat("MM-dd-yyyy", Locale.US)
            }
        }

    /**
     * Slash-separated US month/day/year in GMT, e.g. "03/05/2024"; formatGmtDateAmericanSlashes is
     * its only user.
     */
    private val DATE_GMT_AMERICAN_SLASHES_FORMAT =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    /**
     * Built with the one-argument SimpleDateFormat constructor. Symbols therefore come from the
     * default locale current when a thread first calls get(), while the layout stays
     * year-month-day in GMT. formatLocalDateAmericanReverse is its only user.
     */
    private val DATE_AMERICAN_FORMAT_REVERSE =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                val dateFormat = SimpleDateFormat(YEAR_MONTH_DAY)
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }
    /**
     * Produces text such as "Tue Mar 5 at 9:05 AM" with US names in GMT, and the quoted 'at' is
     * emitted literally. timeSeparator is read inside initialValue, so a thread keeps the
     * separator of the locale that was active when it first formatted one of these dates.
     */
    private val MIDS_HYPO_ALERT_DATE_FORMAT =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                val dateFormat =
                    SimpleDateFormat(
                        "EE MMM d 'at' h" + timeSeparator + "mm a",
                        Locale.US,
                    )
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }
    private val MIDS_COMPLETED_DATE_WITH_YEAR =
        object : ThreadLocal<DateFormat>() {
            // Evaluated once, when this ThreadLocal object is constructed during LocalizedDateUtil
            // initialization. The pattern therefore reflects the default locale at that moment,
            // and a later locale change alters the Locale passed below but not this pattern.
            val patternString = localizedMidsDateFormatDayShortMonthMaybeYearPattern(true)

            // The locale, by contrast, is read per thread on first get(), and the instance is then
            // cached for that thread. With Locale.US the pattern is "MMM d, yyyy", giving "Mar 5,
            // 2024".
            override fun initialValue(): DateFormat {
                val locale = Locale.getDefault()
                val dateFormat =
                    SimpleDateFormat(patternString, locale.considerRtl())
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    /**
     * Built like MIDS_COMPLETED_DATE_WITH_YEAR but with the year left out of the pattern, e.g.
     * "MMM d" in the default branch; this pattern is also fixed when the object is initialized.
     */
    private val MIDS_COMPLETED_DATE_NO_YEAR =
        object : ThreadLocal<DateFormat>() {
            val patternString = localizedMidsDateFormatDayShortMonthMaybeYearPattern(false)

            override fun initialValue(): DateFormat {
                val locale = Locale.getDefault()
                val dateFormat =
                    SimpleDateFormat(patternString, locale.considerRtl())
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    private val MIDS_WEEK_FORMAT_WITH_MONTH =
        object : ThreadLocal<DateFormat>() {
            // Pattern for the start of a MIDS week range, including the month and fixed at object
            // initialization; in the default branch it is "MMM d".
            val patternString = localizedMidsWeekRangeFormat(true)

            override fun initialValue(): DateFormat {
                val locale = Locale.getDefault()
                val dateFormat =
                    SimpleDateFormat(patternString, locale.considerRtl())
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    private val MIDS_WEEK_FORMAT_WITH_NO_MONTH =
        object : ThreadLocal<DateFormat>() {
            // Pattern for the end of a week that stays within one month: the day only, "d" in the
            // default branch or "d." for Locale.GERMANY. It is also fixed at object
            // initialization.
            val patternString = localizedMidsWeekRangeFormat(false)

            override fun initialValue(): DateFormat {
                val locale = Locale.getDefault()
                val dateFormat =
                    SimpleDateFormat(patternString, locale.considerRtl())
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    /**
     * The pattern is the fixed "MMM d", but month names follow the default locale (after
     * considerRtl) captured when a thread first calls get(); formatMidsCheckupDate is its only
     * user.
     */
    private val MIDS_CHECKUP_DATE_FORMAT =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                val locale: Locale = Locale.getDefault()
                val dateFormat =
                    SimpleDateFormat(
                        "MMM d",
                        locale.considerRtl(),
                    )
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    private val MIDS_DAY_FORMAT =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                // The day pattern follows the default locale at this thread's first get(), for
                // example "d." for Locale.GERMANY or "dd" for the PORTUGUESE_LOCALE language.
                // Locale.US keeps the symbols US, and only day digits and an optional dot are
                // printed.
                val dateFormat = SimpleDateFormat(localizedDateFormatDayPattern(), Locale.US)
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    private val MIDS_DATE_NO_HOURS =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                // The US locale and the GMT zone make this a stable machine format. 5 March 2024
                // formats as "2024-03-05", and that text parses back to midnight GMT of the same
                // day, which the MIDS format/parse pair relies on.
                val dateFormat = SimpleDateFormat(YEAR_MONTH_DAY, Locale.US)
                dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
                return dateFormat
            }
        }

    /**
     * On a ParseException the stack trace is printed and null is returned, so callers must handle
     * null. DateFormat.parse(String) reads from the start and may leave trailing text unread, so
     * "Mar 05, 1990xyz" still yields 5 March 1990.
     */
    @JvmStatic
    fun parseDobGmt(date: String): Date? {
        try {
            return DATE_GMT_DOB.get().parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * This formatter and the java.time formatters that follow are computed getters, not stored
     * fields. Each access calls the pattern builder and getSafeUtcDateTimeFormatter again, so the
     * output tracks the current default locale. The 24-hour and AM/PM pairs differ only in the
     * time part chosen by the builder.
     */
    private val DATE_FORMAT_SHORT_MONTH_YEAR_WITH_24_H: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayShortMonthYearPatternWithTime(true),
            )
    private val DATE_FORMAT_SHORT_MONTH_YEAR_WITH_AM_PM: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayShortMonthYearPatternWithTime(false),
            )
    private val DATE_FORMAT_SHORT_MONTH_WITH_24_H: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayShortMonthPatternWithTime(true),
            )
    private val DATE_FORMAT_SHORT_MONTH_WITH_AM_PM: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayShortMonthPatternWithTime(false),
            )
    /**
     * Day-and-month pattern from localizedDateFormatDayMonthPattern, e.g. "MMM d" in the default
     * branch or "d. MMM" for Locale.GERMANY. formatDateRange uses it for every range end that
     * needs a month name.
     */
    private val WEEK_SPAN_DATE_FORMAT: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayMonthPattern(),
            )
    /**
     * Day-only label for bar graphs. It differs from DAY_OF_MONTH_FORMAT in which builder picks
     * the pattern; for instance, the TURKISH_LOCALE language gets "d." only through this one.
     */
    private val BAR_GRAPH_DAY_OF_MONTH_FORMAT: DateTimeFormatter
        get() = getSafeUtcDateTimeFormatter(localizedBarGraphDayOfMonth())

    /**
     * Created with a fixed US locale and without the utc extension, and formatLocalDate passes no
     * zone. The zone applied is therefore whatever formatted uses when none is given.
     */
    private val DATE_LOCAL_FORMAT: DateTimeFormatter
        get() = DateTimeFormatter.ofPattern(YEAR_MONTH_DAY, Locale.US).withSafeDecimalStyle()
    private val DAY_OF_MONTH_FORMAT: DateTimeFormatter
        get() = getSafeUtcDateTimeFormatter(localizedDateFormatDayPattern())
    private val BAR_GRAPH_MONTH_AND_DAY_OF_MONTH_FORMAT: DateTimeFormatter
        get() = getSafeUtcDateTimeFormatter(localizedDateFormatDayMonthPattern())

    /**
     * Day name, day number and month name.
     */
    private val DAY_OF_WEEK_DATE_FORMAT: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayNameDayMonthMaybeYearPattern(false),
            )
    /**
     * Full date with long month name and year from localizedDateFormatDayMonthYearPattern. In the
     * default branch "MMMM d, yyyy" prints 5 March 2024 as "March 5, 2024".
     */
    private val EVENT_DATE_FORMAT: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayMonthYearPattern(),
            )
    private val DAY_OF_WEEK_YEAR_DATE_FORMAT: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayNameDayMonthMaybeYearPattern(true),
            )
    /**
     * Day name, day and month followed by a time. The 24-hour builder appends " HH:mm", and the
     * AM/PM builder appends " hh", the separator and "mm a".
     */
    private val DAY_OF_WEEK_TIME_DATE_FORMAT_24H: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayOfWeekDayMonthTime(true),
            )
    private val DAY_OF_WEEK_TIME_DATE_FORMAT_AM_PM: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayOfWeekDayMonthTime(false),
            )

    /**
     * The behavior of this method is locale dependent and can differ based on the locale.
     */
    private val DAY_OF_WEEK_ABBREVIATED_DATE_FORMAT: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayNameDayMonthMaybeYearPattern(false),
            )
    /**
     * Weekday, month, day and year separated by commas, such as "Tue, Mar 5, 2024". Locales with
     * non-western numerals switch to "E d MMM yyyy", which drops the commas and puts the day
     * before the month.
     */
    private val DATE_GMT_COMMA_SEPARATED: DateTimeFormatter
        get() {
            val locale = Locale.getDefault()
            var pattern = "E, MMM d, yyyy"
            if (locale.isUsingNonWesternNumerals) {
                pattern = "E d MMM yyyy"
            }
            return getSafeUtcDateTimeFormatter(pattern)
        }

    /**
     * Full day name, month, day, year and time; commas are stripped for locales
     * using non-western numerals.
     */
    private val DAY_NAME_MONTH_NAME_DAY_NUMBER_YEAR_TIME_24H: DateTimeFormatter
        get() =
            DateTimeFormatter
                .ofPattern(
                    stripCommasIfArabicLocale(
                        "EEEE, MMM d, yyyy. HH" + timeSeparator + "mm",
                    ),
                    Locale.getDefault(),
                ).withSafeDecimalStyle()
    /**
     * AM/PM twin of the 24-hour property above. 'h' gives an unpadded hour from 1 to 12, so the US
     * result reads like "Tuesday, Mar 5, 2024. 9:05 AM", and the '.' after the year is literal
     * text. Neither variant applies utc, and formatDayMonthYearTime passes no zone.
     */
    private val DAY_NAME_MONTH_NAME_DAY_NUMBER_YEAR_TIME_AM_PM: DateTimeFormatter
        get() =
            DateTimeFormatter
                .ofPattern(
                    stripCommasIfArabicLocale(
                        "EEEE, MMM d, yyyy. h" + timeSeparator + "mm a",
                    ),
                    Locale.getDefault(),
                ).withSafeDecimalStyle()
    /**
     * Fixed US wording in UTC, e.g. "Tuesday, March 5", whatever the device locale; it does not go
     * through withSafeDecimalStyle.
     */
    private val DAY_MONTH_NUMBER_OF_DAY_IN_MONTH: DateTimeFormatter
        get() = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US).utc()
    /**
     * Pen alarm timestamp such as "05 Mar, 2024 - 14:30". For non-western-numeral locales the
     * comma is stripped first, leaving "dd MMM yyyy - HH:mm" plus the separator.
     */
    private val PEN_ALARM_DETAILS_DATE_FORMAT_24H: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                stripCommasIfArabicLocale(
                    "dd MMM, yyyy - HH" + timeSeparator + "mm",
                ),
            )
    /**
     * 'hh' pads the 12-hour value to two digits, so 9:05 in the morning reads "09:05" before the
     * AM marker.
     */
    private val PEN_ALARM_DETAILS_DATE_FORMAT_AM_PM: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                stripCommasIfArabicLocale(
                    "dd MMM, yyyy - hh" + timeSeparator + "mm a",
                ),
            )
    /**
     * Abbreviated weekday and month in UTC with US names only, e.g. "Tue, Mar 5";
     * formatDateForMids is its only user.
     */
    private val DATE_MIDS_FORMAT: DateTimeFormatter
        get() = DateTimeFormatter.ofPattern("EE, MMM d", Locale.US).utc()
    /**
     * Public, so other classes can format with it as well. FormatStyle.SHORT lets java.time choose
     * the locale's own short time layout, such as "9:05 AM" in one locale and "09:05" in another,
     * and the formatter is rebuilt on each access.
     */
    val READING_GMT_FORMAT: DateTimeFormatter
        get() =
            DateTimeFormatter
                .ofLocalizedTime(FormatStyle.SHORT)
                .withSafeDecimalStyle()
                .utc()
    /**
     * Two-digit 12-hour time, e.g. "09:05 AM"; formatDateTimeWithAMPM strips the leading zero
     * afterwards.
     */
    private val TIME_WITH_AMPM: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                "hh" + timeSeparator + "mm a",
            )
    /**
     * UTC 24-hour time used by formatDateTime. TIME_24H_LOCAL below has the same pattern but no
     * utc step, and the methods that use it pass no zone.
     */
    private val TIME_24H: DateTimeFormatter
        get() =
            DateTimeFormatter.ofPattern("HH" + timeSeparator + "mm", Locale.getDefault().considerRtl()).utc()
    private val TIME_24H_LOCAL: DateTimeFormatter
        get() =
            DateTimeFormatter.ofPattern("HH" + timeSeparator + "mm", Locale.getDefault().considerRtl())
    /**
     * Unlike TIME_WITH_AMPM, 'h' is unpadded, so no zero-stripping step follows, and this
     * formatter has neither a utc nor a withSafeDecimalStyle step.
     */
    private val FORMAT_12_HOUR: DateTimeFormatter
        // Always formatted with Locale.US
        get() = DateTimeFormatter.ofPattern("h" + timeSeparator + "mm a", Locale.US)
    /**
     * Weekday plus 12-hour time, e.g. "Tue, 9:05 AM", or "Tue 9:05 AM" once commas are stripped
     * for non-western-numeral locales. Neither day-time formatter applies utc.
     */
    private val DAY_TIME_FORMAT_12H: DateTimeFormatter
        get() {
            val pattern = stripCommasIfArabicLocale("E, h" + timeSeparator + "mm a")
            return DateTimeFormatter.ofPattern(
                pattern,
                Locale.getDefault().considerRtl(),
            )
        }
    private val DAY_TIME_FORMAT_24H: DateTimeFormatter
        get() {
            val pattern = stripCommasIfArabicLocale("E, HH" + timeSeparator + "mm")
            return DateTimeFormatter.ofPattern(
                pattern,
                Locale.getDefault().considerRtl(),
            )
        }
    /**
     * Timestamp for the navigation drawer's last-sync line. The builder decides both the date
     * order and the time part, and both variants format in UTC.
     */
    private val LAST_SYNC_DRAWER_FORMAT_24_HR: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatLastSyncDrawerFormat(true),
            )
    private val LAST_SYNC_DRAWER_FORMAT_AM_PM: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatLastSyncDrawerFormat(false),
            )
    private val LOCALIZED_DATE_FORMAT_SHORT_MONTH_YEAR: DateTimeFormatter
        get() =
            getSafeUtcDateTimeFormatter(
                localizedDateFormatDayShortMonthYear(),
            )
    /**
     * Day-before-month range end such as "5 Mar", used by formatDateRange for non-western-numeral
     * locales.
     */
    private val MONTH_DAY_DATE_FORMAT_ARABIC_REVERSE: DateTimeFormatter
        get() = getSafeUtcDateTimeFormatter("d MMM")

    /**
     * Central factory for the locale-dependent formatters. It builds the pattern with the default
     * locale read at call time, then applies the withSafeDecimalStyle and utc extensions in that
     * order. Every getter that calls it therefore picks up a locale change at its next access.
     */
    private fun getSafeUtcDateTimeFormatter(pattern: String): DateTimeFormatter =
        pattern
            .let {
                DateTimeFormatter
                    .ofPattern(it, Locale.getDefault())
                    .withSafeDecimalStyle()
                    .utc()
            }

    /**
     * Returns time only: "HH:mm" ("HH.mm" when timeSeparator gives ".") when
     * DateUtil.is24HourFormat reports true, otherwise the US "h:mm a", such as "9:05 AM". Neither
     * formatter applies utc, and no zone is passed to formatted.
     */
    @JvmStatic
    fun formatDateTimeLocal(
        context: Context,
        date: Date,
    ): String? {
        return date.formatted(if (DateUtil.is24HourFormat(context)) TIME_24H_LOCAL else FORMAT_12_HOUR)
    }

    /**
     * Selects the same two time-only formatters as formatDateTimeLocal, so the result holds hours
     * and minutes only.
     */
    @JvmStatic
    fun formatDateDayMonthTimeLocal(
        context: Context,
        date: Date,
    ): String? {
        return date.formatted(if (DateUtil.is24HourFormat(context)) TIME_24H_LOCAL else FORMAT_12_HOUR)
    }

    /**
     * Makes the same choice as formatDateTimeLocal, but accepts a nullable Context and hands it to
     * DateUtil.is24HourFormat unchanged.
     */
    @JvmStatic
    fun formatHourWithMinutes(
        context: Context?,
        date: Date,
    ): String? {
        return if (DateUtil.is24HourFormat(context))
            date.formatted(TIME_24H_LOCAL) else date.formatted(FORMAT_12_HOUR)
    }

    /**
     * Formats in UTC through DATE_GMT_COMMA_SEPARATED, e.g. "Tue, Mar 5, 2024".
     */
    @JvmStatic
    fun formatCommaSeparatedGmt(date: Date): String? {
        return date.formatted(DATE_GMT_COMMA_SEPARATED, ZoneOffset.UTC)
    }

    /**
     * Builds a short range label by comparing only the GMT month numbers of the two dates. When
     * they differ, both ends show the month; otherwise the month appears once. In the default
     * branch, 30 Jan to 5 Feb gives "Jan 30 – Feb 5", and 3 to 9 Mar gives "Mar 3 – 9". Years are
     * not compared here; formatDateRangeIncludingYears checks them first.
     */
    @JvmStatic
    fun formatDateRange(
        startDate: Date,
        endDate: Date,
    ): String {
        val monthGMTDifferent =
            DateUtil.getMonthGMT(startDate) != DateUtil.getMonthGMT(
                endDate,
            )

        // Branches are tried in order: the exact de_DE and fr_CA locales first, then any locale
        // with non-western numerals, then all others. Other German or French locales do not match
        // the first branch and fall through to the later checks.
        val locale = Locale.getDefault()
        return when {
            locale == Locale.GERMANY || locale == Locale.CANADA_FRENCH ->
                if (monthGMTDifferent) {
                    startDate.formatted(
                        WEEK_SPAN_DATE_FORMAT,
                        ZoneOffset.UTC,
                    ) + EN_DASH +
                        endDate.formatted(
                            WEEK_SPAN_DATE_FORMAT,
                            ZoneOffset.UTC,
                        )
                } else {
                    // Same month in de_DE or fr_CA: the start shows only its day ("3."), and the
                    // month name appears once, after the end day ("9." plus the month).
                    startDate.formatted(
                        DAY_OF_MONTH_FORMAT,
                        ZoneOffset.UTC,
                    ) +
                        EN_DASH +
                        endDate.formatted(
                            WEEK_SPAN_DATE_FORMAT,
                            ZoneOffset.UTC,
                        )
                }

            // Non-western-numeral locales use day-before-month for both ends. Within one month
            // only the end carries the month, so the start shows its day alone.
            locale.isUsingNonWesternNumerals ->
                if (monthGMTDifferent) {
                    startDate.formatted(
                        MONTH_DAY_DATE_FORMAT_ARABIC_REVERSE,
                        ZoneOffset.UTC,
                    ) + EN_DASH +
                        endDate.formatted(
                            MONTH_DAY_DATE_FORMAT_ARABIC_REVERSE,
                            ZoneOffset.UTC,
                        )
                } else {
                    startDate.formatted(
                        DAY_OF_MONTH_FORMAT,
                        ZoneOffset.UTC,
                    ) +
                        EN_DASH +
                        endDate.formatted(
                            MONTH_DAY_DATE_FORMAT_ARABIC_REVERSE,
                            ZoneOffset.UTC,
                        )
                }

            else -> {
                // Resulting strings are locale dependent due to date format
                startDate.formatted(WEEK_SPAN_DATE_FORMAT, ZoneOffset.UTC) + EN_DASH +
                    if (monthGMTDifferent) {
                        endDate.formatted(
                            WEEK_SPAN_DATE_FORMAT,
                            ZoneOffset.UTC,
                        )
                    } else {
                        // Same month in the default branch: only the end day follows the dash,
                        // producing "Mar 3 – 9".
                        endDate.formatted(
                            DAY_OF_MONTH_FORMAT,
                            ZoneOffset.UTC,
                        )
                    }
            }
        }
    }

    @JvmStatic
    fun formatDateRangeIncludingYears(
        startDate: Date,
        endDate: Date,
    ): String {
        // Compares GMT years via DateUtil.getYearGMT. For 28 Dec 2023 to 3 Jan 2024, both ends get
        // the full event date, e.g. "December 28, 2023 – January 3, 2024" in the default branch.
        // When the years match, the shorter formatDateRange text without years is returned.
        return if (DateUtil.getYearGMT(startDate) != DateUtil.getYearGMT(
                endDate,
            )
        ) {
            formatEventDate(startDate) + EN_DASH + formatEventDate(endDate)
        } else {
            formatDateRange(startDate, endDate)
        }
    }

    @JvmStatic
    fun formatDateForMids(date: Date): String? {
        return date.formatted(DATE_MIDS_FORMAT, ZoneOffset.UTC)
    }

    /**
     * Formats the time with AM/PM, dropping a leading zero.
     */
    @JvmStatic
    fun formatDateTimeWithAMPM(date: Date): String {
        // Only an ASCII '0' at the start is removed, so "09:05 AM" becomes "9:05 AM" while "11:05
        // AM" is returned unchanged.
        val format = date.formatted(TIME_WITH_AMPM, ZoneOffset.UTC)
        if (format.startsWith("0")) {
            return format.substring(1)
        }
        return format
    }

    /**
     * Formats the UTC time of day. The 24-hour branch uses TIME_24H ("14:30"), and the 12-hour
     * branch reuses formatDateTimeWithAMPM, so it gets the unpadded hour ("2:30 PM").
     */
    @JvmStatic
    fun formatDateTime(
        context: Context?,
        date: Date,
    ): String {
        return if (DateUtil.is24HourFormat(context)) {
            date.formatted(TIME_24H, ZoneOffset.UTC)
        } else {
            formatDateTimeWithAMPM(date)
        }
    }

    /**
     * Day name, day number, month name and year.
     */
    @JvmStatic
    fun formatDayOfWeekWithYear(date: Date): String {
        return date.formatted(DAY_OF_WEEK_YEAR_DATE_FORMAT, ZoneOffset.UTC)
    }

    @JvmStatic
    fun formatDayOfWeek(date: Date): String? {
        // Day name, day and month without year, in UTC, e.g. "Tue, Mar 05" in the default branch.
        // formatAbbreviatedDayOfWeek and formatWeekRange use the same pattern.
        return date.formatted(DAY_OF_WEEK_DATE_FORMAT, ZoneOffset.UTC)
    }

    /**
     * Formats day of week, date and time depending on locale.
     */
    @JvmStatic
    fun formatDayOfWeekWithTime(
        context: Context,
        date: Date,
    ): String? {
        // In the default 12-hour branch the result reads "Tue, Mar 05 09:05 AM"; the 24-hour
        // variant gives "Tue, Mar 05 09:05" with a fixed colon.
        return if (DateUtil.is24HourFormat(context)) {
            date.formatted(DAY_OF_WEEK_TIME_DATE_FORMAT_24H, ZoneOffset.UTC)
        } else {
            date.formatted(DAY_OF_WEEK_TIME_DATE_FORMAT_AM_PM, ZoneOffset.UTC)
        }
    }

    @JvmStatic
    fun formatBarGraphDayOfMonthFormat(date: Date): String? {
        // Bar-graph label holding only the UTC day number, e.g. "5", "5." for Locale.GERMANY or
        // "05" for the PORTUGUESE_LOCALE language.
        return date.formatted(BAR_GRAPH_DAY_OF_MONTH_FORMAT, ZoneOffset.UTC)
    }

    @JvmStatic
    fun formatDayMonthNumberOfDayInMonth(date: Date): String? {
        // US-only text in UTC, e.g. "Tuesday, March 5", independent of the device locale.
        return date.formatted(DAY_MONTH_NUMBER_OF_DAY_IN_MONTH, ZoneOffset.UTC)
    }

    @JvmStatic
    fun formatBarGraphMonthAndDayOfMonthFormat(date: Date): String? {
        // Month-and-day bar-graph label using the same localized day-month pattern as
        // WEEK_SPAN_DATE_FORMAT, e.g. "Mar 5" in the default branch.
        return date.formatted(BAR_GRAPH_MONTH_AND_DAY_OF_MONTH_FORMAT, ZoneOffset.UTC)
    }

    @JvmStatic
    fun formatMidsCheckupDate(date: Date): String {
        // Uses this thread's cached SimpleDateFormat, so the month language is the one that was
        // current when the thread first called it; the output is in GMT, e.g. "Mar 5".
        return MIDS_CHECKUP_DATE_FORMAT.get().format(date)
    }

    @JvmStatic
    fun formatMidsDay(date: Date): String {
        // GMT day number from the per-thread MIDS_DAY_FORMAT; in the default branch 5 March gives
        // "5".
        return MIDS_DAY_FORMAT.get().format(date)
    }

    @JvmStatic
    fun formatDateShortMonthLocalized(date: Date): String? {
        // Day, short month and year in UTC from localizedDateFormatDayShortMonthYear, e.g. "Mar 5,
        // 2024" in the default branch, or day first with a dot for Locale.GERMANY.
        return date.formatted(LOCALIZED_DATE_FORMAT_SHORT_MONTH_YEAR, ZoneOffset.UTC)
    }

    @JvmStatic
    fun formatDateForMidsHypoScreen(date: Date): String? {
        // GMT hypo alert text from the per-thread US formatter, e.g. "Tue Mar 5 at 9:05 AM".
        return MIDS_HYPO_ALERT_DATE_FORMAT.get().format(date)
    }

    @JvmStatic
    fun getDateFromAmericanString(dateStr: String?): Date? {
        // Null input returns null without parsing, and a ParseException prints its stack trace and
        // also returns null. SimpleDateFormat parsing is lenient by default, so a month value of
        // 13 rolls into the next year instead of failing.
        if (dateStr == null) {
            return null
        }
        try {
            return DATE_AMERICAN_FORMAT.get().parse(dateStr)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

    @JvmStatic
    fun formatGmtDateAmericanSlashes(date: Date): String? {
        // GMT "MM/dd/yyyy" text, e.g. "03/05/2024".
        return DATE_GMT_AMERICAN_SLASHES_FORMAT.get().format(date)
    }

    @JvmStatic
    fun formatLocalDate(date: Date): String? {
        // Year-month-day text such as "2024-03-05" from DATE_LOCAL_FORMAT, with no zone passed to
        // formatted.
        return date.formatted(DATE_LOCAL_FORMAT)
    }

    @JvmStatic
    fun formatLocalDateAmericanReverse(date: Date): String? {
        // Uses the same year-month-day layout as formatLocalDate, but in GMT through the
        // per-thread SimpleDateFormat. 21:00 on 5 March at UTC-5 is 02:00 GMT on 6 March, so it
        // prints "2024-03-06".
        return DATE_AMERICAN_FORMAT_REVERSE.get().format(date)
    }

    @JvmStatic
    fun formatReadingTimeGmt(date: Date): String? {
        // Localized short time of day in UTC through READING_GMT_FORMAT.
        return date.formatted(READING_GMT_FORMAT, ZoneOffset.UTC)
    }

    @JvmStatic
    fun formatEndMidsDateWithYear(date: Date): String {
        // GMT completion date with year from the per-thread formatter; with Locale.US the pattern
        // is "MMM d, yyyy", giving "Mar 5, 2024".
        return MIDS_COMPLETED_DATE_WITH_YEAR.get().format(date)
    }

    @JvmStatic
    fun formatEndMidsDateNoYear(date: Date): String {
        // Counterpart without the year, e.g. "Mar 5" with Locale.US.
        return MIDS_COMPLETED_DATE_NO_YEAR.get().format(date)
    }

    @JvmStatic
    fun formatDateWithShortMonthYearAndTime(
        context: Context?,
        date: Date,
    ): String? {
        // Date with short month, year and time in UTC. The default branch uses "MMM dd, yyyy"
        // followed by the time, e.g. "Mar 05, 2024 09:05AM" for the 12-hour variant.
        return if (DateUtil.is24HourFormat(context)) {
            date.formatted(DATE_FORMAT_SHORT_MONTH_YEAR_WITH_24_H, ZoneOffset.UTC)
        } else {
            date.formatted(DATE_FORMAT_SHORT_MONTH_YEAR_WITH_AM_PM, ZoneOffset.UTC)
        }
    }

    @JvmStatic
    fun format12HourWithMinutes(date: Date): String? {
        // US 12-hour time without a zone argument, e.g. "9:05 AM"; unlike formatHourWithMinutes,
        // it ignores the 24-hour setting.
        return date.formatted(FORMAT_12_HOUR)
    }

    @JvmStatic
    fun formatDateWithShortMonthAndTime(
        context: Context?,
        date: Date,
    ): String? {
        // Short month and time without year in UTC, e.g. "Mar 5, 09:05AM" in the default 12-hour
        // branch.
        return if (DateUtil.is24HourFormat(context)) {
            date.formatted(DATE_FORMAT_SHORT_MONTH_WITH_24_H, ZoneOffset.UTC)
        } else {
            date.formatted(DATE_FORMAT_SHORT_MONTH_WITH_AM_PM, ZoneOffset.UTC)
        }
    }

    @JvmStatic
    fun formatEventDate(date: Date): String {
        // Full event date in UTC, e.g. "March 5, 2024" in the default branch.
        // formatDateRangeIncludingYears uses it for both ends of a range that crosses a year.
        return date.formatted(EVENT_DATE_FORMAT, ZoneOffset.UTC)
    }

    @JvmStatic
    fun formatDayMonthYearTime(
        ctx: Context,
        date: Date,
    ): String? {
        // Full weekday, month, day, year and time, e.g. "Tuesday, Mar 5, 2024. 9:05 AM" in US
        // English. No zone is passed, and these two formatters skip utc.
        return if (DateUtil.is24HourFormat(ctx)) {
            date.formatted(DAY_NAME_MONTH_NAME_DAY_NUMBER_YEAR_TIME_24H)
        } else {
            date.formatted(DAY_NAME_MONTH_NAME_DAY_NUMBER_YEAR_TIME_AM_PM)
        }
    }

    @JvmStatic
    fun formatDayTime(
        is24Hr: Boolean,
        date: Date,
    ): String {
        // Takes the 24-hour choice as a Boolean rather than a Context, so the caller decides.
        // 14:30 on a Tuesday gives "Tue, 14:30" or "Tue, 2:30 PM".
        return if (is24Hr) {
            date.formatted(DAY_TIME_FORMAT_24H)
        } else {
            date.formatted(DAY_TIME_FORMAT_12H)
        }
    }

    @JvmStatic
    fun formatAbbreviatedDayOfWeek(date: Date?): String? {
        // Null input returns null; otherwise the method uses the same UTC day-name pattern as
        // formatDayOfWeek.
        return if (date == null) {
            null
        } else {
            date.formatted(DAY_OF_WEEK_ABBREVIATED_DATE_FORMAT, ZoneOffset.UTC)
        }
    }

    /**
     * Date format used on the pen alarm details view.
     */
    @JvmStatic
    fun formatPenAlarmForDetailsView(
        ctx: Context,
        date: Date,
    ): String {
        return if (DateUtil.is24HourFormat(ctx)) {
            date.formatted(PEN_ALARM_DETAILS_DATE_FORMAT_24H, ZoneOffset.UTC)
        } else {
            date.formatted(PEN_ALARM_DETAILS_DATE_FORMAT_AM_PM, ZoneOffset.UTC)
        }
    }

    @JvmStatic
    fun formatWeekRange(
        context: Context,
        startDate: Date,
        endDate: Date,
    ): String {
        // The graph_week_range string resource receives two UTC day-name dates, start first then
        // end, so it must accept two string arguments in that order.
        val weekRangeFormat = context.getString(R.string.graph_week_range)

        return String.format(
            weekRangeFormat,
            startDate.formatted(DAY_OF_WEEK_ABBREVIATED_DATE_FORMAT, ZoneOffset.UTC),
            endDate.formatted(DAY_OF_WEEK_ABBREVIATED_DATE_FORMAT, ZoneOffset.UTC),
        )
    }

    @JvmStatic
    fun formatMidsWeekRange(
        context: Context,
        startDate: Date?,
        endDate: Date?,
        differentMonths: Boolean,
    ): String? {
        // The start always carries the month. The end carries it only when the caller passes
        // differentMonths, which this method trusts without inspecting the dates. In the default
        // branch, 13 to 21 Oct fills graph_week_range with "Oct 13" and "21".
        val formatWithMonth = MIDS_WEEK_FORMAT_WITH_MONTH.get()
        val formatWithoutMonth =
            if (differentMonths) {
                MIDS_WEEK_FORMAT_WITH_MONTH.get()
            } else {
                MIDS_WEEK_FORMAT_WITH_NO_MONTH.get()
            }
        val weekRangeFormat = context.getString(R.string.graph_week_range)
        return String.format(weekRangeFormat, formatWithMonth.format(startDate), formatWithoutMonth.format(endDate))
    }

    @JvmStatic
    fun parseLocalizedDOBText(date: String?): Date? {
        // Builds a new SimpleDateFormat on every call from the best pattern for month, day and
        // year, in GMT, rather than using a per-thread cache.
        val format = SimpleDateFormat(bestDOBDateTimePattern)
        format.timeZone = DateUtil.TIME_ZONE_GMT
        try {
            return format.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // After a ParseException the stack trace is printed and the current time is returned, so a
        // failed parse still yields a non-null Date.
        return Date()
    }

    private val bestDOBDateTimePattern: String
        get() {
            val locale = Locale.getDefault()
            // Android's DateFormat.getBestDateTimePattern returns the locale's preferred ordering
            // for a full month name, day and year. The getter recomputes it on every access, so
            // parsing and formatting use the pattern of the current locale.
            return android.text.format.DateFormat.getBestDateTimePattern(locale.considerRtl(), "MMMMd,y")
        }

    @JvmStatic
    fun getLocalizedDOBText(date: Date?): String? {
        // Formats in GMT with the same best pattern as parseLocalizedDOBText, so under the same
        // locale its text matches the layout that parser expects.
        val format = SimpleDateFormat(bestDOBDateTimePattern)
        format.timeZone = DateUtil.TIME_ZONE_GMT
        return format.format(date)
    }

    @JvmStatic
    fun formatDobGmt(date: Date): String? {
        // Formats into DATE_GMT_DOB's "MMM dd, yyyy", e.g. "Mar 05, 1990", the text parseDobGmt
        // accepts.
        return DATE_GMT_DOB.get().format(date)
    }

    val timeSeparator: String
        get() {
            val locale = Locale.getDefault()
            // Returns "." when the default locale's language (after considerRtl) equals
            // FINNISH_LOCALE's language, otherwise ":". As a getter it is re-read wherever a
            // pattern is built, but SimpleDateFormat instances already cached for a thread keep
            // the separator they were built with.
            return if (locale.considerRtl().language == LocaleUtility.FINNISH_LOCALE.language) {
                "."
            } else {
                ":"
            }
        }

    @JvmStatic
    fun formatMidsDateNoHoursFormat(date: Date): String {
        // GMT "yyyy-MM-dd" text; parseMidsDateNoHoursFormat reads it back to midnight GMT of the
        // same day.
        return MIDS_DATE_NO_HOURS.get().format(date)
    }

    @JvmStatic
    fun parseMidsDateNoHoursFormat(dateStr: String?): Date? {
        // Null input returns null; a ParseException prints its stack trace and also ends in null.
        if (dateStr == null) {
            return null
        }
        try {
            return MIDS_DATE_NO_HOURS.get().parse(dateStr)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Removes commas from the pattern for locales using non-western numerals.
     */
    private fun stripCommasIfArabicLocale(pattern: String): String {
        val locale = Locale.getDefault()
        // Removes every comma when the default locale uses non-western numerals, so "E, h:mm a"
        // becomes "E h:mm a"; other locales get the pattern unchanged.
        if (locale.isUsingNonWesternNumerals) {
            return pattern.replace(",", "")
        }
        return pattern
    }

    @JvmStatic
    fun getLastSyncStringForNavigationDrawer(
        context: Context,
        date: Date,
    ): String? {
        // Joins the last_sync string resource and the UTC timestamp as "label: value". In the
        // default 12-hour branch the value reads like "Tue, Mar 05, 09:05AM".
        return if (DateUtil.is24HourFormat(context)) {
            String.format(
                "%s: %s",
                context.getString(R.string.last_sync),
                date.formatted(LAST_SYNC_DRAWER_FORMAT_24_HR, ZoneOffset.UTC),
            )
        } else {
            String.format(
                "%s: %s",
                context.getString(R.string.last_sync),
                date.formatted(LAST_SYNC_DRAWER_FORMAT_AM_PM, ZoneOffset.UTC),
            )
        }
    }

    @JvmStatic
    fun localizedDateRangeText(
        startDate: Date,
        endDate: Date,
        context: Context,
    ): String {
        // Builds the range from parts rather than a formatter. Day, month and year are read in
        // GMT, month names come from the months array, and one of three string resources receives
        // them: different years, different months or same month. The resource and the argument
        // order are picked by parallel when branches, so each resource's placeholders must match
        // the six, five or four values passed.
        val months = context.resources.getStringArray(R.array.months)
        // The months array is indexed by Calendar.MONTH, which runs 0 to 11 with 0 for January, so
        // it needs at least twelve names in calendar order.
        val c = Calendar.getInstance()
        c.timeZone = DateUtil.TIME_ZONE_GMT

        c.time = startDate
        val startMonth = c[Calendar.MONTH]
        val startDay = c[Calendar.DAY_OF_MONTH]
        val startYear = c[Calendar.YEAR]

        // One Calendar is reused: the start fields are copied out above before it is moved to
        // endDate.
        c.time = endDate

        val endMonth = c[Calendar.MONTH]
        val endDay = c[Calendar.DAY_OF_MONTH]
        val endYear = c[Calendar.YEAR]

        val locale = Locale.getDefault()
        return String.format(
            locale.considerRtl(),
            context.getString(
                when {
                    // Branch order is different years first, then different GMT months, then same
                    // month. In each branch the listed locales, some matched as whole locales such
                    // as de_DE and most by language only, take the European resource; every other
                    // locale takes the plain one.
                    startDate.year != endDate.year -> if (locale == Locale.GERMANY || locale == Locale.CANADA_FRENCH || locale == Locale.FRANCE || locale.language == LocaleUtility.GREEK_LOCALE.language || locale.language == LocaleUtility.TURKISH_LOCALE.language || locale.language == LocaleUtility.CROATIAN_LOCALE.language || locale.language == LocaleUtility.SPANISH_LOCALE.language || locale == LocaleUtility.ENGLISH_GBR_LOCALE || locale.language == Locale.ITALY.language || locale.language == LocaleUtility.POLISH_LOCALE.language || locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language || locale.language == LocaleUtility.FINNISH_LOCALE.language || locale.language == LocaleUtility.DUTCH_LOCALE.language || locale.language == LocaleUtility.DANISH_LOCALE.language || locale.language == LocaleUtility.CZECH_LOCALE.language || locale.language == LocaleUtility.NORWEGIAN_LOCALE.language || locale.language == LocaleUtility.SWEDEN_LOCALE.language || locale.language == LocaleUtility.PORTUGUESE_LOCALE.language) {
                        R.string.timeframe_picker_diff_year_europe
                    } else if (locale.isUsingNonWesternNumerals) {
                        R.string.timeframe_picker_diff_year
                    } else {
                        R.string.timeframe_picker_diff_year
                    }

                    startMonth != endMonth -> if (locale == Locale.GERMANY || locale == Locale.CANADA_FRENCH || locale.language == LocaleUtility.GREEK_LOCALE.language || locale == Locale.FRANCE || locale.language == LocaleUtility.TURKISH_LOCALE.language || locale.language == LocaleUtility.CROATIAN_LOCALE.language || locale.language == LocaleUtility.SPANISH_LOCALE.language || locale == LocaleUtility.ENGLISH_GBR_LOCALE || locale.language == Locale.ITALY.language || locale.language == LocaleUtility.POLISH_LOCALE.language || locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language || locale.language == LocaleUtility.FINNISH_LOCALE.language || locale.language == LocaleUtility.DUTCH_LOCALE.language || locale.language == LocaleUtility.DANISH_LOCALE.language || locale.language == LocaleUtility.CZECH_LOCALE.language || locale.language == LocaleUtility.NORWEGIAN_LOCALE.language || locale.language == LocaleUtility.SWEDEN_LOCALE.language || locale.language == LocaleUtility.PORTUGUESE_LOCALE.language) {
                        R.string.timeframe_picker_diff_month_europe
                    } else if (locale.isUsingNonWesternNumerals) {
                        R.string.timeframe_picker_diff_month
                    } else {
                        R.string.timeframe_picker_diff_month
                    }

                    else -> if (locale == Locale.GERMANY || locale == Locale.CANADA_FRENCH || locale.language == LocaleUtility.GREEK_LOCALE.language || locale == Locale.FRANCE || locale.language == LocaleUtility.TURKISH_LOCALE.language || locale.language == LocaleUtility.CROATIAN_LOCALE.language || locale.language == LocaleUtility.SPANISH_LOCALE.language || locale == LocaleUtility.ENGLISH_GBR_LOCALE || locale.language == Locale.ITALY.language || locale.language == LocaleUtility.POLISH_LOCALE.language || locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language || locale.language == LocaleUtility.FINNISH_LOCALE.language || locale.language == LocaleUtility.DUTCH_LOCALE.language || locale.language == LocaleUtility.DANISH_LOCALE.language || locale.language == LocaleUtility.CZECH_LOCALE.language || locale.language == LocaleUtility.NORWEGIAN_LOCALE.language || locale.language == LocaleUtility.SWEDEN_LOCALE.language || locale.language == LocaleUtility.PORTUGUESE_LOCALE.language) {
                        R.string.timeframe_picker_same_month_europe
                    } else if (locale.isUsingNonWesternNumerals) {
                        R.string.timeframe_picker_same_month
                    } else {
                        R.string.timeframe_picker_same_month
                    }
                },
            ),
            *(
                when {
                    // Six values for a cross-year range: the European and non-western orders put
                    // the day before the month, and the default order puts the month first, e.g.
                    // "Dec", "28", "2023", "Jan", "3", "2024".
                    startDate.year != endDate.year -> if (locale == Locale.GERMANY || locale == Locale.CANADA_FRENCH || locale == Locale.FRANCE || locale.language == LocaleUtility.GREEK_LOCALE.language || locale.language == LocaleUtility.TURKISH_LOCALE.language || locale.language == LocaleUtility.CROATIAN_LOCALE.language || locale.language == LocaleUtility.SPANISH_LOCALE.language || locale == LocaleUtility.ENGLISH_GBR_LOCALE || locale.language == Locale.ITALY.language || locale.language == LocaleUtility.POLISH_LOCALE.language || locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language || locale.language == LocaleUtility.FINNISH_LOCALE.language || locale.language == LocaleUtility.DUTCH_LOCALE.language || locale.language == LocaleUtility.DANISH_LOCALE.language || locale.language == LocaleUtility.CZECH_LOCALE.language || locale.language == LocaleUtility.NORWEGIAN_LOCALE.language || locale.language == LocaleUtility.SWEDEN_LOCALE.language || locale.language == LocaleUtility.PORTUGUESE_LOCALE.language) {
                        arrayOf(
                            startDay.toString(),
                            months[startMonth],
                            startYear.toString(),
                            endDay.toString(),
                            months[endMonth],
                            endYear.toString(),
                        )
                    } else if (locale.isUsingNonWesternNumerals) {
                        arrayOf(
                            startDay.toString(),
                            months[startMonth],
                            startYear.toString(),
                            endDay.toString(),
                            months[endMonth],
                            endYear.toString(),
                        )
                    } else {
                        arrayOf(
                            months[startMonth],
                            startDay.toString(),
                            startYear.toString(),
                            months[endMonth],
                            endDay.toString(),
                            endYear.toString(),
                        )
                    }

                    // Five values for a range across months: only the end year is passed, e.g.
                    // "Jan", "30", "Feb", "5", "2024" in the default order.
                    startMonth != endMonth -> if (locale == Locale.GERMANY || locale == Locale.CANADA_FRENCH || locale.language == LocaleUtility.GREEK_LOCALE.language || locale == Locale.FRANCE || locale.language == LocaleUtility.TURKISH_LOCALE.language || locale.language == LocaleUtility.CROATIAN_LOCALE.language || locale.language == LocaleUtility.SPANISH_LOCALE.language || locale == LocaleUtility.ENGLISH_GBR_LOCALE || locale.language == Locale.ITALY.language || locale.language == LocaleUtility.POLISH_LOCALE.language || locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language || locale.language == LocaleUtility.FINNISH_LOCALE.language || locale.language == LocaleUtility.DUTCH_LOCALE.language || locale.language == LocaleUtility.DANISH_LOCALE.language || locale.language == LocaleUtility.CZECH_LOCALE.language || locale.language == LocaleUtility.NORWEGIAN_LOCALE.language || locale.language == LocaleUtility.SWEDEN_LOCALE.language || locale.language == LocaleUtility.PORTUGUESE_LOCALE.language) {
                        arrayOf(
                            startDay.toString(),
                            months[startMonth],
                            endDay.toString(),
                            months[endMonth],
                            endYear.toString(),
                        )
                    } else if (locale.isUsingNonWesternNumerals) {
                        // Non-western-numeral locales pass the end day and month before the start
                        // ones, so the placeholders are filled in reverse date order.
                        arrayOf(
                            endDay.toString(),
                            months[endMonth],
                            startDay.toString(),
                            months[startMonth],
                            endYear.toString(),
                        )
                    } else {
                        arrayOf(
                            months[startMonth],
                            startDay.toString(),
                            months[endMonth],
                            endDay.toString(),
                            endYear.toString(),
                        )
                    }
                    else -> if (locale == Locale.GERMANY || locale == Locale.CANADA_FRENCH || locale.language == LocaleUtility.GREEK_LOCALE.language || locale == Locale.FRANCE || locale.language == LocaleUtility.TURKISH_LOCALE.language || locale.language == LocaleUtility.CROATIAN_LOCALE.language || locale.language == LocaleUtility.SPANISH_LOCALE.language || locale == LocaleUtility.ENGLISH_GBR_LOCALE || locale.language == Locale.ITALY.language || locale.language == LocaleUtility.POLISH_LOCALE.language || locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language || locale.language == LocaleUtility.FINNISH_LOCALE.language || locale.language == LocaleUtility.DUTCH_LOCALE.language || locale.language == LocaleUtility.DANISH_LOCALE.language || locale.language == LocaleUtility.CZECH_LOCALE.language || locale.language == LocaleUtility.NORWEGIAN_LOCALE.language || locale.language == LocaleUtility.SWEDEN_LOCALE.language || locale.language == LocaleUtility.PORTUGUESE_LOCALE.language) {
                        // Four values within one month, with the month name passed once, e.g.
                        // "Mar", "3", "9", "2024" in the default order.
                        arrayOf(
                            startDay.toString(),
                            endDay.toString(),
                            months[startMonth],
                            endYear.toString(),
                        )
                    } else if (locale.isUsingNonWesternNumerals) {
                        arrayOf(
                            endDay.toString(),
                            startDay.toString(),
                            months[startMonth],
                            endYear.toString(),
                        )
                    } else {
                        arrayOf(
                            months[startMonth],
                            startDay.toString(),
                            endDay.toString(),
                            endYear.toString(),
                        )
                    }
                }
            ),
        ).let {
            // Canadian French output is lowercased as a whole, which also lowercases the month
            // names taken from the months array.
            if (locale == Locale.CANADA_FRENCH) {
                it.lowercase()
            } else {
                it
            }
        }
    }

    /**
     * Returns the day of month pattern, for example "d." in German.
     */
    @JvmStatic
    fun localizedBarGraphDayOfMonth(): String {
        // Checks run in order. Only de_DE is matched as a whole locale and the rest by language
        // alone, and any unmatched locale gets the plain "d".
        val locale = Locale.getDefault()
        return when {
            locale == Locale.GERMANY -> "d."
            locale.language == LocaleUtility.TURKISH_LOCALE.language -> "d."
            locale.language == LocaleUtility.CROATIAN_LOCALE.language -> "d."
            locale.language == LocaleUtility.POLISH_LOCALE.language -> "d."
            locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language -> "d."
            locale.language == LocaleUtility.FINNISH_LOCALE.language -> "d."
            locale.language == LocaleUtility.DANISH_LOCALE.language -> "d."
            locale.language == LocaleUtility.CZECH_LOCALE.language -> "d."
            locale.language == LocaleUtility.NORWEGIAN_LOCALE.language -> "d."

            // The PORTUGUESE_LOCALE language pads the day to two digits, so 5 March labels as
            // "05".
            locale.language == LocaleUtility.PORTUGUESE_LOCALE.language -> "dd"
            else -> "d"
        }
    }

    @JvmStatic
    fun localizedDateFormatDayPattern(): String {
        var locale = Locale.getDefault()
        // Unlike localizedBarGraphDayOfMonth, this passes the locale through considerRtl before
        // matching and has no TURKISH_LOCALE case, so that language gets "d" here.
        locale = locale.considerRtl()
        return when {
            locale == Locale.GERMANY -> "d."
            locale.language == LocaleUtility.CROATIAN_LOCALE.language -> "d."
            locale.language == LocaleUtility.POLISH_LOCALE.language -> "d."
            locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language -> "d."
            locale.language == LocaleUtility.FINNISH_LOCALE.language -> "d."
            locale.language == LocaleUtility.DANISH_LOCALE.language -> "d."
            locale.language == LocaleUtility.CZECH_LOCALE.language -> "d."
            locale.language == LocaleUtility.NORWEGIAN_LOCALE.language -> "d."
            locale.language == LocaleUtility.PORTUGUESE_LOCALE.language -> "dd"
            else -> "d"
        }
    }

    @JvmStatic
    fun localizedDateFormatDayMonthPattern(): String {
        val locale = Locale.getDefault()
        /* E.g. "23. Mai" like in German.
         * Or "Jan 23" like in American.
         */
        return when {
            locale == Locale.GERMANY -> "d. MMM"
            locale.language == LocaleUtility.TURKISH_LOCALE.language -> "d. MMM"
            locale.language == LocaleUtility.CROATIAN_LOCALE.language -> "d. MMM"
            locale.language == LocaleUtility.POLISH_LOCALE.language -> "d. MMM"
            locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language -> "d. MMM"
            locale.language == LocaleUtility.FINNISH_LOCALE.language -> "d. MMM"
            locale.language == LocaleUtility.DANISH_LOCALE.language -> "d. MMM"
            locale.language == LocaleUtility.CZECH_LOCALE.language -> "d. MMM"
            locale.language == LocaleUtility.NORWEGIAN_LOCALE.language -> "d. MMM"
            locale == Locale.FRANCE || locale == Locale.CANADA_FRENCH -> "d MMM"
            locale.language == LocaleUtility.GREEK_LOCALE.language -> "d MMM"
            locale.language == LocaleUtility.SPANISH_LOCALE.language -> "d MMM"
            locale == LocaleUtility.ENGLISH_GBR_LOCALE -> "d MMM"
            locale.language == Locale.ITALY.language -> "d MMM"
            locale.language == LocaleUtility.DUTCH_LOCALE.language -> "d MMM"
            locale.language == LocaleUtility.SWEDEN_LOCALE.language -> "d MMM"
            // The PORTUGUESE_LOCALE language pads the day ("05 Mar"). This builder has no
            // non-western-numeral check, so every unmatched locale gets "MMM d".
            locale.language == LocaleUtility.PORTUGUESE_LOCALE.language -> "dd MMM"
            else -> "MMM d"
        }
    }

    @JvmStatic
    fun localizedDateFormatDayMonthYearPattern(): String {
        val locale = Locale.getDefault()
        return when {
            locale == Locale.GERMANY -> "d. MMMM yyyy"
            locale.language == LocaleUtility.POLISH_LOCALE.language -> "d. MMMM yyyy"
            locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language -> "d. MMMM yyyy"
            locale.language == LocaleUtility.FINNISH_LOCALE.language -> "d. MMMM yyyy"
            locale.language == LocaleUtility.DANISH_LOCALE.language -> "d. MMMM yyyy"
            locale.language == LocaleUtility.CZECH_LOCALE.language -> "d. MMMM yyyy"
            locale.language == LocaleUtility.NORWEGIAN_LOCALE.language -> "d. MMMM yyyy"
            // The CROATIAN_LOCALE language keeps a literal dot after the year as well, e.g. the
            // pattern "d. MMMM yyyy.".
            locale.language == LocaleUtility.CROATIAN_LOCALE.language -> "d. MMMM yyyy."
            locale == Locale.FRANCE || locale == Locale.CANADA_FRENCH ||
                locale.language == LocaleUtility.GREEK_LOCALE.language ||
                locale.language == LocaleUtility.TURKISH_LOCALE.language ||
                locale.language == LocaleUtility.SPANISH_LOCALE.language ||
                locale == LocaleUtility.ENGLISH_GBR_LOCALE ||
                locale.language == Locale.ITALY.language ||
                locale.language == LocaleUtility.DUTCH_LOCALE.language ||
                locale.language == LocaleUtility.SWEDEN_LOCALE.language ->
                "d MMMM yyyy"
            locale.language == LocaleUtility.PORTUGUESE_LOCALE.language -> "dd MMMM yyyy"
            // This check comes after all the language checks, so it only affects locales not
            // matched above; they get a short month name instead of the long one.
            locale.isUsingNonWesternNumerals -> "d MMM yyyy"
            else -> "MMMM d, yyyy"
        }
    }

    @JvmStatic
    fun localizedDateFormatDayShortMonthYear(): String {
        val locale = Locale.getDefault()
        return when {
            locale == Locale.GERMANY -> "d. MMM yyyy"
            locale.language == LocaleUtility.CROATIAN_LOCALE.language -> "d. MMM yyyy"
            locale.language == LocaleUtility.POLISH_LOCALE.language -> "d. MMM yyyy"
            locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language -> "d. MMM yyyy"
            locale.language == LocaleUtility.FINNISH_LOCALE.language -> "d. MMM yyyy"
            locale.language == LocaleUtility.DANISH_LOCALE.language -> "d. MMM yyyy"
            locale.language == LocaleUtility.CZECH_LOCALE.language -> "d. MMM yyyy"
            locale.language == LocaleUtility.NORWEGIAN_LOCALE.language -> "d. MMM yyyy"
            locale == Locale.FRANCE || locale == Locale.CANADA_FRENCH ||
                locale.language == LocaleUtility.GREEK_LOCALE.language ||
                locale.language == LocaleUtility.TURKISH_LOCALE.language ||
                locale.language == LocaleUtility.SPANISH_LOCALE.language ||
                locale == LocaleUtility.ENGLISH_GBR_LOCALE ||
                locale.language == Locale.ITALY.language ||
                locale.language == LocaleUtility.DUTCH_LOCALE.language ||
                locale.language == LocaleUtility.SWEDEN_LOCALE.language ->
                "d MMM yyyy"
            // Here the non-western-numeral check precedes the PORTUGUESE_LOCALE check, so a locale
            // satisfying both gets "d MMM yyyy".
            locale.isUsingNonWesternNumerals -> "d MMM yyyy"
            locale.language == LocaleUtility.PORTUGUESE_LOCALE.language -> "dd MMM yyyy"
            else -> "MMM d, yyyy"
        }
    }

    @JvmStatic
    fun localizedDateFormatDayOfWeekDayMonthTime(is24Hr: Boolean): String {
        // Appends a time to the no-year day-name pattern. The 24-hour part keeps a literal colon,
        // while the 12-hour part uses timeSeparator, giving " hh.mm a" when the separator is ".".
        val timeFormat =
            if (is24Hr) {
                " HH:mm"
            } else {
                " hh" + timeSeparator + "mm a"
            }
        return localizedDateFormatDayNameDayMonthMaybeYearPattern(false) + timeFormat
    }

    @JvmStatic
    fun localizedDateFormatLastSyncDrawerFormat(is24Hr: Boolean): String {
        // 'kk' is the clock hour from 1 to 24 in java.time, so half past midnight prints as
        // "24:30" in the 24-hour variant. The 12-hour variant has no space before the marker, e.g.
        // "09:05AM".
        val timeFormat =
            if (is24Hr) {
                "kk:mm"
            } else {
                "hh" + timeSeparator + "mma"
            }
        var locale = Locale.getDefault()
        locale = locale.considerRtl()

        return when {
            locale == Locale.GERMANY ->
                "E, dd. MMM, $timeFormat"

            locale.language == LocaleUtility.CROATIAN_LOCALE.language ->
                "E, dd. MMM, $timeFormat"

            locale.language == LocaleUtility.POLISH_LOCALE.language ->
                "E, dd. MMM, $timeFormat"

            locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language ->
                "E, dd. MMM, $timeFormat"

            locale.language == LocaleUtility.FINNISH_LOCALE.language ->
                "E, dd. MMM, $timeFormat"

            locale.language == LocaleUtility.DANISH_LOCALE.language ->
                "E, dd. MMM, $timeFormat"

            locale.language == LocaleUtility.CZECH_LOCALE.language ->
                "E, dd. MMM, $timeFormat"

            locale.language == LocaleUtility.NORWEGIAN_LOCALE.language ->
                "E, dd. MMM, $timeFormat"
            // Locale.FRANCE is not named in this builder, so fr_FR reaches the non-western check
            // or the default "E, MMM dd" order.
            locale ==
                Locale.CANADA_FRENCH ||
                locale.language == LocaleUtility.GREEK_LOCALE.language ||
                locale.language == LocaleUtility.TURKISH_LOCALE.language ||
                locale.language == LocaleUtility.SPANISH_LOCALE.language ||
                locale == LocaleUtility.ENGLISH_GBR_LOCALE ||
                locale.language == Locale.ITALY.language ||
                locale.language == LocaleUtility.DUTCH_LOCALE.language ||
                locale.language == LocaleUtility.SWEDEN_LOCALE.language ||
                locale.language == LocaleUtility.PORTUGUESE_LOCALE.language ->
                "E, dd MMM, $timeFormat"
            // Non-western-numeral locales put the time first and the day name last, e.g. "kk:mm dd
            // MMM E".
            locale.isUsingNonWesternNumerals ->
                "$timeFormat dd MMM E"
            else -> "E, MMM dd, $timeFormat"
        }
    }

    @JvmStatic
    fun localizedDateFormatDayShortMonthPatternWithTime(is24Hr: Boolean): String {
        // Uses the same two time parts as the last-sync builder. DUTCH_LOCALE and SWEDEN_LOCALE
        // are not named in the day-first groups here, so they reach the later checks.
        val timeFormat =
            if (is24Hr) {
                "kk:mm"
            } else {
                "hh" +
                    timeSeparator +
                    "mm" + "a"
            }
        val locale = Locale.getDefault()
        return when {
            locale == Locale.GERMANY ->
                "d. MMM, $timeFormat"

            locale.language == LocaleUtility.CROATIAN_LOCALE.language ->
                "d. MMM, $timeFormat"

            locale.language == LocaleUtility.POLISH_LOCALE.language ->
                "d. MMM, $timeFormat"

            locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language ->
                "d. MMM, $timeFormat"

            locale.language == LocaleUtility.FINNISH_LOCALE.language ->
                "d. MMM, $timeFormat"

            locale.language == LocaleUtility.DANISH_LOCALE.language ->
                "d. MMM, $timeFormat"

            locale.language == LocaleUtility.CZECH_LOCALE.language ->
                "d. MMM, $timeFormat"

            locale.language == LocaleUtility.NORWEGIAN_LOCALE.language ->
                "d. MMM, $timeFormat"

            locale ==
                Locale.FRANCE || locale == Locale.CANADA_FRENCH || locale.language == LocaleUtility.GREEK_LOCALE.language ||
                locale.language == LocaleUtility.TURKISH_LOCALE.language ||
                locale.language == LocaleUtility.SPANISH_LOCALE.language ||
                locale == LocaleUtility.ENGLISH_GBR_LOCALE ||
                locale.language == Locale.ITALY.language ||
                locale.language == LocaleUtility.PORTUGUESE_LOCALE.language ->
                "d MMM, $timeFormat"
            // Time-first order for non-western numerals, with the 12-hour variant reading like
            // "09:05AM 5 Mar".
            locale.isUsingNonWesternNumerals -> "$timeFormat d MMM"
            else -> "MMM d, $timeFormat"
        }
    }

    @JvmStatic
    fun localizedDateFormatDayShortMonthYearPatternWithTime(is24Hr: Boolean): String {
        // Variant with year and a padded day. The default branch has no comma between year and
        // time, so it reads "Mar 05, 2024 09:05AM".
        val timeFormat =
            if (is24Hr) {
                "kk:mm"
            } else {
                "hh" + timeSeparator + "mm" + "a"
            }
        val locale = Locale.getDefault()
        return when {
            locale == Locale.GERMANY -> "dd. MMM yyyy, $timeFormat"
            locale.language == LocaleUtility.CROATIAN_LOCALE.language -> "dd. MMM yyyy, $timeFormat"
            locale.language == LocaleUtility.POLISH_LOCALE.language -> "dd. MMM yyyy, $timeFormat"
            locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language -> "dd. MMM yyyy, $timeFormat"
            locale.language == LocaleUtility.FINNISH_LOCALE.language -> "dd. MMM yyyy, $timeFormat"
            locale.language == LocaleUtility.DANISH_LOCALE.language -> "dd. MMM yyyy, $timeFormat"
            locale.language == LocaleUtility.CZECH_LOCALE.language -> "dd. MMM yyyy, $timeFormat"
            locale.language == LocaleUtility.NORWEGIAN_LOCALE.language -> "dd. MMM yyyy, $timeFormat"
            locale ==
                Locale.FRANCE || locale == Locale.CANADA_FRENCH || locale.language == LocaleUtility.GREEK_LOCALE.language ||
                locale.language == LocaleUtility.TURKISH_LOCALE.language ||
                locale.language == LocaleUtility.SPANISH_LOCALE.language ||
                locale == LocaleUtility.ENGLISH_GBR_LOCALE ||
                locale.language == Locale.ITALY.language ||
                locale.language == LocaleUtility.PORTUGUESE_LOCALE.language ->
                "dd MMM yyyy, $timeFormat"
            locale.isUsingNonWesternNumerals -> "$timeFormat dd MMM yyyy"
            else -> "MMM dd, yyyy $timeFormat"
        }
    }

    /**
     * Day name, day number and month name, optionally followed by the year.
     */
    @JvmStatic
    fun localizedDateFormatDayNameDayMonthMaybeYearPattern(withYear: Boolean): String {
        // The comma before the year is used only when the default is exactly Locale.US; any other
        // locale gets a space. With Locale.US in the default branch, "E, MMM dd, yyyy" prints
        // "Tue, Mar 05, 2024".
        val yearString =
            if (Locale.getDefault() ==
                Locale.US
            ) {
                ", yyyy"
            } else {
                " yyyy"
            }
        val locale = Locale.getDefault()
        val defaultFormat =
            when {
                locale == Locale.GERMANY ->
                    "E, dd. MMM"

                locale.language == LocaleUtility.TURKISH_LOCALE.language ->
                    "E, dd. MMM"

                locale.language == LocaleUtility.CROATIAN_LOCALE.language ->
                    "E, dd. MMM"

                locale.language == LocaleUtility.POLISH_LOCALE.language ->
                    "E, dd. MMM"

                locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language ->
                    "E, dd. MMM"

                locale.language == LocaleUtility.FINNISH_LOCALE.language ->
                    "E, dd. MMM"

                locale.language == LocaleUtility.DANISH_LOCALE.language ->
                    "E, dd. MMM"

                locale.language == LocaleUtility.CZECH_LOCALE.language ->
                    "E, dd. MMM"

                locale.language == LocaleUtility.NORWEGIAN_LOCALE.language ->
                    "E, dd. MMM"
                locale == Locale.FRANCE || locale == Locale.CANADA_FRENCH || locale.language == LocaleUtility.GREEK_LOCALE.language || locale.language == LocaleUtility.SPANISH_LOCALE.language ||
                    locale == LocaleUtility.ENGLISH_GBR_LOCALE ||
                    locale.language == Locale.ITALY.language ||
                    locale.language == LocaleUtility.PORTUGUESE_LOCALE.language ||
                    locale.language == LocaleUtility.DUTCH_LOCALE.language ->
                    "E, dd MMM"
                // Non-western numerals put the day name last ("dd MMM E"); a requested year is
                // appended after it.
                locale.isUsingNonWesternNumerals ->
                    "dd MMM E"

                else -> "E, MMM dd"
            }
        return if (withYear) {
            defaultFormat + yearString
        } else {
            defaultFormat
        }
    }

    @JvmStatic
    fun localizedMidsDateFormatDayShortMonthMaybeYearPattern(withYear: Boolean): String {
        // Same year-suffix rule as the day-name builder: ", yyyy" only for Locale.US, " yyyy"
        // otherwise.
        val yearString =
            if (Locale.getDefault() ==
                Locale.US
            ) {
                ", yyyy"
            } else {
                " yyyy"
            }
        val locale = Locale.getDefault()
        val defaultFormat =
            when {
                locale == Locale.GERMANY ->
                    "d. MMM"

                locale.language == LocaleUtility.CROATIAN_LOCALE.language ->
                    "d. MMM"

                locale.language == LocaleUtility.POLISH_LOCALE.language ->
                    "d. MMM"

                locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language ->
                    "d. MMM"

                locale.language == LocaleUtility.FINNISH_LOCALE.language ->
                    "d. MMM"

                locale.language == LocaleUtility.DANISH_LOCALE.language ->
                    "d. MMM"

                locale.language == LocaleUtility.CZECH_LOCALE.language ->
                    "d. MMM"

                locale.language == LocaleUtility.NORWEGIAN_LOCALE.language ->
                    "d. MMM"
                // Locale.CANADA_FRENCH and PORTUGUESE_LOCALE are not named in this builder, and
                // there is no non-western check, so any unmatched locale gets "MMM d".
                locale == Locale.FRANCE ||
                    locale.language == LocaleUtility.GREEK_LOCALE.language ||
                    locale.language == LocaleUtility.TURKISH_LOCALE.language ||
                    locale.language == LocaleUtility.SPANISH_LOCALE.language ||
                    locale == LocaleUtility.ENGLISH_GBR_LOCALE ||
                    locale.language == Locale.ITALY.language ||
                    locale.language == LocaleUtility.DUTCH_LOCALE.language ||
                    locale.language == LocaleUtility.SWEDEN_LOCALE.language ->
                    "d MMM"
                else -> "MMM d"
            }
        return if (withYear) {
            defaultFormat + yearString
        } else {
            defaultFormat
        }
    }

    /**
     * The behaviour is locale dependent. On English it results to Oct 13 - Oct 21 on other locales may vary.
     */
    @JvmStatic
    fun localizedMidsWeekRangeFormat(withMonthName: Boolean): String {
        // Returns a day-month pattern when withMonthName is true and a day-only pattern otherwise.
        // For Locale.GERMANY a same-month week shows "13." with the month on the start and "21."
        // alone on the end.
        val locale = Locale.getDefault()
        val monthFormat =
            when {
                locale == Locale.GERMANY -> if (withMonthName) "d. MMM" else "d."
                locale.language == LocaleUtility.CROATIAN_LOCALE.language ->
                    if (withMonthName) "d. MMM" else "d."
                locale.language == LocaleUtility.POLISH_LOCALE.language ->
                    if (withMonthName) "d. MMM" else "d."
                locale.language == LocaleUtility.SLOVAKIAN_LOCALE.language ->
                    if (withMonthName) "d. MMM" else "d."
                locale.language == LocaleUtility.FINNISH_LOCALE.language ->
                    if (withMonthName) "d. MMM" else "d."
                locale.language == LocaleUtility.DANISH_LOCALE.language ->
                    if (withMonthName) "d. MMM" else "d."
                locale.language == LocaleUtility.CZECH_LOCALE.language ->
                    if (withMonthName) "d. MMM" else "d."
                locale.language == LocaleUtility.NORWEGIAN_LOCALE.language ->
                    if (withMonthName) "d. MMM" else "d."
                locale == Locale.FRANCE ||
                    locale.language == LocaleUtility.GREEK_LOCALE.language ||
                    locale.language == LocaleUtility.TURKISH_LOCALE.language ||
                    locale.language == LocaleUtility.SPANISH_LOCALE.language ||
                    locale == LocaleUtility.ENGLISH_GBR_LOCALE ||
                    locale.language == Locale.ITALY.language ||
                    locale.language == LocaleUtility.DUTCH_LOCALE.language ||
                    locale.language == LocaleUtility.SWEDEN_LOCALE.language -> if (withMonthName) "d MMM" else "d"
                // The PORTUGUESE_LOCALE language pads both forms to two digits, "dd MMM" and "dd".
                locale.language == LocaleUtility.PORTUGUESE_LOCALE.language ->
                    if (withMonthName) "dd MMM" else "dd"
                else -> if (withMonthName) "MMM d" else "d"
            }
        return monthFormat
    }
}
