/*
 * Lists the three user responses that can be recorded against an alert.
 */
package com.garvelin.dexcomlibrary.componentinterface.alerts;

public enum AlertAction {
    None,
    Dismissed,
    Acknowledged
}
