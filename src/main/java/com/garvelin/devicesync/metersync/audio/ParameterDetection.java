/*
 * Runs on its own thread to find the input level, output level and volume at which an audio-linked
 * meter answers correctly. run takes over the communication listener and first tries every volume
 * with four level combinations, sending a device-information request until the expected reply
 * appears. At the levels found, it then sends ten port-configuration exchanges per volume and
 * picks a volume. The result goes to the listener before the previous listener is restored. Each
 * attempt is a handshake: the worker sets waitingOnDetection and spins until onBytesReceived finds
 * the expected bytes or the timer task expires, and both of these clear the flag.
 */
package com.garvelin.devicesync.metersync.audio;

import android.util.SparseArray;

import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.util.ArrayUtility;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

public class ParameterDetection extends Thread implements DeviceCommunicationListener
{
	/**
	 * Timeout for one attempt: it clears the waiting flag while detectionSuccess stays false, so
	 * the spinning loop treats the attempt as failed.
	 */
	private class ReceiveTimerTask extends TimerTask
	{

		@Override
		public void run() {
			getLogger().d("ReceiveTimerTask timer fired.");
			setWaitingOnDetectionFor(ParameterDetection.this, false);
		}

	}

	/**
	 * Counts, for one volume, the full matches and the partial replies seen over the volume test
	 * iterations.
	 */
	private class VolumeTestResult {

		public final int volumeIndex;
		public int successPackets;
		public int partialPacket;

		public VolumeTestResult(int volumeIndex) {
			this.volumeIndex = volumeIndex;
			this.successPackets = 0;
			this.partialPacket = 0;
		}
	}

	/**
	 * One input/output level combination to try. hasNewInputLevel marks a run whose input level
	 * differs from the previous one, where findParameters starts a fresh recording. id holds the
	 * first or last marker, or null.
	 */
	private static class ParameterDetectionRun {

		public final com.garvelin.devicesync.metersync.DeviceParameters.InputLevel inputLevel;
		public final com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel outputLevel;
		public final boolean hasNewInputLevel;
		public final Object id;

		public ParameterDetectionRun(com.garvelin.devicesync.metersync.DeviceParameters.InputLevel il,
				com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel ol, boolean freshInputLevel) {
			this(il, ol, freshInputLevel, null);
		}

		public ParameterDetectionRun(com.garvelin.devicesync.metersync.DeviceParameters.InputLevel il,
				com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel ol, boolean freshInputLevel,
				Object id) {

			this.inputLevel = il;
			this.outputLevel = ol;
			this.hasNewInputLevel = freshInputLevel;
			this.id = id;
		}

		/**
		 * The markers are plain objects compared by identity, so only the instances handed out
		 * here match.
		 */
		private static class Runs {

			private static final Object FIRST = new Object();
			private static final Object LAST = new Object();

			static Object getFirstMarker() {
				return FIRST;
			}

			static Object getLastMarker() {
				return LAST;
			}

		}
	}

	private static final int MAX_PARAMETER_DETECTION_ATTEMPTS = 1;
	private static final int VOLUME_TEST_ITERATIONS = 10;

	private static final int INITIAL_RECEIVE_DELAY = 800;
	private static final int RECEIVE_DELAY = 400;

	/**
	 * Volumes are tried in this order, and the volume test breaks ties in favour of the earlier
	 * entry.
	 */
	private static final int[] VOLUMES = { 14, 13, 12, 15, 11, 10 };
	public static final int MICROCONTROLLER_PROGRESS_STEPS = 5;
	/**
	 * With six volumes, one attempt and four runs this is 5 + 24 + 60 = 89 steps.
	 */
	public static final int TOTAL_PROGRESS_STEPS = MICROCONTROLLER_PROGRESS_STEPS
			+ VOLUMES.length
			* MAX_PARAMETER_DETECTION_ATTEMPTS
			* 4
			+ VOLUMES.length * VOLUME_TEST_ITERATIONS;
	private final static Logging logger = Logging.getLoggerForThisClass();

	private static final byte[] EXPECTED_DEVICE_INFO = { (byte) 0xEF,
			(byte) 0xBE, 0x02, 0x00, 0x0A, 0x00, 0x47 };

