/*
 * Pairs a serial and a code and renders them as zero-padded hex text, or as "unavailable" when
 * both are -1.
 */
package com.priveren.ddcs.lillydevice.common;

import java.io.Serializable;
import java.util.Locale;

public final class DeviceAddress implements Serializable {
    private long serial;
    private int code;

    public DeviceAddress(long serial, int code) {
        this.serial = serial;
        this.code = code;
    }

    @Override
    public String toString() {
        if (code == -1 && serial == -1) {
            return "unavailable";
        }

        // Example: code 0x1A2B3C and serial 0x123 give "1A2B3C-0000000123".
        return String.format(Locale.getDefault(),"%06X-%010X", code, serial);
    }
}
