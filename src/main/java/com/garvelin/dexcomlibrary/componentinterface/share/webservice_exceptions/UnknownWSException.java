/*
 * Checked web-service error declared by every throwing ShareService method; the message is
 * optional.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class UnknownWSException extends BaseWSException {

    public UnknownWSException() { }

    public UnknownWSException(String message) {
        super(message);
    }

}
