/*
 * Checked error declared only by pauseFollower2 in ShareService; it holds no message.
 */
package com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions;

public class SubscriptionNotPausableStateWSException extends BaseWSException {}
