/*
 * Serializable pen type; its one subtype, tagged pen_type, carries a Sanofi pen variant.
 */
package com.fensalor.ble.pen

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class FensalorInsulinPenType {
  @Serializable
  @SerialName("pen_type")
  data class SanofiInsulinPenType(val penVariant: SanofiInsulinPenVariant) : FensalorInsulinPenType()
}
