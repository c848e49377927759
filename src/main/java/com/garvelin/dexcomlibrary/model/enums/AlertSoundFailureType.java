/*
 * Names ways playing an alert sound can fail; one kind exists.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum AlertSoundFailureType
{
    AudioFocusNotGranted

}
