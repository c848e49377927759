/*
 * Starts bonding with the scanned device; Android returns false when bonding cannot begin.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothDevice

internal class CreateBondAction(private val scanResultDevice: BluetoothDevice) : () -> Boolean {

    override fun invoke(): Boolean = scanResultDevice.createBond()
}
