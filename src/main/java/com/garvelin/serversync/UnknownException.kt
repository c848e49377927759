/*
 * Marks a sync failure of no more specific kind, declared by SyncTask.post next to
 * AuthorizationException and ValidationException.
 */
package com.garvelin.serversync

import com.garvelin.util.exception.GarvelinException

/**
 * Every constructor passes its arguments straight to GarvelinException.
 */
class UnknownException : GarvelinException {
    constructor() : super()
    constructor(detailMessage: String?) : super(detailMessage)
    constructor(detailMessage: String?, throwable: Throwable?) : super(detailMessage, throwable)
    constructor(throwable: Throwable?) : super(throwable)
}
