/*
 * Reacts to one batch of extractor option events in a fixed order: the status update first, then
 * the insulin pen selection request, then the time check.
 */
package com.fensalor.ble

import com.fensalor.device.specification.DeviceStatusChangedResult
import com.fensalor.device.specification.ExtractorOptionsEvents
import com.fensalor.device.specification.TimeVerificationResult
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.device.FensalorDeviceStatus

internal suspend fun FensalorBluetoothDevice.handleExtractorOptionsUpdated(
    extractorOptions: ExtractorOptionsEvents
) {
    val status = extractorOptions.deviceStatusChanged
    if (status is DeviceStatusChangedResult.StatusUpdated) {
        onFensalorDeviceStatusUpdated(status.deviceStatus)
        // An Error status stops processing here, so neither the pen request nor the time challenge
        // is handled for this batch.
        if (status.deviceStatus is FensalorDeviceStatus.Error) {
            return
        }
    }
    if (extractorOptions.requestInsulinPenSelection) {
        // The stored pen is cleared before the selection request is raised.
        baseDevice.clearInsulinPen()
        onRequestSelectInsulinPen()
    }
    val timeCheck = extractorOptions.timeCheck
    if (timeCheck is TimeVerificationResult.TimeVerificationNeeded) {
        eventHandler.emitDeviceEvent(
            FensalorDeviceEvent.TimeVerificationChallenge(
                currentDevice,
                timeCheck.rtc
            )
        )
    }
}
