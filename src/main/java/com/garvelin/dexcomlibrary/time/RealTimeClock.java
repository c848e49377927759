/*
 * Holds one process-wide source of millisecond readings, which defaults to
 * System.currentTimeMillis and is read by TimeSyncer and RtcSyncTime.now.
 */
package com.garvelin.dexcomlibrary.time;

public final class RealTimeClock {

    private static Provider s_provider = new Provider() {
        @Override
        public long elapsedRealtime() {
            return System.currentTimeMillis();
        }
    };

    private RealTimeClock() {
    }

    public static long elapsedRealtime() {
        return s_provider.elapsedRealtime();
    }

    /**
     * Replaces the source for every caller at once, and a null provider makes the next reading
     * throw.
     */
    public static void setProvider(Provider provider) {
        s_provider = provider;
    }

    public interface Provider {
        long elapsedRealtime();
    }
}
