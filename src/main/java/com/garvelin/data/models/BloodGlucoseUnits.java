/*
 * Blood glucose units, each carrying a numeric code, a display label returned by toString and a
 * sync label, with lookups from each form back to the constant.
 */
package com.garvelin.data.models;

public enum BloodGlucoseUnits {
    NOT_SET(0, "NO_UNIT_SET", "not_set"),
    MMOL(1, "mmol/L", "mmoll"),
    MGDL(2, "mg/dL", "mgdl");

    private final int value;
    private final String stringValue;
    private final String syncValue;

    BloodGlucoseUnits(int value, String stringValue, String syncValue) {
        this.value = value;
        this.stringValue = stringValue;
        this.syncValue = syncValue;
    }

    /**
     * Case-insensitive match on the display label, so "MG/DL" gives MGDL; returns null when
     * nothing matches, and the argument must not be null.
     */
    public static BloodGlucoseUnits fromStringValue(String stringValue) {
        for (BloodGlucoseUnits v: values())
            if (v.stringValue.toLowerCase().equals(stringValue.toLowerCase()))
                return v;
        return null;
    }

    /**
     * Exact, case-sensitive match on the sync label; returns null when nothing matches.
     */
    public static BloodGlucoseUnits fromSyncValue(String syncValue) {
        for (BloodGlucoseUnits v: values())
            if (v.syncValue.equals(syncValue))
                return v;
        return null;
    }

    /**
     * Maps codes 0 to 2 to their constants; any other code throws IllegalArgumentException.
     */
    public static BloodGlucoseUnits getUnitFromValue(int unit){
        switch (unit){
            case 0:
                return NOT_SET;
            case 1:
                return MMOL;
            case 2:
                return MGDL;
        }
        throw new IllegalArgumentException();
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public String toSyncValue() {
        return syncValue;
    }
}
