/*
 * Pairs an extractor event with its device's configuration.
 */
package com.fensalor.event

import com.fensalor.device.FensalorDeviceConfig

data class FensalorExtractorOperationEvent(
    val deviceConfig: FensalorDeviceConfig,
    val event: FensalorExtractorEvent
)
