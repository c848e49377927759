/*
 * Three port-handler states, declared as device connected, extracting and extraction done;
 * getEntries returns them in that declared order.
 */
package com.fenlevio.fensalor.port;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum PortHandlerStatus {
    DEVICE_CONNECTED,
    EXTRACTING,
    EXTRACTION_DONE;

    private static final EnumEntries<PortHandlerStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<PortHandlerStatus> getEntries() {
        return $ENTRIES;
    }
}
