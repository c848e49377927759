/*
 * Event payload reporting that syncing the BLE device at an address failed.
 */
package com.garvelin.devicesync.ble.events

data class BleSyncErrorEvent(val bleAddress: String)
