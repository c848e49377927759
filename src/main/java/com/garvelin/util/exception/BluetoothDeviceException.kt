/*
 * Open base for Bluetooth hardware errors, a device error whose four constructors each forward to
 * the matching parent constructor.
 */
package com.garvelin.util.exception

open class BluetoothDeviceException : DeviceException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

    companion object {
        private const val serialVersionUID = 5599577951912113579L
    }
}
