package com.garvelin.util.exception

/**
 * The phone lacks the transport (USB host, BLE, NFC) that the device needs.
 */
class TransportNotSupportedException : MeterSyncException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
