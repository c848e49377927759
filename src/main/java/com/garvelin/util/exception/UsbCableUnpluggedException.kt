package com.garvelin.util.exception

/**
 * The USB cable was unplugged during the sync.
 */
class UsbCableUnpluggedException : UsbDeviceException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
