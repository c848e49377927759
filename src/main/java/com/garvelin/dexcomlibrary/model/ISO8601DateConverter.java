package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Helper class for performing conversions between Unix epoch seconds and ISO8601 date notation
 */
public final class ISO8601DateConverter {
    private ISO8601DateConverter() {

    }

    /**
     * Produces current time notation in ISO8601 format
     * For example, January 02, 2014 03:04:05.666 PM (EST) will be represented as "2014-01-02T15:04:05.666-05:00"
     *
     * @return current time
     */
    public static String getCurrentLocalISO8601Date() {
        // SystemTime supplies whole seconds, so the result always shows .000 milliseconds.
        return getLocalISO8601DateFromUnixTime(SystemTime.getCurrentSystemTime().getTimeInSeconds());
    }

    /**
     * Converts Unix epoch seconds to local time notation in ISO8601 format
     * For example, January 02, 2014 03:04:05.666 PM (EST) will be represented as "2014-01-02T15:04:05.666-05:00"
     *
     * @param unixTime seconds since January 01, 1970 00:00:00 GMT
     * @return local date time notation
     */
    public static String getLocalISO8601DateFromUnixTime(long unixTime) {
        // Whole seconds only: 1388675045 becomes 1388675045000 ms, so the output milliseconds are
        // always .000.
        long epochMillis = TimeUnit.SECONDS.toMillis(unixTime);
        // DateTime(long) uses the JVM default time zone, which sets the printed offset.
        return new DateTime(epochMillis).toString();
    }

    /**
     * Converts ISO8601 time notation to Unix epoch seconds
     * For example, "2014-01-02T15:04:05.666Z" will be converted to 1388675045
     *
     * @param iso8601Date date in ISO8601 format
     * @return seconds since January 01, 1970 00:00:00 GMT
     */
    public static long getUnixTimeFromISO8601Date(String iso8601Date) {
        // Throws IllegalArgumentException on malformed text. Joda treats a null argument as the
        // current time.
        DateTime dateTime = new DateTime(iso8601Date);
        // Truncates toward zero: 1388675045666 ms becomes 1388675045, and -1500 ms becomes -1.
        return TimeUnit.MILLISECONDS.toSeconds(dateTime.getMillis());
    }

    /**
     * Converts Unix epoch seconds to UTC time notation in ISO8601 format
     * For example, January 02, 2014 09:04:05.666 PM (UTC) will be represented as "2014-01-02T21:04:05.666Z"
     *
     * @param unixTime seconds since January 01, 1970 00:00:00 GMT
     * @return UTC time notation
     */
    public static String getZuluISO8601DateFromUnixTime(long unixTime) {
        long epochMillis = TimeUnit.SECONDS.toMillis(unixTime);
        // Same instant, shown in UTC, which prints as a "Z" suffix.
        return new DateTime(epochMillis).withZone(DateTimeZone.UTC).toString();
    }
}
