package com.garvelin.devicesync.metersync.audio;

import android.content.Context;

import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.metersync.ThreadedDeviceCommunication;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.devicesync.util.TimeLog;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.AudioFocusException;
import com.garvelin.util.exception.AudioRecordUninitializedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Runs the receive loop on its own thread. It pops recorded buffers, feeds them to the parsing
 * algorithm and forwards parsed bytes to the listener. Commands sent before recording is ready are
 * queued and flushed when onRecordingReady fires.
 */
public class AudioDeviceCommunication extends ThreadedDeviceCommunication implements
        AudioRecordThreadListener {

    private static final Logging logger = Logging.getLoggerForThisClass();

    private static final boolean USE_NEW_PARSING_ALGORITHM = true;

    /**
     * 5 * 44100 = 220500 samples.
     */
    public static final int SAMPLES_FOR_DETECTION = 5 * (int) AudioConstants.SAMPLE_FREQUENCY;    // 5 seconds

    /**
     * Holds commands only until recording starts. It is nulled after the first flush, so nothing
     * may add to it once isRecording is true.
     */
    private ArrayList<byte[]> outputCommandBuffer = new ArrayList<>();
    private boolean isRecording = false;
    private volatile boolean stopCommunication = false;
    private AudioSampleRecorder audioSampleRecorder;

    private final Random randomGenerator = new Random();

    DeviceParameters deviceParameters;
    private final AudioParsingAlgorithm audioParsingAlgorithm;
    private AudioPlayThread audioPlayThread;
    private AudioRecordThread audioRecordThread;

    private static final int DATA_FORWARDING_THRESHOLD = 1; // very chatty protocol means we can
    // pass up
    // bytes as soon as we have them.

    // Simulated send error rate, in 1000ths.
    private int sendErrorRate;

    // Simulated communication failure rates, in 1000ths.
    public static final int RECEIVE_ERROR_RATE = 10;
    private static final int SEND_ERROR_RATE = 10;

    public AudioDeviceCommunication(DeviceParameters deviceParams,
                                    DeviceCommunicationListener communicationListener) {
        this(deviceParams, communicationListener, false);
    }

    private AudioDeviceCommunication(DeviceParameters deviceParams,
                                    DeviceCommunicationListener communicationListener,
                                    boolean forceSendErrors) {
        super(communicationListener);

        this.deviceParameters = deviceParams;

        // sendErrorRate stays 0 unless forceSendErrors is set, which turns simulated send failures
        // off.
        if (forceSendErrors) {
            logger.i(Logging.Tags.NONE, "Send errors are enabled.");
            sendErrorRate = SEND_ERROR_RATE;
        }
        // Created once. setDeviceParameters resets it with new parameters rather than replacing
        // it.
        audioParsingAlgorithm = new AudioParsingSlopeFollower(deviceParams, null);
    }

    /**
     * Forwards any parsed bytes on to the listener.
     *
     * @param audioParsingAlgorithm the algorithm to get parsed bytes from.
     */
    private void passParsedBytesToListener(AudioParsingAlgorithm audioParsingAlgorithm) {
        TimeLog.passParsedBytesStart();
        byte[] received = audioParsingAlgorithm.getReceivedBytes();
        // Empty results are not forwarded, and a null listener just drops the bytes.
        if (received.length > 0) {
            if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, 2)) {
                logger.v(Logging.Tags.COMM_RECEIVE, "Received [" + received.length + "]: " +
                        SignalUtility.byteArrayToString(received));
            }
            if (deviceCommunicationListener != null) {
                deviceCommunicationListener.onBytesReceived(received);
            }
        }
        TimeLog.passParsedBytesEnd();
    }

    public AudioSampleRecorder getAudioSampleRecorder() {
        return audioSampleRecorder;
    }

    public void setAudioSampleRecorder(AudioSampleRecorder audioSampleRecorder) {
        this.audioSampleRecorder = audioSampleRecorder;
    }

    @Override
    public int getMaxParsedByteCount() {
        // Requires the record thread to exist, so this is valid only after
        // initializeCommunication.
        int maxSamples = audioRecordThread.getMaxSamplesInAudioBuffer();
        // Any baud rate other than 19200 is sized at 9600, which has more samples per byte and so
        // fewer bytes. Integer division truncates. For example, 4600 samples at 9600 gives 4600 /
        // 46 + 1 = 101.
        int maxSamplesPerByte = AudioConstants.SAMPLES_PER_BYTE_9600;
        if (deviceParameters.getBaudRate() == AudioConstants.BAUD_RATE_19200) {
            maxSamplesPerByte = AudioConstants.SAMPLES_PER_BYTE_19200;
        }
        // +1 because there may be two partial bytes one at start & end of queue
        return (maxSamples / maxSamplesPerByte) + 1;
    }

    /**
     * Sends any queued out signals.
     */
    private void sendQueuedSignals() {
        // Null after the first flush, so later calls do nothing. Runs under the lock taken in
        // onRecordingReady.
        if (outputCommandBuffer != null) {
            int queuedSignalCount = outputCommandBuffer.size();
            logger.d(Logging.Tags.COMM_SEND, "Sending " + queuedSignalCount + " queued signal(s)" +
                    ".");
            for (int i = 0; i < queuedSignalCount; ++i) {
                sendSignalToPlayThread(outputCommandBuffer.get(i));
            }
            outputCommandBuffer.clear();
            // Set to null to avoid any potential issues if anything tries to access this list.
            // outputCommandBuffer is only used during startup, so it doesn't need to be persisted.
            outputCommandBuffer = null;
        }
    }

    /**
     * Sends one signal to the audioPlayThread to transmit over the audio hardware.
     *
     * @param byteSignal the command to send
     */
    private void sendSignalToPlayThread(byte[] byteSignal) {
        // Simulate a communication failure if we're configured to do so
        if (sendErrorRate > 0 &&
                randomGenerator.nextInt(1000) + 1 > 1000 - sendErrorRate) {
            // nextInt(1000) + 1 is in 1..1000, so sendErrorRate of those values land here. With
            // 10, draws 991..1000 fail, a 1% chance. The signal is dropped without notice.
            logger.e(Logging.Tags.COMM_SEND, "Simulated send failure");
            return;
        }

        if (logger.isLoggable(Logging.Tags.COMM_SEND, 2)) {
            logger.v(Logging.Tags.COMM_SEND, "Sending [" + byteSignal.length + "]: " +
                    SignalUtility.byteArrayToString(byteSignal));
        }
        // Before the threads start or after they stop, the signal is silently discarded.
        AudioPlayThread playThread = audioPlayThread;
        if (playThread != null) {
            playThread.sendSignal(byteSignal);
        }
    }

    /**
     * Create and start the play/record threads for this communication. This will not start if they
     * are already running
     *
     * @throws AudioRecordUninitializedException if audioRecordThread tries to record before
     *                                           initializing its AudioRecord.
     * @throws AudioFocusException               if the audioManager won't allow the AudioRecord to
     *                                           gain focus
     */
    private void startPlaybackAndRecordingThreads(Context context) throws
            AudioRecordUninitializedException, AudioFocusException {
        // Each thread is created only if absent, so repeated calls do not start duplicates.
        if (audioPlayThread == null) {
            long baudRate = deviceParameters.getBaudRate();
            boolean logicHigh = deviceParameters.getOutputLogicHigh().value;
            int volumeIndex = deviceParameters.getVolumeIndex();
            audioPlayThread = new AudioPlayThread(context, baudRate, logicHigh, volumeIndex);
            audioPlayThread.start();
        }

        if (audioRecordThread == null) {
            audioRecordThread = new AudioRecordThread(this, deviceParameters.getAudioSource());
            // The communication is flagged stopped before throwing, so later sendSignal and
            // setDeviceParameters calls are ignored.
            if (audioRecordThread.getRecordState() == AudioRecordThread.RecordState.ERROR_UNITIALIZED) {
                stopCommunication();
                throw new AudioRecordUninitializedException();
            } else {
                // This object is the record thread's listener, so onRecordingReady arrives from
                // that thread.
                audioRecordThread.start();
            }
        }
    }

    /**
     * Stop and dereference the play and record threads.
     */
    private void stopAudioThreads() {
        logger.d("Stopping audio threads");
        if (audioPlayThread != null) {
            audioPlayThread.stopPlaying();
            audioPlayThread = null;

            // Give the calling thread enough time to see/respond to the error to avoid
            // java.lang.IllegalStateException: Unable to retrieve AudioTrack pointer for position()
            try {
                Thread.sleep(100);  // in milliseconds
            } catch(InterruptedException exception) {
                logger.e("Sleep interrupted waiting for play thread to stop playing.", exception);

                // Calling interrupt() will ensure that the InterruptedException can be seen
                // elsewhere. This has the side effect of making some things complain.
                Thread.currentThread().interrupt();
            }

        }
        if (audioRecordThread != null) {
            audioRecordThread.stopRecording();
            // Nulling ends the run loop, whose condition needs a record thread, and lets a later
            // start create fresh threads.
            audioRecordThread = null;
        }
    }

    @Override
    public void initializeCommunication(Context context, SyncManager syncManager) throws AudioRecordUninitializedException,
            AudioFocusException {
        startPlaybackAndRecordingThreads(context);
    }

    @Override
    public void onRecordingReady() {
        // Same lock as sendSignal. A command either lands in the queue before this flush or goes
        // straight to the play thread afterwards, never in between.
        synchronized (this) {
            logger.d(Logging.Tags.NONE, "AudioRecordThread ready");
            isRecording = true;
            sendQueuedSignals();
        }
    }

    @Override
    public void run() {
        // Loops until the record thread reports FINISHED or is nulled by stopAudioThreads. The
        // stop flag is checked once per pass.
        while (audioRecordThread != null && audioRecordThread.getRecordState() != AudioRecordThread.RecordState
                .FINISHED) {
            if (stopCommunication) {
                stopAudioThreads();
                break;
            }
            // TODO This is polling the audioRecord thread, should probably be waiting on notify().
            AudioBuffer audioBuffer = audioRecordThread.popAudioBuffer();
            if (audioBuffer != null) {
                short[] buffer = audioBuffer.buffer;
                int startX = audioBuffer.startX;

                // A copy of the audio recording can be captured to piece together later if
                // the parsing algorithm raises an exception or there's an error in the parsing
                // algorithm.
                if (audioSampleRecorder != null) {
                    audioSampleRecorder.recordAudioSamples(buffer);
                }
                // startX travels with the samples so the parser can place them on its axis.
                audioParsingAlgorithm.processBuffer(buffer, startX);
                // With a threshold of 1, any parsed byte is forwarded on the same pass.
                if (audioParsingAlgorithm.getReceivedLength() >= DATA_FORWARDING_THRESHOLD) {
                    passParsedBytesToListener(audioParsingAlgorithm);
                }
            }
        }
        // Final flush so bytes parsed on the last pass, or left when stopping, still reach the
        // listener.
        passParsedBytesToListener(audioParsingAlgorithm);
    }

    @Override
    public void sendSignal(byte[] command) {
        // Checked outside the lock. After a stop, commands are neither queued nor played.
        if (stopCommunication) {
            logger.e("DeviceCommunication.sendSignal called after communication stopped.");
            return;
        }

        synchronized (this) {
            if (isRecording) {
                sendSignalToPlayThread(command);
            } else {
                // Copied so the caller may reuse its array while the command waits in the queue.
                byte[] copy = Arrays.copyOf(command, command.length);
                outputCommandBuffer.add(copy);
            }
        }
    }

    public void setDeviceParameters(DeviceParameters deviceParams) {
        if (stopCommunication) {
            logger.e("DeviceCommunication.setDeviceParameters called after communication stopped.");
            return;
        }

        // The play thread gets the new output settings immediately and the parser restarts with
        // the new parameters. Bytes partly parsed under the old settings are not kept.
        this.deviceParameters = deviceParams;
        if (audioPlayThread != null) {
            audioPlayThread.setOutputParameters(deviceParams.getBaudRate(), deviceParams
                    .getOutputLogicHigh().value, deviceParams.getVolumeIndex());
        }
        if (audioParsingAlgorithm != null) {
            audioParsingAlgorithm.resetAlgorithm(deviceParameters);
        }
    }

    /**
     * Stop communications on this; the run loop then stops the record & play threads.
     */
    @Override
    public void stopCommunication() {
        // Only sets the flag. The run loop stops the audio threads on its next pass.
        stopCommunication = true;

        // In the odd case the user decides to cancel while we're in parameter detection, the
        // ParameterDetection, if running, has to be cancelled as well.
        if (deviceCommunicationListener instanceof ParameterDetection) {
            ((ParameterDetection) deviceCommunicationListener).cancelDetection();
        }
    }

    @Override
    public DeviceCommunicationListener getDeviceCommunicationListener() {
        return deviceCommunicationListener;
    }

    public DeviceParameters getDeviceParameters() {
        return deviceParameters;
    }
}
