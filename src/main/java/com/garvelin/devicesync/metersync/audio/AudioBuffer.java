package com.garvelin.devicesync.metersync.audio;

/**
 * Pairs a block of recorded samples with the axis position of its first sample.
 */
public class AudioBuffer {
    public final int startX;
    public final short[] buffer;

    /**
     * Constructor
     *
     * @param startx      x position on the axis of the first sample of buffer.
     * @param audioSample the sample data from the microphone.
     */
    public AudioBuffer(int startX, short[] audioSample) {
        this.startX = startX;
        this.buffer = audioSample;
    }
}
