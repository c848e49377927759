/*
 * Open base for audio hardware errors, itself a device error; each constructor forwards to the
 * matching parent constructor, the empty one implicitly.
 */
package com.garvelin.util.exception

open class AudioDeviceException : DeviceException {

    constructor()
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

    companion object {
        private const val serialVersionUID = 5599577951912113579L
    }

}
