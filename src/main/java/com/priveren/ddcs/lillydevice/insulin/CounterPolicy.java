package com.priveren.ddcs.lillydevice.insulin;

/**
 * What a dose's usage counter says about the record: a counter at its 16-bit limit is capped, and
 * a counter that has counted usage marks the dose delivered and lets it stand when its offset
 * check fails.
 */
class CounterPolicy {
    private static final int LIMIT = 0xFFFF;
    private final int value;

    CounterPolicy(int value) {
        this.value = value;
    }

    boolean isCapped() {
        return value >= LIMIT || value < 0;
    }

    boolean isDelivered() {
        return value > 0;
    }

    boolean isOverride() {
        return value > 0 && !isCapped();
    }
}
