/*
 * Checked web-service error declared by removeFollower2; it carries no message.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class ContactAlreadyDeletedWSException extends BaseWSException {
}
