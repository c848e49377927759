package com.priveren.ddcs.lillydevice.common;

/**
 * Lets callers read Bluetooth state through an interface instead of the adapter.
 */
interface BluetoothChecker {

    /**
     * Check whether Bluetooth is enabled.
     *
     * @return {@code true} if Bluetooth is enabled. {@code false} otherwise.
     */
    boolean isEnabled();
}
