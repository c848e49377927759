/*
 * Four broad failure categories; getEntries returns one ordered list of them, built once from
 * values() when the class loads.
 */
package com.fenlevio.fensalor.error;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum BaseError {
    EXTRACTION_FAILED,
    UPLOAD_FAILED,
    FENSALOR_FAILED,
    DEVICE_FAILED;

    private static final EnumEntries<BaseError> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<BaseError> getEntries() {
        return $ENTRIES;
    }
}
