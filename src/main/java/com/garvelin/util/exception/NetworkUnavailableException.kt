package com.garvelin.util.exception

/**
 * A server fetch was needed while the phone is offline.
 */
class NetworkUnavailableException : Exception {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
