/*
 * Bluetooth device error for a failure during service discovery; it adds no state and forwards
 * every constructor unchanged to its parent.
 */
package com.garvelin.util.exception

class BluetoothDiscoverServicesException : BluetoothDeviceException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

    companion object {
        private const val serialVersionUID = 7843232258934534548L
    }
}
