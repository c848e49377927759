package com.garvelin.devicesync.metersync.audio;

import android.app.Activity;

import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.devicesync.util.ShortRollingBuffer;
import com.garvelin.localpersistence.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.preferences.AppPreferences;

/**
 * Handles multiple simultaneous recordings.
 */

public class AudioSampleRecorder {

    private final ArrayList<AudioSampleRecording> audioSampleRecordings = new ArrayList<>(0);
    private ShortRollingBuffer rollingBuffer;
    private boolean isRecording = false;
    private String recordingCategory = "";
    private DeviceParameters.InputLevel inputLogicLevel;

    private void clearRecordings() {
        audioSampleRecordings.clear();
    }

    /**
     * Keeps the existing buffer if the capacity matches, otherwise replaces it.
     */
    private void resetData(int capacity) {
        if (rollingBuffer == null || rollingBuffer.capacity() != capacity) {
            rollingBuffer = new ShortRollingBuffer(capacity);
        } else {
            rollingBuffer.clear();
        }
    }

    /**
     * @param observedCrc {@link AudioSampleRecording#observedCrc}
     * @param description {@link #finishRecording(byte[], String, AudioSampleRecording.State)}
     */
    public AudioSampleRecording finishRecording(byte[] observedCrc, String description)
            throws IllegalStateException {
        // Recordings made through this overload get state OTHER.
        return finishRecording(observedCrc, description, AudioSampleRecording.State.OTHER);
    }

    /**
     * @return list of {@link AudioSampleRecording}s made
     */
    public ArrayList<AudioSampleRecording> getRecordings() {
        // Shallow copy, so later recordings don't change the returned list.
        return (ArrayList<AudioSampleRecording>) audioSampleRecordings.clone();
    }

    /**
     * Adds sample to current recording.
     */
    public void recordAudioSamples(short[] audioSampleArray) {
        // Samples are ignored unless a recording is in progress.
        if (isRecording) {
            rollingBuffer.add(audioSampleArray);
        }
    }

    /**
     * @return number of {@link AudioSampleRecording}s made
     */
    public int recordingCount() {
        return audioSampleRecordings.size();
    }

    /**
     * Saves recordings to internal storage, limiting how many parameter detection recordings
     * are kept.
     */
    public File[] saveRecordingsToStorage(Activity activity, String dataSource) throws IOException {
        // The writing flag is cleared on normal return and on IOException.
        AppPreferences.setWritingAudioSamplesToDisk(activity, true);

        int numberOfRecordings = audioSampleRecordings.size();
        // Indexed like the recordings; skipped recordings leave null entries, and no recordings
        // gives an empty array.
        File[] resultsFiles = new File[numberOfRecordings];
        if (numberOfRecordings == 0) {
            AppPreferences.setWritingAudioSamplesToDisk(activity, false);
            return resultsFiles;
        }

        File directory = FileUtility.getInternalFilesDirectory(activity, dataSource);
        if (directory != null) {
            // Files in the target directory are deleted before the new ones are written.
            FileUtility.deleteDirectoryContents(directory, 0);
        }
        int maxParameterDetectionEntries = 2;
        int parameterDetectionCount = 0;
        boolean micRecordingSeen = false;
        // Walks newest to oldest, so the newest parameter-detection recordings are the ones kept.
        for (int i = numberOfRecordings - 1; i >= 0; i--) {
            AudioSampleRecording asr = audioSampleRecordings.get(i);
            File file = FileUtility.getDeviceSpecificFile(activity, "txt",
                    asr.getDescription(), dataSource);

            if (asr.getState() == AudioSampleRecording.State.MICROCONTROLLER) {
                micRecordingSeen = true;
            }

            // Keeps at most the 2 newest parameter-detection recordings, and none older than a
            // microcontroller recording. For example, P, M, P from oldest to newest writes the
            // last P and M and skips the first P.
            if (asr.getState() == AudioSampleRecording.State.PARAMETER_DETECTION &&
                    (++parameterDetectionCount > maxParameterDetectionEntries || micRecordingSeen)) {
                continue;
            }

            // On IOException, files already written stay on disk and the list is not cleared.
            try {
                asr.writeResults(file);
                resultsFiles[i] = file;
            } catch (IOException e) {
                AppPreferences.setWritingAudioSamplesToDisk(activity, false);
                throw e;
            }
        }
        // Recordings are cleared only after every write succeeds.
        clearRecordings();
        AppPreferences.setWritingAudioSamplesToDisk(activity, false);
        return resultsFiles;
    }

    /**
     * Starts a new recording.
     *
     * @param bytesToRecord Capacity of the rolling sample buffer.
     */
    public void startNewRecording(int bytesToRecord) {
        // Only one recording at a time.
        if (isRecording) {
            throw new IllegalStateException("Recording already in progress.");
        }
        resetData(bytesToRecord);
        isRecording = true;
    }

    /**
     * Ends current recording and saves it; resets data samples and stops recording, also saves
     * currently set {@link DeviceParameters.InputLevel}.
     *
     * @param observedCrc {@link AudioSampleRecording#observedCrc}
     * @param description Category of recording to group it with; description appended, resulting in:
     *                    [recording category]_[description]
     * @param state       State that the recording was made in
     * @return Returns saved {@link AudioSampleRecording}
     */
    @SuppressWarnings("SameParameterValue")
    public AudioSampleRecording finishRecording(byte[] observedCrc,
                                                String description,
                                                AudioSampleRecording.State state)
            throws IllegalStateException {
        if (!isRecording) {
            throw new IllegalStateException("Recording not in progress.");
        }
        // Category "meter" with description "crc" gives "meter_crc", and an empty description
        // gives "meter". An empty category leaves the description unchanged.
        if (recordingCategory.length() > 0) {
            if (description.length() > 0) {
                description = recordingCategory + "_" +  description;
            } else {
                description = recordingCategory;
            }
        }
        isRecording = false;
        short[] buffer = rollingBuffer.get();
        AudioSampleRecording recording =
                new AudioSampleRecording(buffer, inputLogicLevel, observedCrc, description, state);
        audioSampleRecordings.add(recording);
        return recording;
    }

    /**
     * End a recording, discard related data.
     */
    public void cancelRecording() {
        // Nothing is added to the list; buffered samples are cleared or replaced on the next
        // start.
        isRecording = false;
    }

    /**
     * @return Category recordings grouped by
     */
    public String getRecordingCategory() {
        return recordingCategory;
    }

    /**
     * @return whether currently recording or not
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Sets {@link DeviceParameters.InputLevel}.
     */
    public void setInputLogicLevel(DeviceParameters.InputLevel inputLogicLevel) {
        this.inputLogicLevel = inputLogicLevel;
    }

    /**
     * Sets category recordings are grouped to.
     */
    public void setRecordingCategory(String recordingCategory) {
        this.recordingCategory = recordingCategory;
    }

}
