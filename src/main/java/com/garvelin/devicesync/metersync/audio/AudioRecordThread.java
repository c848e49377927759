/*
 * Captures mono 16-bit audio at 44100 Hz on its own thread and hands copies of fixed-size sample
 * blocks to a consumer through a bounded queue. The constructor sizes each read to the platform
 * minimum, caps the queue at about 1500 ms of audio, and marks ERROR_UNITIALIZED if the recorder
 * failed to initialize. In WAITING, run discards input until SAMPLES_UNTIL_STABLE samples have
 * passed, then switches to RECORDING and calls onRecordingReady. From then on each block is cloned
 * and queued unless the queue is full. The consumer polls hasBufferToProcess and popAudioBuffer,
 * and stopRecording sets FINISHED, which ends the loop and releases the recorder.
 */
package com.garvelin.devicesync.metersync.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.garvelin.util.Logging;

import java.util.ArrayList;

/**
 * AudioRecordThread.java - Runs the 44.1Khz client sided audio-in line.
 */

public class AudioRecordThread extends Thread {

    @SuppressWarnings("WeakerAccess")
    /**
     * Recording states
     */
    public enum RecordState {
        WAITING, RECORDING, FINISHED, ERROR_UNITIALIZED
    }
	
	private final ArrayList<AudioBuffer> bufferArray = new ArrayList<>();
	private final AudioRecord audioRecord;
	private final AudioRecordThreadListener recordListener;
	/**
	 * volatile so the run loop sees FINISHED set by stopRecording on another thread.
	 */
	private volatile RecordState recordState; //Recording state, used to indicate current state
	private final int minRecordBufferSize;
	private final int MAX_NUMBER_OF_BUFFERS;
	private static final int SAMPLES_UNTIL_STABLE = 22050; //Half a second at 44.1 kHz
	private final Logging logger = Logging.getLogger(getClass().getSimpleName());
    private static final int RECORDING_BUFFER_MILLISECONDS = 1500;


	/**
	 * Constructor for AudioRecordThread
	 */
	public AudioRecordThread(AudioRecordThreadListener listener, int audioSource) {
		recordListener = listener;
		int minBufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			// Two bytes per 16-bit sample
			minRecordBufferSize = minBufferSize / 2;
			audioRecord = new AudioRecord(audioSource, 
								44100, 
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, 
								minBufferSize);
			// With 1792-sample reads this is 66150 / 1792 = 36 buffers after truncation; it caps
			// both the read ring and the queue.
			MAX_NUMBER_OF_BUFFERS = 44100 * RECORDING_BUFFER_MILLISECONDS / 1000 / minRecordBufferSize;
			if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				recordState = RecordState.ERROR_UNITIALIZED;
			} else {
	            recordState = RecordState.WAITING;
			}
	}

    public synchronized boolean hasBufferToProcess(){
        return !bufferArray.isEmpty();
    }

    /**
     * Returns the oldest block first, or null when empty, so a caller can poll without calling
     * hasBufferToProcess.
     */
    public synchronized AudioBuffer popAudioBuffer(){
        if(bufferArray.isEmpty())
            return null;
        else
            return bufferArray.remove(0);
    }

	/**
	 * Runs the record thread
	 */
    @Override
    public void run() {
        //raise thread priority for audio recording
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        //allocate the ring of record buffers
        short audioData[][] = new short[MAX_NUMBER_OF_BUFFERS][minRecordBufferSize];

        // An uninitialized recorder is released without any read, and the state stays
        // ERROR_UNITIALIZED.
        if (getRecordState() == RecordState.ERROR_UNITIALIZED) {
            audioRecord.release();
            return;
        }

        //record audio
        int myCounterStability = 0;
        int index = 0;
        int counterOverflow = 0;

        audioRecord.startRecording();
        logger.i(Logging.Tags.NONE, "AudioRecordThread started");
        while (recordState != RecordState.FINISHED) {
            // Each ring slot is reused MAX_NUMBER_OF_BUFFERS reads later, which is why queued data
            // is cloned.
            audioRecord.read(audioData[index], 0, audioData[index].length);
            switch(recordState) {
                case WAITING:
                    // The counter is checked before it is advanced: with 1792-sample reads the
                    // check first passes on the 14th read, at 13 * 1792 = 23296.
                    if (myCounterStability >= SAMPLES_UNTIL_STABLE) {
                        boolean ready;
                        // Rechecked under the lock so a FINISHED set by stopRecording in between
                        // is not overwritten and the listener is not called.
                        synchronized(this) {
                            ready = recordState == RecordState.WAITING;
                            if (ready) {
                                recordState = RecordState.RECORDING;
                            }
                        }
                        if (ready) {
                            recordListener.onRecordingReady();
                            // Offsets stored with queued blocks count from here; the first queued
                            // block carries minRecordBufferSize, since the counter is advanced
                            // once after this reset.
                            myCounterStability = 0;
                        }
                    }
                    break;
                case RECORDING:
                    synchronized(this) {
                        // When full, the new block is dropped and the oldest kept; only the first
                        // drop of a run is logged.
                        if (bufferArray.size() >= MAX_NUMBER_OF_BUFFERS) {
                            counterOverflow++;
                            if (counterOverflow == 1) {
                                logger.e(Logging.Tags.COMM_RECEIVE, "Record audio buffer overflow");
                            }
                        } else {
                            counterOverflow = 0;
                            bufferArray.add(new AudioBuffer(myCounterStability, audioData[index].clone()));
                        }
                    }
                default:
                    break;
            }

            // Increment
            myCounterStability += minRecordBufferSize;
            index++;
            index %= MAX_NUMBER_OF_BUFFERS;
        }

        audioRecord.stop();
        audioRecord.release();
        logger.i(Logging.Tags.NONE, "AudioRecordThread stopped");
        return;
    }

	/**
	 * synchronized to pair with the locked state check in run.
	 */
	public synchronized void stopRecording() {
		recordState = RecordState.FINISHED;
	}

	public int getMaxSamplesInAudioBuffer() {
		return minRecordBufferSize;
	}

	public RecordState getRecordState() {
		return recordState;
	}

}
