/*
 * Lists device interaction events: screen on, screen off, user present.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum InteractionType
{
    ScreenOn,
    ScreenOff,
    UserPresent
}
