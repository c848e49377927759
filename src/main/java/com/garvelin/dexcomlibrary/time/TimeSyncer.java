/*
 * Anchors a known real time to the RealTimeClock reading taken at construction, and later adds the
 * clock's elapsed time since then.
 */
package com.garvelin.dexcomlibrary.time;

import java.util.concurrent.TimeUnit;

public class TimeSyncer {

    private final long m_reallyRealTime;
    private final long m_millisecondsSinceBoot;

    public TimeSyncer(long reallyRealTimeSeconds) {
        m_reallyRealTime = TimeUnit.SECONDS.toMillis(reallyRealTimeSeconds);
        m_millisecondsSinceBoot = RealTimeClock.elapsedRealtime();
    }

    /**
     * Example: built with 1000 s at clock 5000 ms, a later reading of 8000 ms returns 1003000 ms.
     */
    public long getReallyRealTimeMilliseconds() {
        long present = RealTimeClock.elapsedRealtime();
        long elapsedTimeSinceSyncTime = present - m_millisecondsSinceBoot;
        return m_reallyRealTime + elapsedTimeSinceSyncTime;
    }
}
