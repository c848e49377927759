/*
 * Pairs a SystemTime in whole seconds with a RealTimeClock reading in milliseconds taken at the
 * same moment, and derives new pairs by moving both sides by the same amount. now() samples both
 * clocks, while at() and the public offset() shift that pair so one side lands on a requested
 * value and the other moves with it. deltaMilliseconds compares pairs by their clock readings
 * only.
 */
package com.garvelin.dexcomlibrary.time;

import java.util.concurrent.TimeUnit;

/**
 * This class contains details for syncing the system time with the virtual real time (rtc).
 *
 */
public class RtcSyncTime {
    private final SystemTime m_system;
    private final long m_rtcMillis;

    public RtcSyncTime(SystemTime system, long rtcMillis) {
        m_system = system;
        m_rtcMillis = rtcMillis;
    }

    /**
     * The system side drops any sub-second part of the shift, while the clock side keeps every
     * millisecond.
     */
    private RtcSyncTime addMilliseconds(long milliseconds) {
        return new RtcSyncTime(m_system.addMilliseconds(milliseconds), m_rtcMillis + milliseconds);
    }

    /**
     * Example: if now() gives system 1000 s and clock 50000 ms, at(20000) shifts back by 30000 ms,
     * giving system 970 s and clock 20000 ms.
     */
    public static RtcSyncTime at(long milliseconds) {
        RtcSyncTime now = RtcSyncTime.now();
        return offset(now, milliseconds);
    }

    /**
     * The result is positive when the first pair's reading is later.
     */
    public static long deltaMilliseconds(RtcSyncTime rtcSyncTime1, RtcSyncTime rtcSyncTime2) {
        return rtcSyncTime1.getRealtime() - rtcSyncTime2.getRealtime();
    }

    public static RtcSyncTime now() {
        return new RtcSyncTime(SystemTime.getCurrentSystemTime(), RealTimeClock.elapsedRealtime());
    }

    private static RtcSyncTime offset(RtcSyncTime rtcSyncTime, long earlierMilliseconds) {
        long offsetInMilliseconds = rtcSyncTime.getRealtime() - earlierMilliseconds;

        return rtcSyncTime.subtractMilliseconds(offsetInMilliseconds);
    }

    private RtcSyncTime subtractMilliseconds(long milliseconds) {
        long addMs = milliseconds * -1;
        return addMilliseconds(addMs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RtcSyncTime that = (RtcSyncTime) o;

        if (m_rtcMillis != that.m_rtcMillis) return false;
        return m_system.equals(that.m_system);

    }

    @Override
    public int hashCode() {
        int result = m_system.hashCode();
        result = 31 * result + (int) (m_rtcMillis ^ (m_rtcMillis >>> 32));
        return result;
    }

    @Override
    public String toString() {
        String str = "";
        str += "{";
        str += "system=" + m_system + ", ";
        str += "rtc=" + m_rtcMillis;
        str += "}";
        return str;
    }

    /**
     * Moves the pair back by the whole-second gap to earlierTime, so the system side becomes
     * earlierTime; for example, 1000 s and 50000 ms with earlierTime 990 s gives 990 s and 40000
     * ms.
     */
    public static RtcSyncTime offset(RtcSyncTime rtcSyncTime, SystemTime earlierTime) {
        long seconds = rtcSyncTime.getSystem().getTimeInSeconds() - earlierTime.getTimeInSeconds();

        long millisecondsOffset = TimeUnit.SECONDS.toMillis(seconds);

        return rtcSyncTime.subtractMilliseconds(millisecondsOffset);
    }

    private SystemTime getSystem() {
        return m_system;
    }

    public long getRealtime() {
        return m_rtcMillis;
    }
}
