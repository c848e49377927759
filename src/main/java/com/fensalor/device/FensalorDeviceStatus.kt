/*
 * Models a device's status as a closed set of serializable variants; only the error variant
 * carries data.
 */
package com.fensalor.device

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName, not its Kotlin class name, identifies the variant when serialized.
 */
@Serializable
sealed class FensalorDeviceStatus {
  @Serializable
  @SerialName("active")
  object Active : FensalorDeviceStatus()

  @Serializable
  @SerialName("standby")
  object Standby : FensalorDeviceStatus()

  @Serializable
  @SerialName("disconnected")
  object Disconnected : FensalorDeviceStatus()

  /**
   * Unlike the singleton objects, each Error instance holds its own errorCode.
   */
  @Serializable
  @SerialName("error")
  data class Error(
    val errorCode: Long,
  ) : FensalorDeviceStatus()

  @Serializable
  @SerialName("unknown")
  object Unknown : FensalorDeviceStatus()
}
