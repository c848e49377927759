/*
 * Groups the four results that onExtractorOptionsUpdated returns; its default sets shouldUpload
 * true and everything else off.
 */
package com.fensalor.device.specification

data class ExtractorOptionsEvents(
    val shouldUpload: Boolean,
    val timeCheck: TimeVerificationResult,
    val deviceStatusChanged: DeviceStatusChangedResult,
    val requestInsulinPenSelection: Boolean,
)
