/*
 * Checked error declared by registerTransmitterID; it carries no message or fields.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class SerialNumberAssignedToSomeoneElseWSException extends BaseWSException {}
