/*
 * Root of the web-service errors; because it extends Throwable directly, every subclass is a
 * checked exception.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class BaseWSException extends Throwable {

    protected BaseWSException() {}

    protected BaseWSException(String message) {
        super(message);
    }

}
