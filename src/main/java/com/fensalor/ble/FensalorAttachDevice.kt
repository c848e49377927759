/*
 * Models what is attached as a serializable sealed type: an insulin pen with its pen type, or
 * nothing.
 */
package com.fensalor.ble

import com.fensalor.ble.pen.FensalorInsulinPenType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class FensalorAttachDevice {
    @Serializable
    @SerialName("insulin_pen")
    data class InsulinPen(val penType: FensalorInsulinPenType) : FensalorAttachDevice()

    @Serializable
    @SerialName("none")
    object None : FensalorAttachDevice()
}
