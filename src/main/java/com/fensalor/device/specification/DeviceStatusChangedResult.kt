package com.fensalor.device.specification

import com.fensalor.device.FensalorDeviceStatus

/**
 * NoChange carries nothing; only StatusUpdated supplies a new FensalorDeviceStatus.
 */
sealed interface DeviceStatusChangedResult {
    object NoChange : DeviceStatusChangedResult
    data class StatusUpdated(val deviceStatus: FensalorDeviceStatus) : DeviceStatusChangedResult
}
