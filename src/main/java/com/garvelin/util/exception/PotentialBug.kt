package com.garvelin.util.exception

/**
 * Not thrown: reported to crash logging where the data breaks an assumption.
 */
class PotentialBug : Exception {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
