/*
 * Audio device error for an AudioRecord that could not be initialized; @JvmOverloads lets Java
 * callers omit the message and get the default text.
 */
package com.garvelin.util.exception

class AudioRecordUninitializedException : AudioDeviceException {

    @JvmOverloads constructor(detailMessage: String? = "Unable to initialize AudioRecord object."):
            super(detailMessage)

    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

    companion object {
        private const val serialVersionUID = 4207481802206013808L
    }

}
