package timing;

import java.time.Instant;

/**
 * Fallback times for records whose sequence anchor is not known.
 */
public final class TimeDefaults {
    public static final Instant DEFAULT_INSTANT = Instant.EPOCH;

    private TimeDefaults() {
    }
}
