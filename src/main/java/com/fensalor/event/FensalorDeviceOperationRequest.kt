/*
 * Models device requests as a sealed hierarchy where every case carries a FensalorDeviceConfig;
 * the two selection requests share UpdateOperation, which separates setting changes from syncing.
 */
package com.fensalor.event

import com.fensalor.device.FensalorDeviceConfig

sealed interface FensalorDeviceOperationRequest {
    val config: FensalorDeviceConfig

    /** Requests that change a setting on the device. */
    sealed interface UpdateOperation : FensalorDeviceOperationRequest

    data class SelectMedication(val medication: String, override val config: FensalorDeviceConfig) :
        UpdateOperation

    data class SelectInsulinPen(val insulinPen: String, override val config: FensalorDeviceConfig) :
        UpdateOperation

    /**
     * Sync and abort implement the root interface directly, so a match on UpdateOperation never
     * sees them.
     */
    data class SyncDevice(override val config: FensalorDeviceConfig) : FensalorDeviceOperationRequest
    data class AbortSyncDevice(override val config: FensalorDeviceConfig) :
        FensalorDeviceOperationRequest
}