	/**
	 * Order is LOW/LOW, LOW/HIGH, HIGH/LOW, HIGH/HIGH, so the input level changes only at the
	 * first and third runs, which are the ones flagged with a new input level.
	 */
	private static final List<ParameterDetectionRun> parameterDetectionRuns;
	static {
		parameterDetectionRuns = Collections.unmodifiableList(Arrays.asList(
				new ParameterDetectionRun(
						com.garvelin.devicesync.metersync.DeviceParameters.InputLevel.LOW, 
						com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel.LOW, true,
						ParameterDetectionRun.Runs.getFirstMarker()), 
						new ParameterDetectionRun(
								com.garvelin.devicesync.metersync.DeviceParameters.InputLevel.LOW, 
								com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel.HIGH, false), 
						new ParameterDetectionRun(
								com.garvelin.devicesync.metersync.DeviceParameters.InputLevel.HIGH, 
								com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel.LOW, true),
						new ParameterDetectionRun(
								com.garvelin.devicesync.metersync.DeviceParameters.InputLevel.HIGH, 
								com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel.HIGH, false,
								ParameterDetectionRun.Runs.getLastMarker())
				));
	}

	private final static byte[] EXPECTED_PORT_CONFIG = { (byte) 0xEF,
			(byte) 0xBE, 0x05, 0x00, 0x0C, 0x00, 0x42 };

	private static final byte[] SET_PORT_CONFIG_CMD = { (byte) 0xEF, (byte) 0xBE,
			0x04, 0x00, 0x0C, 0x00, 0x43, 0x17, (byte) 0x80, 0x25, 0x00, 0x00,
			0x20, 0x02, 0x0B, 0x00, 0x0D, 0x00, 0x0A, 0x00 };

	/**
	 * Written from the timer thread and the receive callback and read in the worker's spin loop,
	 * hence volatile.
	 */
	private volatile boolean waitingOnDetection;

	private ParameterDetectionListener parameterDetectionListener;
	private AudioDeviceCommunication deviceCommunication;
	/**
	 * Captured in run before this object installs itself, and put back by releaseDetection.
	 */
	private DeviceCommunicationListener oldListener;
	private boolean detectionSuccess = false;
	private boolean detectionCancelled = false;

	/**
	 * Set when any failed device-information attempt still produced a near match; passed to
	 * onDetectionFailure.
	 */
	private boolean partialDataReceived = false;

	/**
	 * Target of the current attempt; onBytesReceived skips all checks while it is null.
	 */
	private byte[] mExpectedData;
	private final AudioSampleRecorder audioSampleRecorder;
	private final ByteArrayBuffer bytesReceivedBuffer = new ByteArrayBuffer(10);

	private final Timer receiveTimer = new Timer();
	private ReceiveTimerTask receiveTimerTask = null;

	private int mCurrentStep;

	public ParameterDetection(
			AudioDeviceCommunication deviceCommunication,
			ParameterDetectionListener parameterDetectionListener)
	{
		this.waitingOnDetection = true;
		this.audioSampleRecorder = deviceCommunication.getAudioSampleRecorder();
		this.deviceCommunication = deviceCommunication;
		this.parameterDetectionListener = parameterDetectionListener;
	}

	static void setWaitingOnDetectionFor(ParameterDetection detection,
			boolean waiting) {
		detection.setWaitingOnDetection(waiting);
	}

	static Logging getLogger() {
		return logger;
	}

	/**
	 * Slides over every start position where the whole target could fit; with 10 bytes buffered
	 * and a 7-byte target, starts 0 to 3 are tried. The buffer must hold the target as one
	 * contiguous run. A mismatch after at least two matched bytes is logged before moving to the
	 * next start.
	 */
	private boolean checkExpectedData(ByteArrayBuffer bytes) {
		int length = bytes.length();
		for (int i = 0; i < length - mExpectedData.length + 1; i++) {
			int countMatches = 0;
			int j = i;
			while (j < bytes.length() && countMatches < mExpectedData.length) {
				if (bytes.byteAt(j) == mExpectedData[countMatches]) {
					countMatches++;
					j++;
				} else {
					if (countMatches >= 2
							&& logger.isLoggable(3))
						logger.d("Mismatched byte. Expected "
								+ Integer.toHexString(mExpectedData[countMatches] & 0xFF)
								+ ", was "
								+ Integer.toHexString(bytes.byteAt(j) & 0xFF)
								+ " (index=" + j + "): "
								+ SignalUtility.byteArrayToString(bytes
										.toByteArray()));
					break;
				}
			}

			if (countMatches == mExpectedData.length) {
				return true;
			}
		}

		return false;
	}

	private void detectionFailure() {
		releaseDetection();
		parameterDetectionListener.onDetectionFailure(partialDataReceived);
	}

