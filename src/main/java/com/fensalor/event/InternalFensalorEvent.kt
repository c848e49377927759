package com.fensalor.event

import com.fensalor.device.FensalorDeviceType

sealed interface InternalFensalorEvent {
    /**
     * Carries a device guid together with its updated device type.
     */
    data class StopDeviceEvent(
        val guid: String,
        val updatedFensalorDeviceType: FensalorDeviceType
    ) : InternalFensalorEvent {
        /**
         * A request to remove a Bluetooth device, stopping it first.
         */
        data class BluetoothRemoveDeviceRequest(val guid: String) : InternalFensalorEvent
    }
}
