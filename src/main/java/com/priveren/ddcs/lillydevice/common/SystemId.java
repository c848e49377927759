/*
 * Holds three 16-bit parts plus their IdSource and renders them as the text DeviceInfoWidget
 * displays.
 */
package com.priveren.ddcs.lillydevice.common;

import java.io.Serializable;
import java.util.Locale;

public final class SystemId implements Serializable {

    private IdSource source;
    private int part1;
    private int part2;
    private int part3;

    public SystemId(IdSource source, int part1, int part2, int part3) {
        this.source = source;
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
    }

    @Override
    public String toString() {
        if (source == IdSource.NOT_AVAILABLE) {
            return "unavailable";
        }

        // Example: BLUETOOTH_SIG with 0x1234, 0xAB and 0 gives "1-1234-00AB-0000", and a null
        // source prints as 0.
        return String.format(Locale.getDefault(), "%d-%04X-%04X-%04X", source == null ? 0 : source.getValue(), part1, part2, part3);
    }
}
