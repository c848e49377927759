package com.garvelin.util.exception

/**
 * No working audio parameters were found for the microcontroller.
 */
class ParameterDetectionException : AudioDeviceException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
