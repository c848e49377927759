package com.garvelin.util.exception

/**
 * The device or its connection failed, as opposed to the data it sent.
 */
open class DeviceException : MeterSyncException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
