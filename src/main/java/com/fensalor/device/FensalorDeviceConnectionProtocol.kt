/*
 * Contract for routing connection operations by guid and transport; disconnect defaults
 * closeOnDisconnect to false, and onRemove is how a device leaves the registry.
 */
package com.fensalor.device

import com.fensalor.ble.FensalorDeviceProtocol

interface FensalorDeviceConnectionProtocol {
    fun close(guid: String, transferType: ConnectDeviceTypeTransfer)
    fun connectDevice(
        fensalorDeviceConfig: FensalorDeviceConfig,
        deviceType: ConnectDeviceType
    )
    fun disconnect(guid: String, transferType: ConnectDeviceTypeTransfer, closeOnDisconnect: Boolean = false)
    fun isDeviceAdded(guid: String): Boolean
    fun manualSync(guid: String, transferType: ConnectDeviceTypeTransfer)
    fun onRemove(fensalorDeviceProtocol: FensalorDeviceProtocol)
    fun stop()
}
