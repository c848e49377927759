/*
 * Callback contract reporting that a sync either finished or failed with an exception.
 */
package com.garvelin.devicesync.ble.dexcom

interface DexcomSyncListener {
    fun onSuccess()
    fun onError(e: Exception)
}
