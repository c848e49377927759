package com.garvelin.devicesync.metersync;

/**
 * DeviceParameters is a Java bean representing a set of hardware-specific
 * parameters required to support the variation in Android device audio and data
 * cable hardware. Sets of good device parameters for particular hardware are
 * hard-coded in DeviceParametersTable.getDeviceParameters().
 * <p/>
 * Currently this class manages the following parameters: o Baud rate (# bits
 * per second of audio = # samples per second). Default 9600.
 * <p/>
 * o Input logic high. This allows for agnostic support for cables with varying
 * logic-high input levels. The logic low is assumed to be the opposite level.
 * Default true.
 * <p/>
 * o Output logic high. This allows for agnostic support for cables with varying
 * logic-high output levels. The logic low is assumed to be the opposite level.
 * Default true.
 * <p/>
 * o Slope threshold. This is the threshold value for sample-to-sample slope to
 * exceed in order for a 1 to be detected. Measuring the slope, rather than the
 * absolute input value, provides some robustness to interpreting signals as
 * they rise to the higher voltage levels that should be referenced as 1's. A
 * lower value will make the algorithm more sensitive to false positives, but
 * also more likely to latch onto real data, and vice-versa.
 * <p/>
 * Default numerator: 9.
 * <p/>
 * Default downshift: 4. Note: The denominator is fixed at 2^downshift.
 * <p/>
 * o Volume. Varying Android devices require the volume to be set to different
 * levels for optimal data sync. If not set explicitly, this value will be set
 * to 14 in the constructor.
 * <p/>
 * o Audio source. Varying Android devices have different audio source
 * designations. For most hardware configurations, it appears that the
 * recommended source is the microphone, which is designated by 1. However, some
 * hardware configurations use alternate forms of recording, like "voice
 * recognition"
 * (http://developer.android.com/reference/android/media/MediaRecorder.AudioSource
 * .html#VOICE_RECOGNITION)
 * which is designated by 6. If not set explicitly, this value will be set to 6
 * in the constructor.
 *
 *
 */
public class DeviceParameters {

    /**
     * Every constructor resets the baud rate to this value, and only setBaudRate changes it.
     */
    private static final long DEFAULT_BAUD_RATE = 9600L;
    private static final int DEFAULT_VOLUME_INDEX = 14;

    /**
     * 1 and 6 are the most likely candidates for audio source for
     * the device configurations for Android-based phones/tablets. 1 =
     * microphone designation. 6 = voice recognition designation.
     */
    private static final int DEFAULT_AUDIO_SOURCE = 1;
    /**
     * The default and two-argument constructors use this source (6, voice recognition) rather than
     * the microphone.
     */
    private static final int DEFAULT_AUDIO_SOURCE_API_14 = 6;

    /**
     * The slope threshold is numerator / 2^downshift. The defaults give 9/16 = 0.5625.
     */
    private static final int DEFAULT_SLOPE_THRESHOLD_NUMERATOR = 9;
    private static final int DEFAULT_SLOPE_THRESHOLD_DOWNSHIFT = 4;

    private InputLevel inputLogicHigh;
    private OutputLevel outputLogicHigh;
    private int volumeIndex;
    private int audioSource;
    private long baudRate;
    private int slopeThresholdNumerator;
    private int slopeThresholdDownshift;

    /**
     * Default constructor -- two argument constructor called with
     * inputLogicHigh = HIGH
     * outputLogicHigh = HIGH
     */
    public DeviceParameters() {
        // Results in HIGH/HIGH, volume index 14 and audio source 6.
        this(InputLevel.HIGH, OutputLevel.HIGH);
    }

    /**
     * Parameterized constructor. Does not explicitly set volume or audio source.
     * Pushes those to defaults.
     *
     * @param inputLevel - The desired default input. Can be overridden by calling setInputLogicHigh(InputLevel inputLogicHigh).
     * @param outputLevel - The desired default output. Can be overridden by calling setOutputLogicHigh(OutputLevel outputLogicHigh).
     */
    public DeviceParameters(InputLevel inputLevel, OutputLevel outputLevel) {
        // Volume 14 and audio source 6 apply here; baud rate and slope threshold are set in
        // setDeviceParameters.
        setDeviceParameters(inputLevel, outputLevel, DEFAULT_VOLUME_INDEX, DEFAULT_AUDIO_SOURCE_API_14);
    }

    /**
     * Parameterized constructor.
     *
     * @param inputLogicHigh
     *          - The value that a logic 1 is interpreted as.
     * @param outputLogicHigh
     *          - The logic 1 level sent, relative to logic 0.
     * @param volumeIndex
     *          - The volume index to set the device to.
     * @param audioSource
     *          - The audio source index, typically 1 or 6.
     */
    public DeviceParameters(InputLevel inputLogicHigh, OutputLevel outputLogicHigh, int volumeIndex, int audioSource) {
        setDeviceParameters(inputLogicHigh, outputLogicHigh, volumeIndex, audioSource);
    }

    /**
     * Shared by all constructors. Baud rate and slope threshold are always reset to defaults
     * whatever the arguments, so per-device changes must go through the setters after
     * construction.
     */
    private void setDeviceParameters(InputLevel inputLogicHigh, OutputLevel outputLogicHigh, int volumeIndex, int audioSource) {
        this.inputLogicHigh = inputLogicHigh;
        this.outputLogicHigh = outputLogicHigh;
        this.volumeIndex = volumeIndex;
        this.audioSource = audioSource;
        baudRate = DEFAULT_BAUD_RATE;
        slopeThresholdNumerator = DEFAULT_SLOPE_THRESHOLD_NUMERATOR;
        slopeThresholdDownshift = DEFAULT_SLOPE_THRESHOLD_DOWNSHIFT;
    }

