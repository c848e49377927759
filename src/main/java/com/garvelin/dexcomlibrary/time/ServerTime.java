/*
 * Wraps a server time in seconds and provides a shared Unknown instance built from a sentinel
 * value, which toString prints as Unknown.
 */
package com.garvelin.dexcomlibrary.time;

public class ServerTime {
    private static final long UNKNOWN_LONG = 0xFFFFFFFFL;

    public static final ServerTime Unknown = new ServerTime(UNKNOWN_LONG);

    private final long m_seconds;

    public ServerTime(long seconds) {
        m_seconds = seconds;
    }

    public String toString() {
        if (m_seconds == UNKNOWN_LONG) {
            return "Unknown";
        }

        return Long.toString(m_seconds);
    }

    public long getTimeInSeconds() {
        return m_seconds;
    }
}
