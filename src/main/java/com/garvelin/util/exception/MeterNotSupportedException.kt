package com.garvelin.util.exception

/**
 * The device type is not enabled in this release, or has no implementation.
 */
class MeterNotSupportedException : MeterSyncException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
