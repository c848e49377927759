/*
 * Declares what the host application must supply to the sync code: the shared BLE manager,
 * callbacks for sync state, device migration and pairing removal, and foreground and main-activity
 * status.
 */
package com.garvelin.devicesync

import androidx.appcompat.app.AppCompatActivity
import com.garvelin.glookoble.GarvelinBleManager
import com.garvelin.glookoble.model.GarvelinBleDevice

interface GarvelinApplication {
    val garvelinBleManager: GarvelinBleManager<*>
    fun onChangeBackgroundSyncingState(isBackgroundSyncing: Boolean)
    fun onBleDeviceMigration(devices: MutableList<GarvelinBleDevice>)
    fun onRemovePairing(address: String?)
    fun isInForeground(): Boolean
    val mainActivityInstance: AppCompatActivity?
}
