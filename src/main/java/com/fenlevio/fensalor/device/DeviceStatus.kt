package com.fenlevio.fensalor.device

/**
 * A device's state during a scan and an extraction, reported to DeviceCallback.onStatusUpdated.
 */
enum class DeviceStatus {
    SCAN_STARTED,
    SCAN_COMPLETE,
    DEVICE_CONNECTED,
    EXTRACTING,
    EXTRACTION_DONE
}