	private void detectionSuccess(int successVolume, int successPackets) {
		releaseDetection();
		parameterDetectionListener.detectionSuccess(successVolume,
				successPackets);
	}

	/**
	 * Cancelling the Timer ends its thread and discards pending tasks, so this instance cannot
	 * schedule attempts afterwards.
	 */
	private void releaseDetection() {
		this.deviceCommunication.setDeviceCommunicationListener(oldListener);
		receiveTimer.cancel();
	}
	

	/**
	 * Tries each volume, each attempt and each of the four runs, for 24 attempts at most. It
	 * returns true at the first matching reply, leaving those settings in deviceParameters. A
	 * recording spans the two runs that share an input level and is finished before the next one
	 * starts, on success, or on cancellation.
	 */
	private boolean findParameters() {
		this.partialDataReceived = false;

		String recordName = "";
		boolean initialDelay = true;
		for (int v : VOLUMES) {
			for (int i = 0; i < MAX_PARAMETER_DETECTION_ATTEMPTS; i++) {
				for (ParameterDetectionRun run : parameterDetectionRuns) {
					if (this.audioSampleRecorder != null
							&& run.hasNewInputLevel) {
						// The first run has no earlier recording to close.
						if (run.id != ParameterDetectionRun.Runs
								.getFirstMarker())
							this.audioSampleRecorder
									.finishRecording(mExpectedData,
											recordName,
											AudioSampleRecording.State.PARAMETER_DETECTION);

						recordName = "input"
								+ (run.inputLevel.value ? "High"
										: "Low") + i;
						this.audioSampleRecorder
								.setInputLogicLevel(run.inputLevel);
						this.audioSampleRecorder
								.startNewRecording(441000);
					}

					int delay;
					// Only the very first attempt of the whole search gets the longer 800 ms wait;
					// all later ones use 400 ms.
					if (initialDelay) {
						delay = INITIAL_RECEIVE_DELAY;
						initialDelay = false;
					} else
						delay = RECEIVE_DELAY;

					performDetectionForParameters(
							run.inputLevel,
							run.outputLevel,
							v,
							delay,
							MeterSyncProtocol.buildGetDeviceInformationCommand(),
							null, EXPECTED_DEVICE_INFO);

					// Busy-waits until a matching reply or the timeout clears the flag.
					while (waitingOnDetection) {
						Thread.yield();
					}

					this.parameterDetectionListener.progressUpdate(
							++this.mCurrentStep, ParameterDetection.TOTAL_PROGRESS_STEPS);

					if (detectionSuccess) {
						if (audioSampleRecorder != null)
							this.audioSampleRecorder
									.finishRecording(mExpectedData,
											recordName,
											AudioSampleRecording.State.PARAMETER_DETECTION);
						if (logger.isLoggable(4)) {
							logger.i("------ Parameter Detection PASSED "
									+ (this.deviceCommunication
											.deviceParameters
											.getInputLogicHigh().value ? "true, "
											: "false, ")
									+ (this.deviceCommunication
											.deviceParameters
											.getOutputLogicHigh().value ? "true"
											: "false")
									+ " at volume "
									+ v
									+ " ------");
						}
						return true;
					} else if (ArrayUtility.fitSubArray(EXPECTED_DEVICE_INFO,
							getReceivedBytes(),
							EXPECTED_DEVICE_INFO.length - 2) != null)
						this.partialDataReceived = true; // one more partial
															// success.

					if (audioSampleRecorder != null
							&& run.id == ParameterDetectionRun.Runs
									.getLastMarker())
						this.audioSampleRecorder.finishRecording(
								mExpectedData, recordName,
								AudioSampleRecording.State.PARAMETER_DETECTION);

					// Cancellation is only seen between attempts; the current attempt still runs
					// until its reply or timeout.
					if (detectionCancelled) {
						if (audioSampleRecorder != null
								&& run.id != ParameterDetectionRun.Runs
										.getLastMarker())
							this.audioSampleRecorder.finishRecording(
									mExpectedData, recordName,
									AudioSampleRecording.State.PARAMETER_DETECTION);
						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Clears the buffer, resets the flags and sets the target before sending, so a fast reply can
	 * neither be missed nor be overwritten by a late reset. The timer starts only after the
	 * commands are sent.
	 */
	private void performDetectionForParameters(
			com.garvelin.devicesync.metersync.DeviceParameters.InputLevel inputLevel,
			com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel outputLevel, int volumeIndex, int timeoutDelay, byte[] signalOutBuffer, byte[] followupCommand,
			byte[] expectedData) {
		if (logger.isLoggable(3)) {
			logger.d("Attempting parameter detection " + inputLevel + ", "
					+ outputLevel + " at volume " + volumeIndex);
		}

		synchronized (this) {
			this.bytesReceivedBuffer.clear();
		}
		waitingOnDetection = true;
		detectionSuccess = false;

		this.deviceCommunication.deviceParameters.setInputLogicHigh(inputLevel);
		this.deviceCommunication.deviceParameters.setOutputLogicHigh(outputLevel);
		this.deviceCommunication.deviceParameters.setVolumeIndex(volumeIndex);

		this.deviceCommunication
				.setDeviceParameters(this.deviceCommunication.deviceParameters);

		mExpectedData = expectedData;

		deviceCommunication.sendSignal(signalOutBuffer);
		if (followupCommand != null)
			deviceCommunication.sendSignal(followupCommand);

		resetReceiveTimer(timeoutDelay);
	}

	/**
	 * Cancels any earlier task so a stale timeout cannot end the new attempt early.
	 */
	private void resetReceiveTimer(int timeoutDelay) {
		if (receiveTimerTask != null) {
			receiveTimerTask.cancel();
			receiveTimerTask = null;
		}

		receiveTimerTask = new ReceiveTimerTask();
		receiveTimer.schedule(receiveTimerTask, timeoutDelay);
	}

	/**
	 * Returns null if cancelled, otherwise the first volume where every iteration got a full or
	 * partial reply. Failing that, it returns the volume with the highest total.
	 */
	private VolumeTestResult runVolumeTest(
			com.garvelin.devicesync.metersync.DeviceParameters.InputLevel inputLevel,
			com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel outputLevel) {
		// Keyed by the volume value itself, so the second loop can look results up by volume.
		SparseArray<VolumeTestResult> results = new SparseArray<VolumeTestResult>(
				VOLUMES.length);
		byte[] payload = new byte[] { 0x01, 0x00, 0x00, 0x00, 0x52, 0x00, 0x03,
				0x00, 0x00, 0x00, 0x50, 0x00, 0x08, 0x00, 0x00, 0x00, 0x4B,
				0x00, 0x0F, 0x00, 0x00, 0x00, 0x44, 0x00, 0x01, 0x00, 0x00,
				0x00, 0x52, 0x00 };

		VolumeTestResult best = null;

		for (int v : VOLUMES) {
			results.put(v, new VolumeTestResult(v));

			VolumeTestResult result = results.get(v);

			for (int i = 0; i < VOLUME_TEST_ITERATIONS; i++) {

				performDetectionForParameters(
						inputLevel,
						outputLevel,
						v,
						RECEIVE_DELAY,
						SET_PORT_CONFIG_CMD,
						MeterSyncProtocol.buildGetPortConfigurationCommand(payload),
						EXPECTED_PORT_CONFIG);

				while (waitingOnDetection) {
					Thread.yield();
				}

				this.parameterDetectionListener.progressUpdate(
						++this.mCurrentStep, ParameterDetection.TOTAL_PROGRESS_STEPS);

				if (detectionSuccess) {
					result.successPackets++;
				} else if (ArrayUtility.fitSubArray(EXPECTED_PORT_CONFIG,
						getReceivedBytes(),
						EXPECTED_DEVICE_INFO.length - 2) != null) {
					result.partialPacket++;
				}

				if (detectionCancelled)
					return null;
			}

			if (detectionCancelled)
				return null;

			logger.i("--- Volume " + result.volumeIndex + " ---");
			logger.i("   Success " + result.successPackets);
			logger.i("   Partial " + result.partialPacket);

			// For example, 7 full and 3 partial replies make 10, so that volume is returned at
			// once without testing the rest.
			if (result.successPackets + result.partialPacket ==
					VOLUME_TEST_ITERATIONS) { // once ALL packets have been
												// received at a volume, use
												// that volume.
				logger.i("Using perfect volume of " + result.volumeIndex);
				return result;
			}
		}

		// The comparison is strict, so on equal totals the volume earlier in VOLUMES wins; totals
		// 6 at 14 and 6 at 12 keep 14.
		for (int v : VOLUMES) {
			VolumeTestResult vtr = results.get(v);
			if (best == null)
				best = vtr;
			else if (vtr.successPackets + vtr.partialPacket > best.successPackets
					+ best.partialPacket)
				best = vtr;
		}

		logger.i("Using best volume of " + best.volumeIndex);
		return best;
	}

	private synchronized void setWaitingOnDetection(boolean waiting) {
		this.waitingOnDetection = waiting;
	}

	private synchronized byte[] getReceivedBytes() {
		return bytesReceivedBuffer.toByteArray();
	}

	@Override
	public TransportType getTransportType() {
		return TransportType.AUDIO;
	}

	/**
	 * Appends under the same lock used to clear and copy the buffer, so partial chunks accumulate
	 * across callbacks until the target can fit.
	 */
	@Override
	public synchronized void onBytesReceived(byte[] bytes) {
		bytesReceivedBuffer.append(bytes, 0, bytes.length);
		
		if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, 2)) {
			logger.v(Logging.Tags.COMM_RECEIVE,
					"Complete buffer [" + bytesReceivedBuffer.length()
							+ "]: "
							+ SignalUtility
									.byteArrayToString(bytesReceivedBuffer.toByteArray()));
		}

		// If the data received has not yet met the expected length, we're not
		// going to check it.
		if (mExpectedData == null
				|| bytesReceivedBuffer.length() < mExpectedData.length) {
			return;
		}

		// detectionSuccess is written before the volatile flag is cleared, so the worker sees it
		// once its loop ends. Clearing the buffer keeps these bytes from matching again.
		if (checkExpectedData(bytesReceivedBuffer)) {
			if (receiveTimerTask != null) {
				receiveTimerTask.cancel();
				receiveTimerTask = null;
			}

			detectionSuccess = true;
			bytesReceivedBuffer.clear();
			setWaitingOnDetection(false);
		}
	}

	@Override
	public void onDeviceReady() {
		// Do nothing.
	}

	/**
	 * Installs this object as the listener before any command goes out, so every reply reaches
	 * onBytesReceived. A cancel returns after releasing without calling either result callback.
	 */
	@Override
	public void run() {
		logger.i("Starting parameter detection");

		this.parameterDetectionListener.onDetectionStart();
		oldListener = this.deviceCommunication.getDeviceCommunicationListener();
		this.deviceCommunication.setDeviceCommunicationListener(this);

		this.mCurrentStep = 0;
		this.parameterDetectionListener.progressUpdate(mCurrentStep,
				ParameterDetection.TOTAL_PROGRESS_STEPS);

		if (findParameters()) {
			// Jumps progress to 24 however early the search succeeded.
			this.mCurrentStep = VOLUMES.length
					* MAX_PARAMETER_DETECTION_ATTEMPTS * 4;
			this.parameterDetectionListener.progressUpdate(mCurrentStep,
					ParameterDetection.TOTAL_PROGRESS_STEPS);

			// These are the levels left in place by the successful attempt in findParameters.
			DeviceParameters.InputLevel inputLevel = this.deviceCommunication
					.deviceParameters.getInputLogicHigh();
			DeviceParameters.OutputLevel outputLevel = this.deviceCommunication
					.deviceParameters.getOutputLogicHigh();

			VolumeTestResult mVolumeTestResult = runVolumeTest(inputLevel,
					outputLevel);

			if (detectionCancelled) {
				releaseDetection();
				return;
			}

			// Sets progress to 24 + 60 = 84, the end of the volume test.
			this.mCurrentStep = VOLUMES.length
					* MAX_PARAMETER_DETECTION_ATTEMPTS * 4
					+ VOLUMES.length * VOLUME_TEST_ITERATIONS;
			this.parameterDetectionListener.progressUpdate(mCurrentStep,
					ParameterDetection.TOTAL_PROGRESS_STEPS);

			// restore these, of course.
			this.deviceCommunication.deviceParameters.setInputLogicHigh(
					inputLevel);
			this.deviceCommunication.deviceParameters.setOutputLogicHigh(
					outputLevel);
			// The chosen volume replaces whichever volume the last test iteration left set.
			this.deviceCommunication.deviceParameters.setVolumeIndex(
					mVolumeTestResult.volumeIndex);
			this.deviceCommunication
					.setDeviceParameters(this.deviceCommunication
							.deviceParameters);

			// Reports full and partial replies together as the packet count.
			detectionSuccess(
					mVolumeTestResult.volumeIndex,
					mVolumeTestResult.successPackets
							+ mVolumeTestResult.partialPacket);
		} else {
			if (detectionCancelled) {
				releaseDetection();
				return;
			}

			detectionFailure();
		}
	}

	/**
	 * Only sets a flag that the worker checks after each attempt.
	 */
	public void cancelDetection() {
		this.detectionCancelled = true;
	}
}
