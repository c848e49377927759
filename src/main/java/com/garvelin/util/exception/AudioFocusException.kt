/*
 * Audio device error whose message defaults to a fixed playback text; @JvmOverloads also gives
 * Java callers a no-argument constructor that uses that default.
 */
package com.garvelin.util.exception

class AudioFocusException : AudioDeviceException {

    @JvmOverloads constructor(detailMessage: String? = "Unable to initialize Audio playback"):
            super(detailMessage)

    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

    companion object {
        private const val serialVersionUID = 2336113350929074356L
    }
}
