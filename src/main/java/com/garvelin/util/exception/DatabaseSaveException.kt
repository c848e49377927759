package com.garvelin.util.exception

/**
 * The synced readings could not be saved.
 */
class DatabaseSaveException : MeterSyncException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
