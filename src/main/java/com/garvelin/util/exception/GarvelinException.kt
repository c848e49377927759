package com.garvelin.util.exception

/**
 * Root of the app's checked exceptions: server errors and every sync failure.
 */
open class GarvelinException : Exception {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
