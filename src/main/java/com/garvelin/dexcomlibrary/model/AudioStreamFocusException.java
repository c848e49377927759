package com.garvelin.dexcomlibrary.model;

/**
 * Custom exception indicating there was a problem with audio focus.
 */
public class AudioStreamFocusException extends Exception {
    /**
     * This is a checked exception, so every caller must catch or declare an audio focus failure.
     */
    public AudioStreamFocusException(final String message) {
        super(message);
    }
}
