/*
 * Models a closed set of events about one device: every event carries that device's
 * FensalorDeviceConfig, and a few add a payload such as a GUID string, a percent, an rtc value or
 * a FensalorError. Because the interface is sealed, a when over an event can be exhaustive without
 * an else branch.
 */
package com.fensalor.event

import com.fensalor.device.FensalorDeviceConfig

sealed interface FensalorDeviceEvent {
    val config: FensalorDeviceConfig

    data class ConnectionUpdate(override val config: FensalorDeviceConfig) : FensalorDeviceEvent
    data class SelectInsulinPenRequest(override val config: FensalorDeviceConfig) : FensalorDeviceEvent
    data class InsulinPenUpdated(override val config: FensalorDeviceConfig) : FensalorDeviceEvent
    data class MedicationUpdated(override val config: FensalorDeviceConfig) : FensalorDeviceEvent
    /**
     * updatedGuid travels beside config rather than inside it, and the generated data class
     * equality compares both values.
     */
    data class GuidUpdate(override val config: FensalorDeviceConfig, val updatedGuid: String) : FensalorDeviceEvent
    data class ProgressUpdate(override val config: FensalorDeviceConfig, val percent: Int) : FensalorDeviceEvent
    data class DataUpload(override val config: FensalorDeviceConfig) : FensalorDeviceEvent
    data class StatusUpdate(override val config: FensalorDeviceConfig) : FensalorDeviceEvent
    data class BusyStateUpdated(override val config: FensalorDeviceConfig) : FensalorDeviceEvent
    data class TimeVerificationChallenge(override val config: FensalorDeviceConfig, val rtc: Long) : FensalorDeviceEvent
    /**
     * The error may be any FensalorError subtype, such as EngineError or DeviceError.
     */
    data class Error(override val config: FensalorDeviceConfig, val error: FensalorError) : FensalorDeviceEvent
    data class Removed(override val config: FensalorDeviceConfig) : FensalorDeviceEvent
}
