/*
 * Declares a callback that removes the Bluetooth pairing for a given MAC address.
 */
package com.garvelin.localpersistence

interface UnpairBleHandler {
    fun removePairing(macAddress: String?)
}
