package com.fensalor.event

import android.nfc.Tag
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceType

/**
 * This data class is used to add a new device to the Fensalor Engine.
 * This request is for NFC peripherals.
 */
data class FensalorAddNfcDeviceRequest(
    override val guid: String,
    override val fensalorDeviceType: FensalorDeviceType,
    override val useBackground: Boolean = true,
    override val lastReadRecord: Long = 0,
    override val insulinPen: String = "Unknown",
    override val medication: String = "",
    val tag: Tag
) : FensalorAddDeviceRequest {

    companion object {
        /**
         * Tag has no default here because the config stores none and toDevice drops it, so a
         * config alone cannot rebuild an NFC request.
         */
        fun fromConfig(fensalorDeviceConfig: FensalorDeviceConfig, tag: Tag) = FensalorAddNfcDeviceRequest(
            fensalorDeviceConfig.guid,
            fensalorDeviceConfig.fensalorDeviceType,
            fensalorDeviceConfig.useBackground,
            fensalorDeviceConfig.lastReadRecord,
            fensalorDeviceConfig.insulinPen,
            fensalorDeviceConfig.medication,
            tag
        )
    }
}
