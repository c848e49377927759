package com.garvelin.data.models;

/**
 * The direction of a CGM glucose value. The value is the trend code a receiver reports, the
 * friendly name the text the server exchanges.
 */
public enum TrendArrow {
    NONE(0, "None"),
    DOUBLE_UP(1, "DoubleUp"),
    SINGLE_UP(2, "SingleUp"),
    UP_45(3, "FortyFiveUp"),
    FLAT(4, "Flat"),
    DOWN_45(5, "FortyFiveDown"),
    SINGLE_DOWN(6, "SingleDown"),
    DOUBLE_DOWN(7, "DoubleDown"),
    NOT_COMPUTABLE(8, "NotComputable"),
    OUT_OF_RANGE(9, "RateOutOfRange");

    private final int value;
    private final String friendlyName;

    TrendArrow(int value, String friendlyName) {
        this.value = value;
        this.friendlyName = friendlyName;
    }

    public String friendlyTrendName() {
        return friendlyName;
    }

    /**
     * The arrow of a trend code; an unknown code gives NONE.
     */
    public static TrendArrow getTrendArrow(int value) {
        for (TrendArrow arrow : values()) {
            if (arrow.value == value) {
                return arrow;
            }
        }
        return NONE;
    }

    /**
     * The arrow of a friendly name (or constant name), ignoring case; unknown or null gives NONE.
     */
    public static TrendArrow getTrendArrow(String name) {
        for (TrendArrow arrow : values()) {
            if (arrow.friendlyName.equalsIgnoreCase(name) || arrow.name().equalsIgnoreCase(name)) {
                return arrow;
            }
        }
        return NONE;
    }
}
