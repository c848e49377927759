/*
 * Plays byte payloads as 16-bit mono PCM at 44100 Hz through a streaming AudioTrack on its own
 * thread. The constructor takes audio focus (throwing AudioFocusException if refused), saves the
 * music stream volume, applies the requested volume and sizes the track buffer. sendSignal
 * prepends PREPEND_BYTES, converts the bytes to samples with the current baud rate and logic
 * level, pads short results and queues them; run writes the queued buffers to the track in order.
 * stopPlaying only clears a flag, and run tears down once the queue is empty, then releases the
 * track, restores the volume and abandons focus.
 */
package com.garvelin.devicesync.metersync.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.devicesync.util.TimeLog;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.AudioFocusException;

import java.util.LinkedList;
import java.util.List;

class AudioPlayThread extends Thread {

	private static final int VOLUME_UNINITIALIZED = -1;

	private class PlaybackBuffer {
		public final short[] buffer;
		
		public PlaybackBuffer(short[] buffer) {
			this.buffer = buffer;
		}
	}
	
    private final AudioTrack audioTrack;
    private final AudioManager audioManager;
    /**
     * Put in front of every payload in sendSignal; its length also enters the buffer-size
     * calculation in the constructor.
     */
    private final byte[] PREPEND_BYTES = new byte[] {(byte)0x55,0,(byte)0x55,0};
    private long baudRate;
    /**
     * FIFO shared between callers of sendSignal and the run loop; every access happens inside
     * synchronized(this).
     */
    private List<PlaybackBuffer> outputBufferList;
    /**
     * Smallest sample count a queued buffer may have; sendSignal pads shorter signals up to it.
     */
    private final int minBufferSizeShorts;
    private boolean isOutputLogicHigh;
    /**
     * Written back by restoreVolume at the end of run; the -1 sentinel means no volume was read.
     */
    private int savedVolume = VOLUME_UNINITIALIZED;

	private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    @Override
	    public void onAudioFocusChange(int focusChange) {
	        //Focus changes are ignored
	    }
	};
	
    /**
     * volatile because stopPlaying writes it from another thread while run reads it.
     */
    private volatile boolean isPlaying = true;
	private final Logging logger = Logging.getLogger(getClass().getSimpleName());

	
	public AudioPlayThread(final Context context, 
						   final long baudRate, 
						   final boolean isOutputLogicHigh, 
						   final int volume) throws AudioFocusException {
        // Get audio focus. First, get a reference to the audio manager
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // ...Request audio focus to stop all background sounds
        int requestAudioFocusResult = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (requestAudioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw new AudioFocusException();
        }

        // Read before setOutputParameters changes the volume so teardown can restore it.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        setOutputParameters(baudRate, isOutputLogicHigh, volume);
		
		outputBufferList = new LinkedList<>();
        // At 19200 baud bufferSize = (4 + 128) * 23 * 2 = 6072 bytes; any other baud uses 46,
        // giving 12144.
        int samplesPerByte = baudRate == 19200L ? 23 : 46;
        // Two bytes per 16-bit sample
        int bufferSize = (PREPEND_BYTES.length + 128) * samplesPerByte * 2;
		int minBuffer = AudioTrack.getMinBufferSize(44100,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
		// The platform minimum replaces the computed size only when it is at least as large.
		if (minBuffer >= bufferSize) {
			bufferSize = minBuffer;
		}
		// Bytes converted to 16-bit samples.
		minBufferSizeShorts = bufferSize/2;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
                44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);
	}
	
    private void restoreVolume() {
        if (savedVolume != VOLUME_UNINITIALIZED) {
            logger.i(Logging.Tags.NONE, "Restoring volume to " + savedVolume);
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
    }

    private void sendSignalDirect(short[] outputSignal) {
        synchronized (this) {
            outputBufferList.add(new PlaybackBuffer(outputSignal));
        }
    }

    private void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        logger.d("Output volume set to " + volume);
    }

    @Override
    public void run() {
        // isPlaying starts true, so a stopPlaying call made before run starts still takes effect.
        audioTrack.play();
        logger.i(Logging.Tags.NONE, "AudioPlayThread started");

        while (true) {
            short[] signal = null;
			// The lock is held only to take the head buffer; the blocking write happens outside it
			// so sendSignal is not stalled.
			synchronized(this) {
				// The queue is checked before the flag, so everything queued before stopPlaying is
				// still played.
				if (!outputBufferList.isEmpty()) {
                    signal = outputBufferList.remove(0).buffer;
				} else if (!isPlaying) {
                    //Handle teardown internally to avoid breaking up audio playback
                    logger.i(Logging.Tags.NONE, "AudioPlayThread no longer playing");
					break;
				}
			}
            if (signal != null && signal.length > 0) {
                TimeLog.audioTrackWriteStart();
                int result = audioTrack.write(signal, 0, signal.length);
                TimeLog.audioTrackWriteEnd();
                // A short count or negative error code is only logged; the buffer is not retried.
                if (result != signal.length) {
                    logger.e(Logging.Tags.COMM_SEND, "Error sending audio data (" + result + ")");
                }
            }
            Thread.yield();
        }

        try {
            //Let buffer play out before deactivating audio track
            Thread.sleep(250);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and teardown still proceeds.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        // Teardown runs only on this thread after the loop, so the track is never released during
        // a write.
        audioTrack.stop();
        audioTrack.release();
        restoreVolume();
        audioManager.abandonAudioFocus(afChangeListener);
        logger.i(Logging.Tags.NONE, "AudioPlayThread stopped");
    }
	
	public void sendSignal(byte[] outputData) {
		byte[] signalBytes = new byte[PREPEND_BYTES.length + outputData.length];
		System.arraycopy(PREPEND_BYTES, 0, signalBytes, 0, PREPEND_BYTES.length);
		System.arraycopy(outputData, 0, signalBytes, PREPEND_BYTES.length, outputData.length);
		short[] signal = SignalUtility.audioSamplesForSignalBytes(signalBytes, baudRate, isOutputLogicHigh);
		
        if (signal.length < minBufferSizeShorts) {
            //Pad with constant value until there are minBufferSizeShorts worth of samples; otherwise we'll reach 
            //the end of the signal and introduce an edge!
            short[] newSignal = SignalUtility.getBufferOfLogicLevel(isOutputLogicHigh, minBufferSizeShorts);
            System.arraycopy(signal, 0, newSignal, 0, signal.length);
            signal = newSignal;
        }
        sendSignalDirect(signal);
	}
	
	/**
	 * The baud rate and logic level affect only signals built by later sendSignal calls; buffers
	 * already queued keep their samples, and the track size chosen in the constructor is not
	 * recomputed.
	 */
	public void setOutputParameters(final long baudRate,
									final boolean isOutputLogicHigh,
									final int volumeStep) {
		this.baudRate = baudRate;
        this.isOutputLogicHigh = isOutputLogicHigh;
        setVolume(volumeStep);
	}
	
    /**
     * Neither interrupts nor waits; run finishes the queued buffers before tearing down.
     */
    public void stopPlaying() {
        isPlaying = false;
    }

}
