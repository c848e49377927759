package com.garvelin.util.exception

/**
 * Extends GarvelinException directly rather than a device-specific base class.
 */
class ConnectivityException : GarvelinException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
