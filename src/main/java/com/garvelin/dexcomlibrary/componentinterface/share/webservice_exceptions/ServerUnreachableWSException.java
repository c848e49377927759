/*
 * Checked web-service error that can be created with or without a message string passed to
 * BaseWSException.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class ServerUnreachableWSException extends BaseWSException {

    public ServerUnreachableWSException() { }

    public ServerUnreachableWSException(String message) {
        super(message);
    }

}
