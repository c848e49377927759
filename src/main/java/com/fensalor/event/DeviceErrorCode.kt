/*
 * Enumerates device-level failures, each with its own integer code, running consecutively from
 * 1_000_000 for SCAN_FAILED to 1_000_011 for EXTRACTION_CANCELED.
 */
package com.fensalor.event

enum class DeviceErrorCode(val errorCode: Int) {
    SCAN_FAILED (1_000_000),
    CONNECT_FAILED (1_000_001),
    SERVICE_DISCOVERY_FAILED (1_000_002),
    TIMEOUT (1_000_003),
    DATABASE_FAILED (1_000_004),
    USB_CLAIM_FAILED (1_000_005),
    SET_WRITE_READ_ENDPOINTS_FAILED (1_000_006),
    INTERFACE_FAILED (1_000_007),
    INITIALIZE_FAILED (1_000_008),
    DEVICE_NOT_CONNECTED (1_000_009),
    MANUAL_SYNC_NOT_ALLOWED (1_000_010),
    EXTRACTION_CANCELED (1_000_011)
}
