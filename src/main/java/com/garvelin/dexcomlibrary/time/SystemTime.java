/*
 * Wraps a time in whole seconds and builds a new instance for every change instead of mutating
 * one. getCurrentSystemTime reads AppClock, so it follows any applied offset or fixed time.
 * Millisecond arithmetic drops sub-second parts, and toString formats the value as a date in the
 * default time zone.
 */
package com.garvelin.dexcomlibrary.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SystemTime {
    private static final long UNKNOWN_LONG = 0xFFFFFFFFL;

    public static final SystemTime Unknown = new SystemTime(UNKNOWN_LONG);
    public static SystemTime Min = new SystemTime(0);

    private long m_seconds;

    public SystemTime(long seconds) {
        m_seconds = seconds;
    }

    public static SystemTime getCurrentSystemTime() {
        return new SystemTime(AppClock.currentTimeSeconds());
    }

    /**
     * TimeUnit truncates toward zero, so adding 1999 ms adds 1 s and adding -1500 ms subtracts 1
     * s.
     */
    public SystemTime addMilliseconds(long milliseconds) {
        TimeUnit toSeconds = TimeUnit.MILLISECONDS;
        long newSeconds = m_seconds + toSeconds.toSeconds(milliseconds);

        return new SystemTime(newSeconds);
    }

    /**
     * Long.MAX_VALUE saturates rather than overflowing, so adding it yields the largest time.
     */
    public SystemTime addSeconds(long seconds) {
        if (seconds == Long.MAX_VALUE)
            return new SystemTime(Long.MAX_VALUE);

        return new SystemTime(m_seconds + seconds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SystemTime that = (SystemTime) o;

        return m_seconds == that.m_seconds;

    }

    public Calendar getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(TimeUnit.SECONDS.toMillis(m_seconds)));
        return calendar;
    }

    @Override
    public int hashCode() {
        return (int) (m_seconds ^ (m_seconds >>> 32));
    }

    /**
     * Returns this time minus the argument as a seconds-only span, which is negative when the
     * argument is later; for example, 1060 s minus 1000 s gives 60 s.
     */
    public TimeSpan subtract(SystemTime systemTime) {
        long secondsDifference = m_seconds - systemTime.m_seconds;
        return new TimeSpan(0, 0, (int)secondsDifference);
    }

    public SystemTime subtractMilliseconds(long milliseconds) {
        TimeUnit toSeconds = TimeUnit.MILLISECONDS;
        long newSeconds = m_seconds - toSeconds.toSeconds(milliseconds);

        return new SystemTime(newSeconds);
    }

    public SystemTime subtractSeconds(long seconds) {
        return new SystemTime(m_seconds - seconds);
    }

    @Override
    public String toString() {
        // The sentinel prints as Unknown rather than as a date followed by its seconds.
        if (m_seconds == UNKNOWN_LONG) {
            return "Unknown";
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        Date date = new Date(TimeUnit.SECONDS.toMillis(m_seconds));
        return formatter.format(date) + "(" + m_seconds + ")";
    }

    public long getTimeInSeconds() {
        return m_seconds;
    }
}
