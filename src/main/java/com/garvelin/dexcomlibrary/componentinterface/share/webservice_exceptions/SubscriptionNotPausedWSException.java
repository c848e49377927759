/*
 * Checked error declared by resumeFollower2 in ShareService; it carries no message.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class SubscriptionNotPausedWSException extends BaseWSException {}
