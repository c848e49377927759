/*
 * Reports whether the device's default Bluetooth adapter is currently switched on.
 */
package com.priveren.ddcs.lillydevice.common;

import android.bluetooth.BluetoothAdapter;

class DefaultBluetoothChecker implements BluetoothChecker {

    @Override
    public boolean isEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }
}
