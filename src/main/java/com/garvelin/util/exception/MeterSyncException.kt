package com.garvelin.util.exception

/**
 * A device sync failed; each subtype maps to its own message and analytics name.
 */
open class MeterSyncException : GarvelinException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
