/*
 * Tells whether audio plays on the built-in speaker or headphones.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum SpeakerType
{
    BuiltIn,
    Headphones
}
