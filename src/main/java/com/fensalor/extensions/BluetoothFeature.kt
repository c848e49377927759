/*
 * Turns a BluetoothAdapter state code into a flag for whether Bluetooth is usable, paired with a
 * reason.
 */
package com.fensalor.extensions

import android.bluetooth.BluetoothAdapter

data class BluetoothFeature(
    val isEnabled: Boolean,
    val reason: BluetoothReason
) {
    companion object {
        /**
         * Only STATE_ON counts as enabled, with reason NONE. The off and transitional states count
         * as disabled, and any other code throws IllegalStateException through error().
         */
        fun fromBluetoothAdapterState(state: Int): BluetoothFeature = when (state) {
            BluetoothAdapter.STATE_OFF -> BluetoothFeature(
                isEnabled = false, reason = BluetoothReason.OFF
            )

            BluetoothAdapter.STATE_TURNING_ON -> BluetoothFeature(
                isEnabled = false, reason = BluetoothReason.TURNING_ON
            )

            BluetoothAdapter.STATE_ON -> BluetoothFeature(
                isEnabled = true, reason = BluetoothReason.NONE
            )

            BluetoothAdapter.STATE_TURNING_OFF -> BluetoothFeature(
                isEnabled = false, reason = BluetoothReason.TURNING_OFF
            )

            else -> error("Unexpected bluetooth state: $state")
        }
    }
}
