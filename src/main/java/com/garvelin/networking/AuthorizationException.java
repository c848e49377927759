package com.garvelin.networking;

import com.garvelin.util.exception.GarvelinException;

/**
 * Adds no state; each constructor passes its message and cause straight to GarvelinException.
 */
public class AuthorizationException extends GarvelinException {

    public AuthorizationException() {
        super();
    }

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }

}
