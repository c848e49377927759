/*
 * Runs a meter sync over the audio transport. The constructor parses saved device parameters from
 * preferences as JSON. It falls back to defaults and flags parameter detection when nothing parses
 * or full diagnostics is on. startSync links test devices at once. Otherwise it starts the audio
 * communication thread, then either runs ParameterDetection before the device-info check or goes
 * straight to that check. enterState turns each handshake state into a progress step. At link
 * establishment or on error, it closes the microcontroller sample recording and passes the reply
 * expected in the state reached. Static helpers give the anonymous detection listener access to
 * private members.
 */
package com.garvelin.devicesync.metersync.audio;

import android.content.Context;

import com.garvelin.devicesync.R;
import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.devicesync.metersync.GarvelinProtocolMeterSyncManager;
import com.garvelin.devicesync.metersync.MeterSyncListener;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicator;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.ParameterDetectionException;
import com.google.gson.Gson;

import app.preferences.AppPreferences;

public class AudioMeterSyncManager extends GarvelinProtocolMeterSyncManager {

    private final static Logging logger = Logging.getLoggerForThisClass();

    /**
     * Taken from meterSyncManager.getActivity() rather than the constructor's context argument,
     * and read through getManagerContext.
     */
    private final Context mContext;

    /**
     * Set only on detection success in full diagnostics, and cleared once microcontroller
     * communication ends at link establishment or on error; setAudioSampleRecorder does not touch
     * this field.
     */
    private AudioSampleRecorder audioSampleRecorder;

    // Expected responses from the microcontroller
    private static final byte[] EXPECTED_DEVICE_INFO = {(byte) 0xef, (byte) 0xbe, 0x2, 0x00, 0xa,
        0x00, (byte) 'G'};
    /**
     * Each array is the reply expected in one handshake state; finishMicrocontrollerRecording
     * picks one by state and hands it to the recorder.
     */
    private static final byte[] EXPECTED_METER_PORT = {(byte) 0xef, (byte) 0xbe, 0x5, 0x00, 0xc,
        0x00, (byte) 'B'};
    private static final byte[] EXPECTED_PORT_STATUS = {(byte) 0xef, (byte) 0xbe, 0x9, 0x00, 0x2,
        0x00, (byte) 'H'};
    private static final byte[] EXPECTED_BEGIN_AUTH = {(byte) 0xef, (byte) 0xbe, 0x10, 0x00, 0x26,
        0x00, (byte) 0x1d};
    private static final byte[] EXPECTED_AUTH_RESPONSE = {(byte) 0xef, (byte) 0xbe, 0x12, 0x00,
        0x02, 0x00, (byte) '?'};


    /**
     * True when no saved parameters exist or full diagnostics is on; cleared on detection success
     * and set again on detection failure.
     */
    private boolean doParameterDetection = false;

    public AudioMeterSyncManager(Context context, MeterSyncManager meterSyncManager) {
        super(context, meterSyncManager);

        mContext = meterSyncManager.getActivity();

        // A null result means no usable saved configuration, so the defaults below are used
        // instead.
        DeviceParameters lastGoodDeviceParams = new Gson().fromJson(AppPreferences.getAudioPortConfig(mContext),
                DeviceParameters.class);
        Logging.DiagnosticsMode diagnosticsMode = AppPreferences.getDiagnosticsModePreference(mContext);
        // Full diagnostics forces detection even when saved parameters exist.
        if (lastGoodDeviceParams == null || diagnosticsMode.equals(Logging.DiagnosticsMode.FULL)) {
            lastGoodDeviceParams = new DeviceParameters();
            doParameterDetection = true;
        }

        // This manager is the communication's listener, so received bytes come back here; the
        // communicator wraps the same communication object.
        deviceCommunication = new AudioDeviceCommunication(lastGoodDeviceParams, this);
        microcontrollerCommunicator = new MicrocontrollerCommunicator(deviceCommunication, this,
                syncProtocol);
    }

