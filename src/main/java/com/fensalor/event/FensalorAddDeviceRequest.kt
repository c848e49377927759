/*
 * Declares the fields shared by every add-device request and a default conversion into
 * FensalorDeviceConfig.
 */
package com.fensalor.event

import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceType

interface FensalorAddDeviceRequest {
    val guid: String
    val fensalorDeviceType: FensalorDeviceType
    val useBackground: Boolean
    val lastReadRecord: Long
    val insulinPen: String
    val medication: String

    /**
     * Extra fields of an implementer, such as an NFC tag, are not carried over.
     */
    fun toDevice() = FensalorDeviceConfig(guid, fensalorDeviceType, useBackground, lastReadRecord, insulinPen, medication)
}
