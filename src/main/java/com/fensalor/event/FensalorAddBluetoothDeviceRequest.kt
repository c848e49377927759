/*
 * Describes a Bluetooth add-device request, which extends the shared request fields with an
 * optional MAC address and converts both ways to and from FensalorDeviceConfig.
 */
package com.fensalor.event

import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceType

/**
 * This data class is used to add a new device to the Fensalor Engine.
 * This request is for Bluetooth peripherals.
 */
data class FensalorAddBluetoothDeviceRequest(
    override val guid: String,
    override val fensalorDeviceType: FensalorDeviceType,
    override val useBackground: Boolean = true,
    override val lastReadRecord: Long = 0,
    override val insulinPen: String = "Unknown",
    override val medication: String = "",
    val macAddress: String? = null
) : FensalorAddDeviceRequest {

    /**
     * Builds the same config as the interface default, so macAddress is dropped and does not
     * survive the conversion.
     */
    override fun toDevice() = FensalorDeviceConfig(guid, fensalorDeviceType, useBackground, lastReadRecord, insulinPen, medication)

    companion object {
        // Copies each config field in constructor order, and macAddress stays null unless the
        // caller passes one.
        fun fromConfig(fensalorDeviceConfig: FensalorDeviceConfig, macAddress: String? = null) = FensalorAddBluetoothDeviceRequest(
            fensalorDeviceConfig.guid,
            fensalorDeviceConfig.fensalorDeviceType,
            fensalorDeviceConfig.useBackground,
            fensalorDeviceConfig.lastReadRecord,
            fensalorDeviceConfig.insulinPen,
            fensalorDeviceConfig.medication,
            macAddress
        )
    }
}
