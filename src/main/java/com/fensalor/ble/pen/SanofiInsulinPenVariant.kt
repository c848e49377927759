/*
 * Lists the Sanofi pen variants, each with the lowercase serial name used when pen types are
 * encoded and decoded.
 */
package com.fensalor.ble.pen

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SanofiInsulinPenVariant {
  @SerialName("apidra_solostar")
  APIDRA_SOLOSTAR,

  @SerialName("lantus_solostar")
  LANTUS_SOLOSTAR,

  @SerialName("toujeo_solostar")
  TOUJEO_SOLOSTAR,

  @SerialName("toujeo_doublestar")
  TOUJEO_DOUBLESTAR,

  @SerialName("lispro_solostar")
  LISPRO_SOLOSTAR,

  @SerialName("admelog_solostar")
  ADMELOG_SOLOSTAR,

  @SerialName("suliqua_solostar")
  SULIQUA_SOLOSTAR,

  @SerialName("truvelog_solostar")
  TRUVELOG_SOLOSTAR,

  @SerialName("trurapi_solostar")
  TRURAPI_SOLOSTAR,

  @SerialName("aspart_solostar")
  ASPART_SOLOSTAR,

  /**
   * Serialized as a capitalized "Unknown". Renaming any serial name stops previously stored values
   * from decoding.
   */
  @SerialName("Unknown")
  UNKNOWN,
}
