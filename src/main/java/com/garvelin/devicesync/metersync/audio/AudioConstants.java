/*
 * Collects audio and serial framing constants and derives how many audio samples one 10-bit serial
 * byte spans at each of the two baud rates.
 */
package com.garvelin.devicesync.metersync.audio;

public class AudioConstants {
    public static final double SAMPLE_FREQUENCY = 44100;
    public static final int ENCODING = 2;
    public static final int CHANNEL_CONFIGURATION_IN = 16;
    public static final int CHANNEL_CONFIGURATION_OUT = 4;
    public static final int BITS_IN_A_SERIAL_FRAME = 10;
    public static final long BAUD_RATE_19200 = 19200;
    public static final long BAUD_RATE_9600 = 9600;
    /**
     * The result is rounded up: 44100 / 19200 * 10 = 22.97 gives 23 samples, and at 9600 the value
     * 45.94 gives 46.
     */
    public static final int SAMPLES_PER_BYTE_19200 = (int) Math
            .ceil(SAMPLE_FREQUENCY / BAUD_RATE_19200 * BITS_IN_A_SERIAL_FRAME);
    public static final int SAMPLES_PER_BYTE_9600 = (int) Math
            .ceil(SAMPLE_FREQUENCY / BAUD_RATE_9600 * BITS_IN_A_SERIAL_FRAME);
}
