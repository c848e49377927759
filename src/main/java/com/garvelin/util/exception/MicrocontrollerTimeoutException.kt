package com.garvelin.util.exception

/**
 * The audio-jack microcontroller did not answer in time.
 */
class MicrocontrollerTimeoutException : AudioDeviceException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
