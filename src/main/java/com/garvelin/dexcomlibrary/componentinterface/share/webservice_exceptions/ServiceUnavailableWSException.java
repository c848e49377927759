/*
 * Checked error declared wherever ShareService declares ServerUnreachableWSException; it holds no
 * message.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class ServiceUnavailableWSException extends BaseWSException {}