    /**
     * Finishes the microcontroller recording, passing it the response expected in the given
     * state.
     *
     * @param state The state whose expected response is passed to the recorder.
     */
    private void finishMicrocontrollerRecording(State state) {
        // Stays null for any state outside the five handshake states, so the recorder then gets no
        // expected reply.
        byte[] expected = null;
        switch(state) {
            case CHECK_DEVICE_INFO:
                expected = EXPECTED_DEVICE_INFO;
                break;
            case CONFIGURE_METER_PORT:
                expected = EXPECTED_METER_PORT;
                break;
            case CHECK_PORT_STATUS:
                expected = EXPECTED_PORT_STATUS;
                break;
            case BEGIN_AUTHENTICATION:
                expected = EXPECTED_BEGIN_AUTH;
                break;
            case AUTHENTICATION_RESPONSE:
                expected = EXPECTED_AUTH_RESPONSE;
                break;
        }
        // Both callers check that audioSampleRecorder is non-null before calling, which this line
        // requires.
        audioSampleRecorder.finishRecording(expected, "microcontroller",
                AudioSampleRecording.State.MICROCONTROLLER);
        // Only a warning; an empty recorder does not stop the sync.
        if (audioSampleRecorder.recordingCount() == 0) {
            logger.w("Microcontroller AudioSampleRecorder contains no recordings.");
        }
    }

    @Override
    protected void checkDeviceInfo(boolean isReconnectAttempt) {
        // Detection success calls this with true and gets the shorter timeout; startSync's direct
        // path passes false and gets 2500.
        int timeout = isReconnectAttempt ? 1500 : 2500;
        if (logger.isLoggable(4)) {
            logger.i(getDeviceCommunication().deviceParameters.toString());
        }

        // The state is entered before the request, so progress and onError see CHECK_DEVICE_INFO
        // from the moment the request goes out.
        enterState(State.CHECK_DEVICE_INFO);
        microcontrollerCommunicator.requestDeviceInformation(timeout);
    }

    @Override
    public void enterState(State state) {
        // The superclass updates the state first; the progress reporting below depends only on the
        // argument.
        super.enterState(state);

        // Once the link is established, we stop the AudioSampleRecorder for the microcontroller
        if (state == State.LINK_ESTABLISHED) {
            // Link establishment follows the authentication response, so that state's expected
            // reply is used; nulling the field stops onError or a repeated LINK_ESTABLISHED from
            // finishing the recording twice.
            if (audioSampleRecorder != null) {
                finishMicrocontrollerRecording(State.AUTHENTICATION_RESPONSE);
                audioSampleRecorder = null; // No longer in microcontroller comm
            }
        }

        // A value of 0 marks a state outside the handshake, for example PARAMETER_DETECTION, and
        // no progress update is sent for it.
        int progress = 0;
        if (state == State.LINK_ESTABLISHED) {
            // Already done with setup, so immediately update to the end.
            meterSyncManager.onProgressChanged(R.string.reading, ParameterDetection
                    .TOTAL_PROGRESS_STEPS, ParameterDetection.TOTAL_PROGRESS_STEPS,
                    MeterSyncListener.MeterSyncProgressState.INITIALIZING);
            // After the initialization bar is shown as full, progress switches to the sync phase
            // with an indefinite total of -1.
            meterSyncManager.onProgressChanged(R.string.reading, 0,
                    -1 /* indefinite */, MeterSyncListener.MeterSyncProgressState.STARTING_SYNC);
        } else {
            // The five handshake states fill the last five steps; if TOTAL_PROGRESS_STEPS were 20,
            // CHECK_DEVICE_INFO would report 15 of 20 and AUTHENTICATION_RESPONSE 19 of 20.
            if (state == State.CHECK_DEVICE_INFO) {
                progress = ParameterDetection.TOTAL_PROGRESS_STEPS - 5;
            } else if (state == State.CONFIGURE_METER_PORT) {
                progress = ParameterDetection.TOTAL_PROGRESS_STEPS - 4;
            } else if (state == State.CHECK_PORT_STATUS) {
                progress = ParameterDetection.TOTAL_PROGRESS_STEPS - 3;
            } else if (state == State.BEGIN_AUTHENTICATION) {
                progress = ParameterDetection.TOTAL_PROGRESS_STEPS - 2;
            } else if (state == State.AUTHENTICATION_RESPONSE) {
                progress = ParameterDetection.TOTAL_PROGRESS_STEPS - 1;
            }
            if (progress != 0) { // verify we meet state criteria
                meterSyncManager.onProgressChanged(R.string.reading, progress,
                        ParameterDetection.TOTAL_PROGRESS_STEPS,
                        MeterSyncListener.MeterSyncProgressState.INITIALIZING);
            }
        }
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.AUDIO;
    }

