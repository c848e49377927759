package com.garvelin.util.exception

/**
 * The USB device could not be opened or talked to.
 */
open class UsbDeviceException : DeviceException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
