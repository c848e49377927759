package com.garvelin.util.exception

/**
 * The exchange with the device or dongle broke the protocol (authentication, port setup).
 */
open class GarvelinProtocolException : MeterSyncException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
