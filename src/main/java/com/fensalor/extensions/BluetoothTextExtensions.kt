/*
 * Maps the integer codes from GATT callbacks and bond changes to names for log lines. Each
 * function is a when over the platform constants. A code not listed comes back as UNKNOWN with its
 * number, so any Int gives a string.
 */
package com.fensalor.extensions

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

/**
 * Readable names of GATT statuses, connection states and bond states, for the logs.
 */
internal fun Int.getStatusText(): String = when (this) {
    // Only the statuses listed here get a name. For example, a status of -1 matches none of them
    // and prints as UNKNOWN(-1).
    BluetoothGatt.GATT_SUCCESS -> "SUCCESS"
    BluetoothGatt.GATT_READ_NOT_PERMITTED -> "READ_NOT_PERMITTED"
    BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "WRITE_NOT_PERMITTED"
    BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "INSUFFICIENT_AUTHENTICATION"
    BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "REQUEST_NOT_SUPPORTED"
    BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "INSUFFICIENT_ENCRYPTION"
    BluetoothGatt.GATT_INVALID_OFFSET -> "INVALID_OFFSET"
    BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> "INVALID_ATTRIBUTE_LENGTH"
    BluetoothGatt.GATT_CONNECTION_CONGESTED -> "CONNECTION_CONGESTED"
    BluetoothGatt.GATT_FAILURE -> "FAILURE"
    else -> "UNKNOWN($this)"
}

/**
 * The connecting and disconnecting states get names here, although the ConnectionStateChanged
 * helpers treat them as neither connected nor disconnected.
 */
internal fun Int.getStateText(): String = when (this) {
    BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
    BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
    BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
    BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
    else -> "UNKNOWN($this)"
}

/**
 * Bond states come from BluetoothDevice constants, not BluetoothGatt ones, so the same number can
 * print differently through getStatusText.
 */
internal fun Int.getBondText(): String = when (this) {
    BluetoothDevice.BOND_NONE -> "NONE"
    BluetoothDevice.BOND_BONDING -> "BONDING"
    BluetoothDevice.BOND_BONDED -> "BONDED"
    else -> "UNKNOWN($this)"
}
