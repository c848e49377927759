/*
 * Stores a duration as a count of seconds, built either from hours, minutes and seconds or
 * directly from a long, and compares instances by that count.
 */
package com.garvelin.dexcomlibrary.time;

public class TimeSpan {

    public static TimeSpan MaxValue = new TimeSpan(Long.MAX_VALUE);

    public static TimeSpan Zero = new TimeSpan(0, 0, 0);

    private long m_seconds;

    /**
     * Example: (1, 2, 3) gives 3600 + 120 + 3 = 3723 seconds.
     */
    public TimeSpan(int hours, int minutes, int seconds) {
        m_seconds = (hours * 60 * 60);
        m_seconds += (minutes * 60);
        m_seconds += seconds;
    }

    public static TimeSpan fromMinutes(int minutes) {
        return new TimeSpan(0, minutes, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeSpan timeSpan = (TimeSpan) o;

        return m_seconds == timeSpan.m_seconds;
    }

    @Override
    public int hashCode() {
        return (int) (m_seconds ^ (m_seconds >>> 32));
    }

    public TimeSpan(long seconds) {
        m_seconds = seconds;
    }

    public long getSeconds() {
        return m_seconds;
    }

    /**
     * Rounds to the nearest minute with halves going up, so 89 s gives 1, 90 s gives 2, and -90 s
     * gives -1.
     */
    public int getTotalMinutes() {
        double minutesDouble = (double)m_seconds / 60d;
        int minutesInt = (int)Math.round(minutesDouble);

        return minutesInt;
    }

    @Override
    public String toString() {
        return "TimeSpan{" +
                "m_seconds=" + m_seconds +
                '}';
    }
}