    @Override
    public void onError(MeterSyncException e) {
        // Finish the microcontroller recording if failure is before meter communication
        if (state != State.LINK_ESTABLISHED) {
            // The state at failure picks the expected reply; an error during CHECK_PORT_STATUS,
            // for example, passes EXPECTED_PORT_STATUS to the recorder.
            if (audioSampleRecorder != null) {
                finishMicrocontrollerRecording(state);
                audioSampleRecorder = null; // No longer in microcontroller comm
            }
        }
        super.onError(e);
    }

    // Sets the recorder used for recording audio samples
    public void setAudioSampleRecorder(AudioSampleRecorder recorder) {
        // The recorder goes to the communication object, not this class's field; because
        // getDeviceCommunication casts, the instanceof test fails only when the communication is
        // null.
        AudioDeviceCommunication deviceCommunications = getDeviceCommunication();
        if (deviceCommunications instanceof  AudioDeviceCommunication) {
            AudioDeviceCommunication audioDeviceComm = deviceCommunications;
            audioDeviceComm.setAudioSampleRecorder(recorder);
        }
    }

    @Override
    public void startSync(SyncDevice device) {
        super.startSync(device);

        // The check runs after super.startSync and returns early when the state has already moved
        // past NOT_STARTED.
        if (!inState(State.NOT_STARTED)) {
            logger.w(Logging.Tags.NONE, "startSync() called when a sync in progress");
            return;
        }

        try {
            // Test devices skip the audio threads entirely and are treated as linked at once.
            if (syncDevice.syncDeviceType.isTestDevice()) {
                enterState(State.LINK_ESTABLISHED);
                syncDevice.onSyncStart();
            } else {
                // Starts the play and record threads; a MeterSyncException raised here goes to the
                // catch at the end.
                this.deviceCommunication.initializeCommunication(getContext(), this);

                if (doParameterDetection) {
                    ParameterDetectionListener detectionListener = new ParameterDetectionListener
                            () {

                        @Override
                        public void detectionSuccess(int currentBaudRate, int currentLogicHigh) {
                            // Cleared so the next sync uses the parameters saved below instead of
                            // detecting again.
                            doParameterDetection = false;

                            // Pull the new device parameters from the newly tuned device params.
                            AudioDeviceCommunication deviceComm = getDeviceCommunication();
                            // Detection tunes the parameters held by the communication object, so
                            // they are read back from there before saving.
                            DeviceParameters deviceParameters = deviceComm.deviceParameters;
                            meterSyncManager.getMeterSyncListener().saveDeviceParameters
                                    (deviceParameters);

                            // This recorder reaches the communication only through
                            // setAudioSampleRecorder.
                            AudioSampleRecorder audioSampleRecorder = ((AudioDeviceCommunication)
                                    deviceCommunication).getAudioSampleRecorder();

                            // If we're in full diagnostics start a rolling buffer at the
                            // beginning of Microcontroller communication.
                            if (audioSampleRecorder != null
                                    && AppPreferences.getDiagnosticsModePreference(getManagerContext(AudioMeterSyncManager.this))
                                    == Logging.DiagnosticsMode.FULL
                                    && !audioSampleRecorder.isRecording()) {
                                logger.d("Starting microcontroller recording.");

                                assignAudioSampleRecorder(AudioMeterSyncManager.this,
                                        audioSampleRecorder);
                                // Sizes the recording for 2500 time units plus the byte allowance;
                                // see startRollingBuffer for the arithmetic.
                                startRollingBufferFor(AudioMeterSyncManager.this, 2500);
                            }

                            // Passing true gives the shorter reconnect timeout in checkDeviceInfo.
                            checkDeviceInfo(true);
                        }

                        @Override
                        public void onDetectionFailure(boolean parametersMaxed) {
                            // Set again so the next sync retries detection.
                            doParameterDetection = true;
                            handleMeterSyncException(new ParameterDetectionException());
                        }

                        @Override
                        public void onDetectionStart() {
                            // enterState gives PARAMETER_DETECTION no progress step; detection
                            // reports its own progress through progressUpdate.
                            enterState(State.PARAMETER_DETECTION);
                        }

                        @Override
                        public void progressUpdate(int currentProgress, int totalProgress) {
                            meterSyncManager.onProgressChanged(R.string.reading, currentProgress,
                                    totalProgress, MeterSyncListener.MeterSyncProgressState.INITIALIZING);
                        }
                    };

                    Thread parameterDetection = new ParameterDetection(getDeviceCommunication(),
                            detectionListener);
                    // The run loop pops recorded audio, parses it and forwards received bytes, and
                    // detection depends on that traffic.
                    deviceCommunication.start();    // Start the communication thread before ParamDetect

                    parameterDetection.start();
                } else {
                    // If there's a recorder going, tell it the input logic level.
                    AudioDeviceCommunication deviceComm = getDeviceCommunication();
                    // On the saved-parameters path, the recorder is told the input logic level
                    // before the communication thread starts.
                    AudioSampleRecorder recorder = deviceComm.getAudioSampleRecorder();
                    if (recorder != null) {
                        recorder.setInputLogicLevel(deviceComm.deviceParameters.getInputLogicHigh());
                    }

                    deviceCommunication.start();
                    // A first attempt, so the longer 2500 timeout applies.
                    checkDeviceInfo(false);
                }
            }
        } catch (MeterSyncException e) {
            // Failures from thread startup go through the shared exception handler rather than
            // propagating to the caller.
            handleMeterSyncException(e);
        }
    }

