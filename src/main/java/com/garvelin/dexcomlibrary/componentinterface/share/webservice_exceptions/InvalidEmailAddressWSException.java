/*
 * Checked web-service error subclass with no fields and only the implicit constructor.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class InvalidEmailAddressWSException extends BaseWSException {}
