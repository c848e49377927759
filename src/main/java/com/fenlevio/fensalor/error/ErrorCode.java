/*
 * Fine-grained failure codes covering Bluetooth setup and transfer, engine and background-sync
 * state, scanning, connecting, timeouts, user input and consent, and device checks. getEntries
 * exposes them in declaration order.
 */
package com.fenlevio.fensalor.error;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ErrorCode {
    BT_NOT_SUPPORTED,
    BT_DISABLED,
    BT_PERMISSION_FINE_LOCATION_MISSING,
    BT_CONNECTION_TIMEOUT,
    BT_PAIRING_FAILED,
    BT_SERVICE_DISCOVERY_FAILED,
    BT_TAIDOC_READ_FAILED,
    BT_CHARACTERISTIC_WRITE_FAILED,
    BT_DEVICE_CLOSED,
    BT_DEVICE_ALREADY_CONNECTING,
    EXTRACTION_FAILED,
    ENGINE_ALREADY_STARTED,
    ENGINE_ALREADY_SCANNING,
    BACKGROUND_SYNC_NOT_SUPPORTED_FOR_DEVICE,
    BACKGROUND_SYNC_ALREADY_ENABLED_FOR_DEVICE,
    BACKGROUND_SYNC_NOT_ENABLED_FOR_DEVICE,
    SCAN_FAILED,
    CONNECT_FAILED,
    TIMEOUT,
    BT_PERMISSIONS_MISSING,
    ERROR_CODE_INPUT_OPTIONS_MISSING,
    ERROR_CODE_UNKNOWN_METER,
    ERROR_CODE_EXTERNAL_SERVICE_COMMUNICATION,
    ERROR_CODE_USER_CONSENT_MISSING,
    ERROR_CODE_USER_CONFIRMATION_FAILED,
    ERROR_CODE_DEVICE_RECALLED,
    EXTRACTION_CANCELED,
    UNKNOWN_ERROR,
    ERROR_CODE_USER_INPUT_MISMATCH;

    /**
     * Built once from values(), so every getEntries call returns the same list object in
     * declaration order. Reordering constants changes both each ordinal and each list position.
     */
    private static final EnumEntries<ErrorCode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ErrorCode> getEntries() {
        return $ENTRIES;
    }
}
