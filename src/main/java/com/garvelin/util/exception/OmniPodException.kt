package com.garvelin.util.exception

/**
 * Reading or uploading the pump's IBF file failed.
 */
class OmniPodException : DeviceException {

    constructor(): super()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

}
