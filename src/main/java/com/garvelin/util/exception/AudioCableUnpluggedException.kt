/*
 * Audio device error for an unplugged cable; the no-argument constructor supplies a fixed message,
 * and the others pass theirs straight to the parent.
 */
package com.garvelin.util.exception

class AudioCableUnpluggedException : AudioDeviceException {

    constructor(): super("Audio cable unplugged.")
    constructor(detailMessage: String?): super(detailMessage)
    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

    companion object {
        private const val serialVersionUID = 1704080538015084751L
    }

}
