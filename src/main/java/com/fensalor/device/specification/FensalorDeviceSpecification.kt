package com.fensalor.device.specification

import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceConfig

interface FensalorDeviceSpecification {
    fun applyConnectionState(
        fensalorDeviceConfig: FensalorDeviceConfig,
        connectionState: FensalorConnectionState
    ): FensalorDeviceConfig {
        // Only connectionState is replaced; every other field comes from the given config.
        return fensalorDeviceConfig.copy(
            connectionState = connectionState,
        )
    }

    fun onGuidChanged(oldGuid: String, newGuid: String)
    /**
     * No-op by default; override only when removal needs device-specific cleanup.
     */
    fun removeDevice(guid: String) {}

    /**
     * Controls whether an ongoing extraction is cancelled when the device disconnects.
     * The default behavior is to cancel it.
     */
    fun cancelExtractOnDisconnect(): Boolean {
        return true
    }
}
