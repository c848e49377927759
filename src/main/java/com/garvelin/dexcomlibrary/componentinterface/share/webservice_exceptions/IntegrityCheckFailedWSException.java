/*
 * Checked error declared by login and registerTransmitterID; it holds no message.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class IntegrityCheckFailedWSException extends BaseWSException {}
