/*
 * Reasons Bluetooth is unavailable; NONE goes with an enabled adapter.
 */
package com.fensalor.extensions

enum class BluetoothReason {
    NONE,
    OFF,
    TURNING_OFF,
    TURNING_ON,
    LOCATION_SERVICES_DISABLED
}
