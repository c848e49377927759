/*
 * Wraps a transmitter time in seconds, compared by value, and provides shared Unknown and Zero
 * instances.
 */
package com.garvelin.dexcomlibrary.time;

public class TransmitterTime {
    private static final long UNKNOWN_LONG = 0xFFFFFFFFL;

    public static final TransmitterTime Unknown = new TransmitterTime(UNKNOWN_LONG);
    public static final TransmitterTime Zero = new TransmitterTime(0);

    private final long m_seconds;

    public TransmitterTime(long seconds) {
        m_seconds = seconds;
    }

    /**
     * Unlike the constructor, this returns null for the sentinel instead of an instance equal to
     * Unknown.
     */
    public static TransmitterTime create(long seconds) {
        return (seconds != UNKNOWN_LONG) ? new TransmitterTime(seconds) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransmitterTime that = (TransmitterTime) o;

        // Value equality means any instance built from the sentinel equals Unknown, which is what
        // TransmitterSyncTime.isTransmitterTimeValid tests.
        return m_seconds == that.m_seconds;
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

    @Override
    public int hashCode() {
        return (int) (m_seconds ^ (m_seconds >>> 32));
    }
}