    @Override
    public AudioDeviceCommunication getDeviceCommunication() {
        // Safe to cast because the constructor always assigns an AudioDeviceCommunication.
        return (AudioDeviceCommunication) deviceCommunication;
    }

    /**
     * These static accessors let the anonymous listener in startSync read and write this manager's
     * private state.
     */
    static Context getManagerContext(AudioMeterSyncManager managerClass) {
        return managerClass.mContext;
    }

    static void assignAudioSampleRecorder(AudioMeterSyncManager managerClass, AudioSampleRecorder audioSampleRecorder) {
        managerClass.audioSampleRecorder = audioSampleRecorder;
    }

    static void setDoParameterDetection(AudioMeterSyncManager managerClass, boolean doParamDetection) {
        managerClass.doParameterDetection = doParamDetection;
    }

    static void startRollingBufferFor(AudioMeterSyncManager managerClass, int timeInMs) {
        managerClass.startRollingBuffer(timeInMs);
    }

    static Logging getLogger() {
        return logger;
    }

    private void startRollingBuffer(int timeInMs) {
        // Does nothing when no recorder was assigned.
        if (audioSampleRecorder != null) {
            long baudRate = getDeviceCommunication().deviceParameters.getBaudRate();
            int samplesPerByte;
            // Any baud rate other than 19200 falls back to the 9600 sample count.
            if (baudRate == 19200) {
                samplesPerByte = AudioConstants.SAMPLES_PER_BYTE_19200;
            } else {
                samplesPerByte = AudioConstants.SAMPLES_PER_BYTE_9600;
            }
            // First part covers the samples of 768 bytes,
            // second part converts millisecond time duration to number of samples
            int bufferSize = samplesPerByte * 1536 / 2 +
                    (int) (timeInMs * AudioConstants.SAMPLE_FREQUENCY / 1000);
            // At 19200 with 2500 ms: 23 * 768 = 17664 plus 2500 * 44100 / 1000 = 110250, giving
            // 127914 samples; at 9600 it is 35328 + 110250 = 145578.
            audioSampleRecorder.startNewRecording(bufferSize);
        }
    }
}
