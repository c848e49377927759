/*
 * Records one bond-state change of a device. isGoingToBonded holds only for BONDING to BONDED, and
 * isFailedGoingToBonded for BONDING or BONDED dropping to NONE.
 */
package com.fensalor.extensions

import android.bluetooth.BluetoothDevice

data class DeviceBondState(
    val previousState: Int,
    val newState: Int,
    val device: BluetoothDevice
) {
    fun isGoingToBonded() = newState == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING
    fun isFailedGoingToBonded() = newState == BluetoothDevice.BOND_NONE && (previousState == BluetoothDevice.BOND_BONDING || previousState == BluetoothDevice.BOND_BONDED)
}
