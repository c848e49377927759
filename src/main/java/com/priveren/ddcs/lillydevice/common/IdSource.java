/*
 * Maps numeric system-id sources to constants. getInstance scans every constant and returns null
 * when none matches.
 */
package com.priveren.ddcs.lillydevice.common;

public enum IdSource {
    BLUETOOTH_SIG(1),
    USB_IMPLEMENTOR_FORUM(2),
    NOT_AVAILABLE(-1);

    private int value;

    IdSource(int value) {
        this.value = value;
    }

    /**
     * Example: 1 gives BLUETOOTH_SIG and 0 gives null, which SystemId prints as 0.
     */
    public static IdSource getInstance(int value) {
        for (IdSource source : IdSource.values()) {
            if (source.getValue() == value) {
                return source;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }


}
