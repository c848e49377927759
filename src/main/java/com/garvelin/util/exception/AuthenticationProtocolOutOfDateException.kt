/*
 * Protocol error for an outdated authentication protocol version; the message defaults to a fixed
 * text, which @JvmOverloads also exposes to Java as a no-argument constructor.
 */
package com.garvelin.util.exception

class AuthenticationProtocolOutOfDateException: GarvelinProtocolException {

    @JvmOverloads constructor(detailMessage: String? = "The application's authenication protocol version is out of date."):
            super(detailMessage)

    constructor(throwable: Throwable?): super(throwable)
    constructor(detailMessage: String?, throwable: Throwable?): super(detailMessage, throwable)

    companion object {
        private const val serialVersionUID = -1983057952472849536L
    }

}
