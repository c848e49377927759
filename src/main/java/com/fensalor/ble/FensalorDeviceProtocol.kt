/*
 * Contract exposing a device config and its connect, disconnect, manual sync and close operations.
 */
package com.fensalor.ble

import com.fensalor.device.FensalorDeviceConfig

interface FensalorDeviceProtocol {
  val currentDevice: FensalorDeviceConfig
  fun connect()
  fun disconnect(force: Boolean = false)
  fun manualSync()
  fun close()
}