    /**
     * getAudioSource - Return the audio source designation code.
     * @return The audio source input code, identifying which of the built-in microphones to use.
     */
    public int getAudioSource() {
        return audioSource;
    }

    /**
     * getBaudRate - Return the baud rate for audio in to the cable, which is
     * equivalent to the number of samples per second from the microphone.
     * Defaults to 9600.
     *
     * @return
     */
    public long getBaudRate() {
        return baudRate;
    }

    public InputLevel getInputLogicHigh() {
        return inputLogicHigh;
    }

    public OutputLevel getOutputLogicHigh() {
        return outputLogicHigh;
    }

    public int getSlopeThresholdDownshift() {
        return slopeThresholdDownshift;
    }

    public int getSlopeThresholdNumerator() {
        return slopeThresholdNumerator;
    }

    public int getVolumeIndex() {
        return volumeIndex;
    }

    /**
     * setAudioSource - Set the audio source designation code.
     *
     * @param audioSource
     */
    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    /**
     * setBaudRate - Set the baud rate for audio in to the cable, which is
     * equivalent to the number of samples per second from the microphone.
     *
     * @param baudRate
     */
    public void setBaudRate(long baudRate) {
        // No range check; any long is stored as is.
        this.baudRate = baudRate;
    }

    /**
     * setInputLogicHigh - Set the input logic-high level.
     *
     * @param inputLogicHigh
     */
    public void setInputLogicHigh(InputLevel inputLogicHigh) {
        this.inputLogicHigh = inputLogicHigh;
    }

    /**
     * setOutputLogicHigh - Set the output logic-high level.
     *
     * @param outputLogicHigh
     */
    public void setOutputLogicHigh(OutputLevel outputLogicHigh) {
        this.outputLogicHigh = outputLogicHigh;
    }

    /**
     * setSlopeThresholdDownshift - Set the slope threshold denominator, expressed as 2^downshift.
     *
     * @param slopeThresholdDownshift
     */
    public void setSlopeThresholdDownshift(int slopeThresholdDownshift) {
        // The denominator is 2^downshift, e.g. 3 gives 8, so numerator 9 means 9/8. No range check
        // is made here.
        this.slopeThresholdDownshift = slopeThresholdDownshift;
    }

    /**
     * setSlopeThresholdNumerator - Set the slope threshold numerator.
     *
     * @param numerator
     */
    public void setSlopeThresholdNumerator(int numerator) {
        // Lowering it lowers the threshold, e.g. 7 with downshift 4 gives 7/16 instead of 9/16.
        slopeThresholdNumerator = numerator;
    }

    /**
     * setVolumeIndex - Set the volume index.
     *
     * @param volumeIndex
     */
    public void setVolumeIndex(int volumeIndex) {
        this.volumeIndex = volumeIndex;
    }

    @Override
    public String toString() {
        // One field per line, with no trailing newline after the last.
        StringBuilder sb = new StringBuilder();

        sb.append("Device Parameters:\n");
        sb.append("   Input logic high          = " + inputLogicHigh + "\n");
        sb.append("   Output logic high         = " + outputLogicHigh + "\n");
        sb.append("   Volume                    = " + volumeIndex + "\n");
        sb.append("   Audio source              = " + audioSource + "\n");
        sb.append("   Baud rate                 = " + baudRate + "\n");
        sb.append("   Slope threshold numerator = " + slopeThresholdNumerator + "\n");
        sb.append("   Slope threshold downshift = " + slopeThresholdDownshift);

        return sb.toString();
    }

    /**
     * Lets enums that wrap a value share the reverse lookup in Stubs.findByValue.
     */
    public interface TypedEnum<T> {

        T getValue();

        class Stubs {

            /**
             * Linear scan that returns the first item whose value matches, or null if none does.
             * It compares with == (reference equality), not equals().
             */
            public static <W, V extends TypedEnum<W>> V findByValue(W value, V[] values) {
                for (V enumItem : values) {
                    if (enumItem.getValue() == value) {
                        return enumItem;
                    }
                }

                return null;
            }

        }
    }

    /**
     * HIGH (true) reads a logic 1 at the high input level; LOW reads it at the opposite level.
     */
    public enum InputLevel implements TypedEnum<Boolean> {
        HIGH(true),
        LOW(false);

        /**
         * Returns null for null or unmatched input.
         */
        public static InputLevel getByValue(Boolean value) {
            return Stubs.findByValue(value, values());
        }

        public final boolean value;

        InputLevel(boolean value) {
            this.value = value;
        }

        @Override
        public Boolean getValue() {
            return this.value;
        }
    }

    /**
     * HIGH (true) sends a logic 1 at the high output level; LOW sends it at the opposite level.
     */
    public enum OutputLevel implements TypedEnum<Boolean> {
        HIGH(true),
        LOW(false);

        public static OutputLevel getByValue(Boolean value) {
            return Stubs.findByValue(value, values());
        }

        public final boolean value;

        OutputLevel(boolean value) {
            this.value = value;
        }

        @Override
        public Boolean getValue() {
            return this.value;
        }
    }
}
