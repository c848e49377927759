package com.garvelin.devicesync.metersync.audio;

/**
 * Listener for AudioRecordThread
 */
interface AudioRecordThreadListener {
    /**
     * Called when the input has stabilized and recorded buffers start being collected.
     */
    void onRecordingReady();
}
