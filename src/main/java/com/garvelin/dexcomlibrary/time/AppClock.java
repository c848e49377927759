package com.garvelin.dexcomlibrary.time;

import java.util.concurrent.TimeUnit;

/**
 * Provides the current app time.
 *
 * This can be in multiple forms:
 * - Real time, meaning what this device perceives the current time to be. This is based
 *   off the system timer, or off a time base set through initializeTimeBase.
 * - User display time, meaning what time should be shown to the user. This is based on
 *   the system timer but may be offset, or fixed to a given time.
 * - Current time, meaning real time plus any applied offset, or the fixed time if one is set.
 */
public final class AppClock {
    private static TimeSyncer s_timeSyncer;
    private static long s_offsetMilliseconds;
    /**
     * Starts true, so needToInitializeTimeBase reports true until initializeTimeBase runs.
     */
    private static boolean s_timerNeedsRefresh = true;
    /**
     * Boxed so that null means no fixed time. When set, it overrides both current time and display
     * time.
     */
    private static Long s_fixedTimeMilliseconds;

    private AppClock() {
    }

    /**
     * Increases the offset to indicate that the current time should be treated as being
     * further offset by the provided amount. A fixed time, if set, is moved by the same amount.
     *
     * @param offsetSeconds seconds to add to the offset
     */
    public static void addTimeOffsetSeconds(long offsetSeconds) {
        // The fixed time moves by the same amount, so a frozen clock still shifts. For example,
        // adding 60 moves a fixed 1000 s to 1060 s.
        s_offsetMilliseconds += TimeUnit.SECONDS.toMillis(offsetSeconds);
        if (s_fixedTimeMilliseconds != null) {
            s_fixedTimeMilliseconds += TimeUnit.SECONDS.toMillis(offsetSeconds);
        }
    }

    /**
     * Sets the base clock that should be used subsequently and clears the offset.
     *
     * @param realTimeSeconds the current real time in seconds
     */
    public static void initializeTimeBase(long realTimeSeconds) {
        // Replaces any earlier syncer and zeroes the offset, but leaves a fixed time in place.
        s_timeSyncer = new TimeSyncer(realTimeSeconds);
        s_offsetMilliseconds = 0;
        s_timerNeedsRefresh = false;
    }

    /**
     * Returns the current time in milliseconds.  Similar to System.currentTimeMillis() except it includes any applied offsets.
     * @return currentTimeMillis
     */
    public static long currentTimeMilliseconds() {
        if (s_fixedTimeMilliseconds != null) {
            return s_fixedTimeMilliseconds.longValue();
        }
        // The offset is applied only when no fixed time is set.
        return realTimeMilliseconds() + s_offsetMilliseconds;
    }

    /**
     * Returns the current time in seconds.  Similar to System.currentTimeMillis() except it includes any applied offsets.
     * @return currentTimeSeconds
     */
    public static long currentTimeSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(currentTimeMilliseconds());
    }

    public static long getTimeOffsetSeconds() {
        // Truncates toward zero, so 1500 ms gives 1 and -1500 ms gives -1.
        return TimeUnit.MILLISECONDS.toSeconds(s_offsetMilliseconds);
    }

    /**
     * Returns the current time that should be used as the basis for the user display time.
     *
     * This is the same as System.currentTimeMillis() except that it takes into account user modifications that
     * have been made to the time.
     *
     * @return the user display time in seconds
     */
    public static long getUserDisplayTimeSeconds() {
        if (s_fixedTimeMilliseconds != null) {
            return TimeUnit.MILLISECONDS.toSeconds(s_fixedTimeMilliseconds.longValue());
        }
        // Reads the system clock directly rather than realTimeMilliseconds, so a time base set
        // through initializeTimeBase does not affect display time.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() + s_offsetMilliseconds);
    }

    public static long realTimeMilliseconds() {
        // Before initializeTimeBase runs, falls back to the system wall clock.
        if (s_timeSyncer == null) {
            return System.currentTimeMillis();
        }

        return s_timeSyncer.getReallyRealTimeMilliseconds();
    }

    /**
     * Sets a static fixed time
     * @param fixedTimeSeconds  epoch timestamp to fix the clock on, such as 1418680800
     */
    public static void setFixedTimeSeconds(long fixedTimeSeconds) {
        // Leaves the offset unchanged. A later addTimeOffsetSeconds moves this value as well.
        s_fixedTimeMilliseconds = TimeUnit.SECONDS.toMillis(fixedTimeSeconds);
    }

    public static void setTimeOffsetSeconds(long timeOffsetSecond) {
        // Replaces the offset rather than adding to it, and leaves any fixed time untouched.
        s_offsetMilliseconds = TimeUnit.SECONDS.toMillis(timeOffsetSecond);
    }

    public static boolean needToInitializeTimeBase() {
        return s_timerNeedsRefresh;
    }

    public static void removeFixedTime() {
        s_fixedTimeMilliseconds = null;
    }

    /**
     * Keeps the time base and the refresh flag.
     */
    public static void reset() {
        s_offsetMilliseconds = 0;
        s_fixedTimeMilliseconds = null;
    }

    public static void setNeedsToInitializeTimeBase() {
        s_timerNeedsRefresh = true;
    }
}
