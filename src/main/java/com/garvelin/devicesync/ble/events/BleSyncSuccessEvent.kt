/*
 * Event for a successful BLE sync, carrying its address, timestamp and reading count.
 */
package com.garvelin.devicesync.ble.events

data class BleSyncSuccessEvent(
    val bleAddress: String,
    val timestamp: Long,
    val readings: Int
)
