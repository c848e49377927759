package com.fensalor.ble

import android.bluetooth.BluetoothDevice

/**
 * Fallback that provides no remote [BluetoothDevice].
 */
internal object GetRemoteDeviceIfPossible : () -> BluetoothDevice? {

    /**
     * This always returns null, so callers must cope with having no remote device.
     */
    override fun invoke(): BluetoothDevice? {
        return null
    }
}
