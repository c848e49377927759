/*
 * Unchecked exception that M0AndMf throws for an unlisted sensor code.
 */
package com.garvelin.dexcomlibrary.tx.profile;

public class InvalidSensorCodeException extends RuntimeException {
    public InvalidSensorCodeException(String message) {
        super(message);
    }
}
