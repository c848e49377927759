/*
 * Bridges a bound Android BLE communication service and the app's registered callbacks.
 * enableCommunicationLoop starts and binds BleCommunicationService, and on connection its binder
 * receives the criteria provider, the inner listener and the notification. Service events reach
 * the listener, which reposts each one onto a single handler thread under a partial wake lock,
 * writes a BluetoothEventRecord to the BluetoothLog, and then notifies a snapshot of the callback
 * list. On a successful connection, raw ConnectData is converted into glucose, calibration bounds,
 * backfill and optional diagnostic data; a glucose reading whose timestamp repeats is reported as
 * an error instead. A provider must be set before enabling, and disableCommunicationLoop unbinds
 * and stops the service.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.garvelin.dexcomlibrary.componentinterface.logging.BluetoothLog;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CgmCommandResponses;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CommunicationCallback;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.ConnectionCriteriaProvider;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.EvConnectionError;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.EvConnectionSuccess;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.TransmitterMediator;
import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.BluetoothBondChange;
import com.garvelin.dexcomlibrary.model.BluetoothDeviceRecord;
import com.garvelin.dexcomlibrary.model.BluetoothEventError;
import com.garvelin.dexcomlibrary.model.BluetoothEventRecord;
import com.garvelin.dexcomlibrary.model.BluetoothEventScan;
import com.garvelin.dexcomlibrary.model.BluetoothEventScanError;
import com.garvelin.dexcomlibrary.model.BluetoothEventSuccess;
import com.garvelin.dexcomlibrary.model.CalBounds;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.GsonFactory;
import com.garvelin.dexcomlibrary.model.PhoneInformation;
import com.garvelin.dexcomlibrary.model.TransmitterBattery;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.model.enums.BluetoothEventType;
import com.garvelin.dexcomlibrary.model.enums.BluetoothRadioState;
import com.garvelin.dexcomlibrary.model.enums.BondState;
import com.garvelin.dexcomlibrary.model.enums.CalibrationType;
import com.garvelin.dexcomlibrary.time.RealTimeClock;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.mediator.ConnectData;
import com.garvelin.dexcomlibrary.tx.mediator.DataStreamBuffer;
import com.garvelin.dexcomlibrary.tx.mediator.profile.CalBoundsConverter;
import com.garvelin.dexcomlibrary.tx.mediator.profile.GlucoseConverter;
import com.garvelin.dexcomlibrary.tx.mediator.profile.MotionDataConverter;
import com.garvelin.dexcomlibrary.tx.profile.AdvertisingSyncCharacteristic;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns one publisher thread, one wake lock and one callback list; the upload flags
 * and the last glucose reading are static and shared by every instance.
 */
public class TransmitterMediatorComponent implements TransmitterMediator {

	/**
	 * Static, so a change through setPrivateDataUploadEnabled applies to every instance in the
	 * process; it is read on the publisher thread in evConnectionSuccess.
	 */
	private static Boolean m_privateDataUploadEnabled = false;
	private static boolean m_motionDataUploadEnabled = false;

	// Last glucose reading, used to detect a frozen EGV
	private static Glucose m_oldGlucose = null;

	/**
	 * Receives bind callbacks for BleCommunicationService. Connecting hands the service what it
	 * needs to run and marks the loop enabled; disconnecting clears the binder.
	 */
	private class ServiceConnectionImpl implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			DexLog.i("TransmitterBLE", "Service Connected");

			// The cast means the service must return its own ServiceBinder from onBind; any other
			// binder type throws ClassCastException here.
			m_binder = (BleCommunicationService.ServiceBinder) iBinder;
			// Passes the provider that enableCommunicationLoop required to be non-null, the
			// listener that will receive every service event, and the notification id and object.
			m_binder.startCommunication(m_provider, m_listener, m_notificationId, m_notification);
			m_listener.evServiceCreated();

			// Set again here because onServiceDisconnected clears it, so a later reconnection
			// restores the enabled state.
			m_isCommunicationLoopEnabled = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			DexLog.i("TransmitterBLE", "Service Disconnected");

			m_listener.evServiceDestroyed();
			// The binding stays registered until disableCommunicationLoop unbinds it.
			m_binder = null;

			// After an unexpected disconnect, isCommunicationLoopEnabled reports false while
			// m_isBound still stays true.
			m_isCommunicationLoopEnabled = false;
		}
	}

	/**
	 * Implements the service's EventListener. Each event method only posts a Runnable, so the real
	 * work runs in arrival order on one publisher thread instead of the caller's thread.
	 */
	private class TransmitterMediatorListener implements EventListener {
		/**
		 * Started by the constructor; the Handler has to be created after start() because
		 * getLooper() needs a running thread.
		 */
		private HandlerThread m_handlerThread = new HandlerThread("TransmitterMediatorPublisher");
		private Handler m_handler = null;
		private final ArrayList<String> m_recordedIncompatibleAddresses = new ArrayList<>();

		public TransmitterMediatorListener() {
			m_handlerThread.start();
			m_handler = new Handler(m_handlerThread.getLooper());
		}

		/**
		 * Maps BluetoothDevice bond-state ints to BondState; any other value, such as -1, gives
		 * Unknown instead of throwing.
		 */
		private BondState getBondState(int bondState) {
			switch (bondState) {
			case BluetoothDevice.BOND_NONE:
				return BondState.BondNone;
			case BluetoothDevice.BOND_BONDING:
				return BondState.Bonding;
			case BluetoothDevice.BOND_BONDED:
				return BondState.Bonded;
			default:
				return BondState.Unknown;
			}
		}

		/**
		 * True only when the transmitter info details were read and the bit with value 2 is set in
		 * the feature flags; for example, flags 0x03 give true and flags 0x05 give false.
		 */
		private boolean isPredictiveEgvSupported(final ConnectData connectData) {
			return connectData.isTransmitterInfoDetailsAvailable()
					&& (connectData.getTransmitterInfo().getFeatureFlags() & 2) != 0;
		}

		/**
		 * Every posted task runs under the shared partial wake lock. The 10-minute timeout lets
		 * the lock lapse by itself if a task hangs, and the finally block releases it early. The
		 * isHeld check matters because releasing a lock that has already timed out throws.
		 */
		private void postToHandler(final Runnable runnable) {
			m_handler.post(new Runnable() {
				@SuppressLint("Wakelock")
				@Override
				public void run() {
					// The logged figure is the time taken to acquire the lock, run the task and
					// reach finally, in milliseconds.
					long start = SystemClock.elapsedRealtime();

					m_wakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
					try {
						runnable.run();
					} finally {
						DexLog.i(TransmitterMediatorComponent.class.getSimpleName(), "Class:TransmitterMediatorComponent, Time spent in sleep(ms): " + (SystemClock.elapsedRealtime() - start));
						if (m_wakeLock.isHeld()) {
							m_wakeLock.release();
						}
					}
				}
			});
		}

		@Override
		public void evBluetoothRadioChange(final BluetoothRadioState state) {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					BluetoothEventType eventType;
					// A state not listed here throws IllegalArgumentException on the publisher
					// thread; nothing here catches it, so no event is recorded and no callback
					// runs.
					switch (state) {
					case On:
						eventType = BluetoothEventType.BluetoothOn;
						break;
					case Off:
						eventType = BluetoothEventType.BluetoothOff;
						break;
					case TurningOn:
						eventType = BluetoothEventType.BluetoothTurningOn;
						break;
					case TurningOff:
						eventType = BluetoothEventType.BluetoothTurningOff;
						break;
					default:
						throw new IllegalArgumentException("Unknown state: " + state);
					}
					// The event is logged first and callbacks run after it, so the log entry
					// always comes before any callback work.
					recordBluetoothEvent(eventType);

					// getCallbacks returns a copy, so callbacks can register or unregister during
					// this loop without a ConcurrentModificationException.
					for (CommunicationCallback communicationCallback : getCallbacks()) {
						communicationCallback.evBluetoothRadioChange(state);
					}
				}
			});
		}

		@Override
		public void evBondChange(final int bondState, final String deviceAddress,
				final String deviceName) {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					// Bond changes are only logged; no callback is told about them.
					BluetoothBondChange bleBondChange = new BluetoothBondChange(
							getBondState(bondState), deviceAddress, deviceName);
					recordBluetoothEvent(BluetoothEventType.BondChange,
							bleBondChange);
				}
			});
		}

		/**
		 * Also called directly by enableCommunicationLoop with the result of its own permission
		 * check.
		 */
		public void evCoarseLocationPermission(final boolean isOn) {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					if (isOn) {
						recordBluetoothEvent(BluetoothEventType.BluetoothLocationPermissionGranted);

					} else {
						recordBluetoothEvent(BluetoothEventType.BluetoothLocationPermissionNeeded);
					}

					for (CommunicationCallback communicationCallback : getCallbacks()) {
						communicationCallback.evCoarseLocationPermission(isOn);
					}
				}
			});
		}

		@Override
		public void evCommunicationEnd() {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					// Only logged; callbacks are not notified when communication ends.
					recordBluetoothEvent(BluetoothEventType.CommunicationStop);
				}
			});
		}

		@Override
		public void evCommunicationStart() {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					// Forget incompatible addresses recorded in earlier sessions
					m_recordedIncompatibleAddresses.clear();
					recordBluetoothEvent(BluetoothEventType.CommunicationStart);
				}
			});
		}

		@Override
		public void evConnectionError(final ConnectData connectData) {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					// The same control-point status code decides, through CgmControlPoint, whether
					// the error is marked unrecoverable.
					byte controlPointErrorCode = connectData.getTransmitterStatusCode();
					boolean transmitterUnrecoverableError = CgmControlPoint.isUnrecoverableError(controlPointErrorCode);

					EvConnectionError error = new EvConnectionError.Builder()
							.setTransmitterId(connectData.getTransmitterId())
							.setIsTransmitterUnrecoverableError(transmitterUnrecoverableError)
							.setTransmitterStatusCode(controlPointErrorCode).createEvConnectionError();

					AdvertisingSyncCharacteristic.AdvertisingSync advertisingSync = connectData
							.getAdvertisingSync();

					// -1 is logged when the connection produced no advertising sync.
					long advertisingTimestamp = -1;
					if (advertisingSync != null) {
						advertisingTimestamp = advertisingSync
								.getAbsoluteTimeMilliseconds();
					}
					// Connection length is the difference of the two realtime stamps; for example,
					// 1000 and 4500 give 3500. Both stamps must be non-null, since neither is
					// checked.
					long elapsedMilliseconds = connectData.getDisconnectTimestamp().getRealtime()
							- connectData.getConnectTimestamp().getRealtime();

					BluetoothEventError eventError = new BluetoothEventError(
							error.getTransmitterId(),
							connectData.getConnectStep().name(),
							connectData.getDisconnectStatus(),
							advertisingTimestamp, elapsedMilliseconds,
							connectData.getRssi(),
							error.getTransmitterStatusCode(),
							connectData.getFailure(),
							connectData.getFailureException(),
							connectData.getWarnings(),
							connectData.getConnectionLog()
							);
					recordBluetoothEvent(
							BluetoothEventType.ConnectionError,
							eventError);

					for (CommunicationCallback communicationCallback : getCallbacks()) {
						communicationCallback.evConnectionError(error);
					}
				}
			});
		}

		/**
		 * The reading counts as frozen when it has the same transmitter ID and the same
		 * transmitter timestamp as the previous one. The caller must check first that m_oldGlucose
		 * is non-null.
		 */
		private boolean isEgvFrozen(Glucose newGlucose) {
			return m_oldGlucose.getTransmitterID().equals(newGlucose.getTransmitterID()) &&
					m_oldGlucose.getTransmitterTimeStamp().equals(newGlucose.getTransmitterTimeStamp());
		}

		@Override
		public void evConnectionSuccess(final ConnectData connectData) {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					// Battery data is optional; it is logged only when present but is always
					// passed on to the builder, possibly as null.
					TransmitterBattery batteryReading = connectData.getTransmitterBattery();
					if (batteryReading != null) {
						recordBluetoothEvent(BluetoothEventType.Battery, batteryReading);
					}

					// Unlike the error path, this dereferences the advertising sync without a null
					// check, so every success must carry one.
					long transmitterIntervalMs = connectData.getAdvertisingSync()
							.getOperatingIntervalMilliseconds();

					TransmitterTime sessionSignatureTime = connectData.getSessionSignature();

					TransmitterSyncTime transmitterSyncTime = connectData
							.getTransmitterSyncTime();

					TransmitterInfo transmitterInfo = connectData
							.getTransmitterInfo();

					BluetoothDeviceRecord deviceRecord = new BluetoothDeviceRecord.Builder()
							.setRecordSystemTime(SystemTime.getCurrentSystemTime())
							.setTransmitterId(connectData.getTransmitterId())
							.setDeviceAddress(connectData.getDeviceAddress())
							.setOperatingIntervalMs(transmitterIntervalMs)
							.setAppAuthenticationPrimaryKey(connectData.getAppAuthenticationPrimaryKey())
							.setAppAuthenticationSecondaryKey(connectData.getAppAuthenticationSecondaryKey())
							.setAppAuthenticationTimestamp(connectData.getAppAuthenticationTimestamp())
							.build();

					Glucose glucose;
					// The predictive response is used only when the feature bit is set; otherwise
					// the plain EGV response is converted.
					if (isPredictiveEgvSupported(connectData)) {
						glucose = GlucoseConverter
								.createWithPredictiveEgvResponse(
										connectData.getTransmitterId(),
										transmitterSyncTime,
				                        sessionSignatureTime,
										connectData.getPredictiveEgvResponse());
					} else {
						glucose = GlucoseConverter.createWithEgvResponse(
								connectData.getTransmitterId(),
								transmitterSyncTime,
								sessionSignatureTime,
								connectData.getEgvResponse());
					}

					// On a frozen reading the rest is skipped: no ConnectionSuccess record is
					// written and callbacks receive evConnectionError instead. m_oldGlucose is
					// left unchanged, so the next reading is compared with the same earlier one.
					// For example, with an old timestamp of 300, a new 300 from the same ID is an
					// error, while 600 is stored and processed.
					if (m_oldGlucose != null && isEgvFrozen(glucose)) {
						triggerConnectionError(connectData);

						return;
					} else {
						m_oldGlucose = glucose;
					}

					// Calibration bounds are put on the same sync time base as the glucose
					// reading.
					CalBounds calBounds = CalBoundsConverter.create(
							connectData.getCalBoundsResponse(),
							transmitterSyncTime);
					CgmCommandResponses cgmCommandResponses = connectData
							.getCommandResponses();
					DataStreamBuffer backfillDataStream = connectData
							.getBackfillStream();
					// Backfill readings use the same transmitter ID, sync time and session
					// signature as the current reading.
					ArrayList<Glucose> glucoseBackfillList = GlucoseConverter
							.createWithBackfillStream(
									connectData.getTransmitterId(),
									transmitterSyncTime,
									connectData.getSessionSignature(),
									backfillDataStream);

					byte controlPointStatusCode = connectData.getTransmitterStatusCode();
					// Low battery is taken from the same status code that the error path checks
					// for unrecoverable errors.
					boolean isTransmitterLowBattery = CgmControlPoint.isTransmitterLowBattery(controlPointStatusCode);

					String privateDataBase64 = null;
					String diagnosticManifest = null;
					String diagnosticEncryptionInfo = null;
					// Diagnostic streams are encoded only when the static private-data flag is on;
					// otherwise all three strings stay null and are passed to the builder as null.
					if (isPrivateDataUploadEnabled()) {
						DataStreamBuffer privateDataStream = connectData.getPrivateDataStream();
						if (privateDataStream != null) {
							// Setting the byte order does not change what array() returns, so the
							// Base64 text encodes the stream bytes exactly as received. NO_WRAP
							// keeps the text on one line.
							ByteBuffer privateDataBuffer = ByteBuffer.wrap(privateDataStream.toByteArray());
							privateDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
							privateDataBase64 = Base64.encodeToString(privateDataBuffer.array(), Base64.NO_WRAP);

							DexLog.d("TransmitterBLE", "PrivateDataBase64:" + privateDataBase64);
						}

						DataStreamBuffer diagnosticManifestData = connectData.getManifest();
						if (diagnosticManifestData != null) {
							ByteBuffer diagnosticManifestBuffer =
									ByteBuffer.wrap(diagnosticManifestData.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
							diagnosticManifest = Base64.encodeToString(diagnosticManifestBuffer.array(), Base64.NO_WRAP);
							DexLog.d("TransmitterBLE", "ManifestBase64:" + diagnosticManifest);
						}

						DataStreamBuffer encryptionInfoData = connectData.getEncryptionInfoStream();
						if (encryptionInfoData != null) {
							ByteBuffer encryptionInfoBuffer =
									ByteBuffer.wrap(encryptionInfoData.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
							diagnosticEncryptionInfo = Base64.encodeToString(encryptionInfoBuffer.array(), Base64.NO_WRAP);
							DexLog.d("TransmitterBLE", "EncryptionBase64:" + diagnosticEncryptionInfo);
						}
					}

					// A raw List that stays empty unless motion upload is on and a motion stream
					// is present.
					List motionDataRecords = new ArrayList<>();
					if (isMotionDataUploadEnabled()) {
						DataStreamBuffer motionDataStream = connectData.getMotionDataStream();
						if (motionDataStream != null) {
							motionDataRecords = MotionDataConverter.motionDataRecordsFromDataStream(
									connectData.getTransmitterId().toString(),
									connectData.getMotionDataStreamEnd(),
									motionDataStream,
									connectData.getMotionDataStreamEnd().getTimeInSeconds() + connectData.getTransmitterInfo().getActivatedOn().getTimeInSeconds()
							);
						}
					}

					EvConnectionSuccess extConnectionSuccess = new EvConnectionSuccess.Builder()
							.setTransmitterInfo(transmitterInfo)
							.setDeviceRecord(deviceRecord)
							.setTransmitterSyncTime(transmitterSyncTime)
							.setSessionSignature(sessionSignatureTime)
							.setGlucose(glucose).setCalBounds(calBounds)
							.setCommandResponses(cgmCommandResponses)
							.setBackfillGlucose(glucoseBackfillList)
							.setBackfillMinStartTime(connectData.getBackfillMinStartTime())
							.setIsTransmitterLowBattery(isTransmitterLowBattery)
							.setDiagnosticManifest(diagnosticManifest)
							.setDiagnosticEncryptionInfo(diagnosticEncryptionInfo)
							.setDiagnosticData(privateDataBase64, connectData.getPrivateDataStreamStart(), connectData.getPrivateDataStreamEnd())
							.setMotionData(motionDataRecords, connectData.getMotionDataStreamStart(), connectData.getMotionDataStreamEnd())
							.setSessionCalType(getCalibrationType(connectData))
							.setTransmitterBattery(batteryReading)
							.build();

					// Becomes payloadLong of the success record, so the advertising time can be
					// read without parsing the JSON.
					long advertisingTimestamp = connectData.getAdvertisingSync()
							.getAbsoluteTimeMilliseconds();
					long elapsedMilliseconds = connectData.getDisconnectTimestamp().getRealtime()
							- connectData.getConnectTimestamp().getRealtime();

					// Taken from the built event, so the log records the same glucose the
					// callbacks receive.
					TransmitterTime glucoseTimeStamp = extConnectionSuccess
							.getGlucose().getTransmitterTimeStamp();
					SystemTime systemTimeStamp = extConnectionSuccess
							.getGlucose().getSystemTimeStamp();

					BluetoothEventSuccess eventSuccess = new BluetoothEventSuccess(
							extConnectionSuccess.getTransmitterInfo()
									.getTransmitterId(), systemTimeStamp,
							glucoseTimeStamp, sessionSignatureTime, connectData
									.getConnectStep().name(), connectData
									.getDisconnectStatus(),
							advertisingTimestamp,
							elapsedMilliseconds,
							connectData.getRssi(),
							connectData.getTransmitterStatusCode(),
							glucoseBackfillList.size(),
							connectData.getConnectionLog(),
							connectData.getWarnings());

					String eventSuccessJson = GsonFactory.get().toJson(
							eventSuccess);

					// Built here instead of through recordBluetoothEvent so it can carry the
					// glucose time and payloadLong; recordBluetoothEvent always sets
					// TransmitterTime.Unknown.
					BluetoothEventRecord eventRecord = new BluetoothEventRecord.Builder()
							.setRecordSystemTime(
									SystemTime.getCurrentSystemTime())
							.setRecordRtcTime(RealTimeClock.elapsedRealtime())
							.setGlucoseTime(glucoseTimeStamp)
							.setBluetoothEventType(
									BluetoothEventType.ConnectionSuccess)
							.setPayloadLong(advertisingTimestamp)
							.setPayloadString(eventSuccessJson).build();

					m_bleLogger.log(eventRecord);
					DexLog.d("TransmitterBLE", "BluetoothEvent: ConnectionSuccess, Payload: " + eventSuccessJson);

					// Callbacks run only after the record has been logged.
					for (CommunicationCallback communicationCallback : getCallbacks()) {
						communicationCallback
								.evConnectionSuccess(extConnectionSuccess);
					}
				}
			});
		}

		/**
		 * returns specific CalibrationType from connectData. If both are null
		 * it defaults to ManualCalibration
		 */
		private CalibrationType getCalibrationType(ConnectData connectData) {
			// An explicit session calibration type wins. Otherwise the auto-calibration value of
			// the cal-bounds response gives Automatic for 1 and Manual for any other value, such
			// as 0 or 2.
			CalibrationType sessionCalType = CalibrationType.ManualCalibration;
			if (connectData.getCalType() != null) {
				sessionCalType = connectData.getCalType();
				DexLog.i("Session Start Response Code: ", sessionCalType.toString());
			} else if (connectData.getCalBoundsResponse() != null) {
				CalibrationType calibrationType = CalibrationType.ManualCalibration;
				if (connectData.getCalBoundsResponse().getAutoCalibration() == 1) {
					calibrationType = CalibrationType.AutomaticCalibration;
				}
				sessionCalType = calibrationType;
				DexLog.i("Cal Bounds Response Code: ", sessionCalType.toString());
			}
			return sessionCalType;
		}

		@Override
		public void evInterval() {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					// Interval ticks are forwarded to callbacks but not logged.
					for (CommunicationCallback communicationCallback : getCallbacks()) {
						communicationCallback.evInterval();
					}
				}
			});
		}

		@Override
		public void evScanError(final String error) {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					recordBluetoothEvent(BluetoothEventType.ScanError,
							new BluetoothEventScanError(error));
				}
			});
		}

		@Override
		public void evScanStart(final TransmitterId transmitterId, final String deviceAddress) {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					recordBluetoothEvent(BluetoothEventType.ScanStart,
							new BluetoothEventScan(transmitterId, deviceAddress));
				}
			});
		}

		/**
		 * Called by ServiceConnectionImpl once the binder has been handed over, not by the
		 * service.
		 */
		public void evServiceCreated() {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					recordBluetoothEvent(BluetoothEventType.ServiceCreate);
				}
			});
		}

		public void evServiceDestroyed() {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					recordBluetoothEvent(BluetoothEventType.ServiceDestroy);
				}
			});
		}

		@Override
		public void evServiceError() {
			postToHandler(new Runnable() {
				@Override
				public void run() {
					recordBluetoothEvent(BluetoothEventType.ServiceError);
				}
			});
		}
	}

	/**
	 * Every access synchronizes on the list itself; iteration goes only through the getCallbacks
	 * snapshot.
	 */
	private ArrayList<CommunicationCallback> m_callbacks = new ArrayList<CommunicationCallback>();

	/**
	 * Field initializers run before the constructor body, so each new component starts its own
	 * publisher thread.
	 */
	private TransmitterMediatorListener m_listener = new TransmitterMediatorListener();

	private ServiceConnectionImpl m_connection = new ServiceConnectionImpl();

	private final Context m_context;
	private final BluetoothLog m_bleLogger;

	private ConnectionCriteriaProvider m_provider;

	/**
	 * Set by enableCommunicationLoop before the bind completes and by onServiceConnected; cleared
	 * by disableCommunicationLoop and by a service disconnect.
	 */
	private boolean m_isCommunicationLoopEnabled = false;

	private BleCommunicationService.ServiceBinder m_binder = null;

	/**
	 * True only when bindService reported success, so disableCommunicationLoop calls unbindService
	 * only on a registered bind.
	 */
	private boolean m_isBound = false;

	private final int m_notificationId;

	private final Notification m_notification;

	/**
	 * A single partial lock shared by every task the listener posts; it is created at the end of
	 * the constructor.
	 */
	private PowerManager.WakeLock m_wakeLock;

	private TransmitterMediatorComponent(Context context,
			BluetoothLog bleLogger, int notificationId, Notification notification) {
		// Keeping the application context means the component holds no reference to a
		// shorter-lived context passed in, such as an Activity.
		m_context = context.getApplicationContext();
		m_bleLogger = bleLogger;
		m_notificationId = notificationId;
		m_notification = notification;

		// The creation event is logged before the wake lock exists, which works because
		// recordBluetoothEvent does not use it.
		PhoneInformation phoneInformation = getPhoneInformation(context);
		recordBluetoothEvent(BluetoothEventType.TransmitterComponentCreate,
				phoneInformation);
		// A partial wake lock keeps the CPU running while the screen may be off, so posted events
		// finish processing.
		m_wakeLock = ((PowerManager) m_context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"TransmitterMediatorComponent.Callbacks");
	}

	/**
	 * Factory that creates a new component each time, with its own thread and wake lock.
	 */
	public static TransmitterMediator create(Context context, BluetoothLog bleLogger, int notificationId, Notification notification) {
		return new TransmitterMediatorComponent(context, bleLogger, notificationId, notification);
	}

	@Override
	public void disableCommunicationLoop() {
		DexLog.i("TransmitterBLE","disableCommunicationLoop");

		// The same explicit intent that started the service is used to stop it.
		Intent startIntent = new Intent(m_context,BleCommunicationService.class);
		// The unbind happens only while a bind is registered, since unbinding a connection that is
		// not bound throws.
		if (m_isBound) {
			m_context.unbindService(m_connection);
			m_isBound = false;
		}
		// The binder is cleared even when no bind was registered.
		m_binder = null;

		// Because the service was started with startService, unbinding alone would not stop it;
		// stopService is needed as well.
		m_context.stopService(startIntent);
		m_isCommunicationLoopEnabled = false;
	}

	@Override
	public void enableCommunicationLoop() {
		DexLog.i("TransmitterBLE","enableCommunicationLoop()");

		// A missing provider throws before any permission check or service start.
		if (m_provider == null) {
			throw new IllegalStateException("Need to provide provider");
		}
		// Without the permission, only a LocationPermissionNeeded event is recorded and the
		// service is not started; the enabled flag keeps its previous value.
		if (!isCoarseLocationPermissionGranted()) {
			m_listener.evCoarseLocationPermission(false);
			return;
		}

		// Marked enabled before the bind completes; onServiceConnected sets it again when the
		// service connects.
		m_isCommunicationLoopEnabled = true;

		m_listener.evCoarseLocationPermission(true);
		Intent startIntent = new Intent(m_context, BleCommunicationService.class);

		DexLog.i("TransmitterBLE","starting service in enableCommunicationLoop()");

		m_context.startService(startIntent);
		// Flags of 0 mean the bind does not create the service by itself; startService above does
		// that. A false result leaves m_isBound false.
		m_isBound = m_context.bindService(startIntent,m_connection,0);

		DexLog.i("TransmitterBLE","Returning from enableCommunicationLoop");

	}

	private boolean isCoarseLocationPermissionGranted() {
		return ContextCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public boolean isBluetoothOn() {
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null || Build.FINGERPRINT.contains("generic_x86")) {
				// No adapter or an emulator build: report Bluetooth as on
				return true;
			}

			// Any other device reports the adapter's actual enabled state.
			return mBluetoothAdapter.isEnabled();

		} catch (SecurityException e){
			// Thrown when the Bluetooth permission is missing
			DexLog.i("TransmitterBLE", "Lost Bluetooth Permission/n" + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean isCommunicationLoopEnabled() {
		return m_isCommunicationLoopEnabled;
	}

	@Override
	public void registerCommunicationCallback(
			CommunicationCallback communicationCallback) {
		// Duplicates are allowed, so a callback registered twice is notified twice.
		synchronized (m_callbacks) {
			m_callbacks.add(communicationCallback);
		}
	}

	private List<CommunicationCallback> getCallbacks() {
		synchronized (m_callbacks) {
			// The copy is taken under the lock, so callers can iterate it without holding the
			// lock.
			return new ArrayList<CommunicationCallback>(m_callbacks);
		}
	}

	/**
	 * Does nothing; the publisher thread, the callbacks and the bind are left as they are.
	 */
	@Override
	public void teardown() {
	}

	@Override
	public void unregisterCommunicationCallback(
			CommunicationCallback communicationCallback) {
		synchronized (m_callbacks) {
			// remove drops only the first equal entry, so a callback registered twice stays in the
			// list once.
			m_callbacks.remove(communicationCallback);
		}
	}

	private void recordBluetoothEvent(BluetoothEventType eventType) {
		recordBluetoothEvent(eventType, null);
	}

	/**
	 * Writes one log record. The payload is the object's Gson JSON, or the empty string when
	 * object is null. The glucose time is always Unknown.
	 */
	private void recordBluetoothEvent(BluetoothEventType eventType,
			Object object) {
		String payloadJson = "";
		if (object != null) {
			payloadJson = GsonFactory.get().toJson(object);
		}
		BluetoothEventRecord eventRecord = new BluetoothEventRecord.Builder()
				.setRecordSystemTime(SystemTime.getCurrentSystemTime())
				.setRecordRtcTime(RealTimeClock.elapsedRealtime())
				.setGlucoseTime(TransmitterTime.Unknown)
				.setBluetoothEventType(eventType).setPayloadString(payloadJson)
				.build();

		// Logged to DexLog as well as to the BluetoothLog.
		DexLog.d("TransmitterBLE", "BluetoothEvent: " + eventType +", Payload: " + payloadJson);
		m_bleLogger.log(eventRecord);
	}

	private PhoneInformation getPhoneInformation(Context context) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is rethrown unchecked, so construction fails if the package
			// cannot be looked up.
			throw new RuntimeException(e);
		}

		// Collects package and OS build details, which are logged as the payload of the creation
		// event.
		PhoneInformation phoneInformation = new PhoneInformation.Builder()
				.setAppPackageName(packageInfo.packageName)
				.setAppVersion(packageInfo.versionName)
				.setOsVersionSdkInt(Build.VERSION.SDK_INT)
				.setOsVersionRelease(Build.VERSION.RELEASE)
				.setOsVersionIncremental(Build.VERSION.INCREMENTAL)
				.setBuildProduct(Build.PRODUCT).setBuildDevice(Build.DEVICE)
				.setBuildBoard(Build.BOARD)
				.setBuildManufacturer(Build.MANUFACTURER)
				.setBuildBrand(Build.BRAND).setBuildModel(Build.MODEL)
				.setBuildBootloader(Build.BOOTLOADER)
				.setBuildHardware(Build.HARDWARE)
				.setBuildRadioVersion(Build.getRadioVersion())
				.setPid(android.os.Process.myPid()).build();
		return phoneInformation;
	}

	@Override
	public void setConnectionCriteriaProvider(
			ConnectionCriteriaProvider connectionCriteriaProvider) {
		// Read by enableCommunicationLoop and handed to the service when it connects.
		m_provider = connectionCriteriaProvider;
	}

	@Override
	public void unsetConnectionCriteriaProvider() {
		// After this, enableCommunicationLoop throws until a new provider is set.
		m_provider = null;
	}

	/**
	 * A null value must not be passed, because evConnectionSuccess unboxes the result of
	 * isPrivateDataUploadEnabled in an if.
	 */
	public static void setPrivateDataUploadEnabled(Boolean enabled) {
		TransmitterMediatorComponent.m_privateDataUploadEnabled = enabled;
	}

	private static Boolean isPrivateDataUploadEnabled() {
		return m_privateDataUploadEnabled;
	}

	private static boolean isMotionDataUploadEnabled() {
		return m_motionDataUploadEnabled;
	}

	/**
	 * Runs on the publisher thread from evConnectionSuccess. It builds the same error shape as
	 * evConnectionError, but forces the unrecoverable flag and a fixed status code and logs the
	 * event as IncorrectEGVTimeStamp.
	 */
	private void triggerConnectionError(final ConnectData connectData) {
		EvConnectionError error = new EvConnectionError.Builder()
				.setTransmitterId(connectData.getTransmitterId())
				.setIsTransmitterUnrecoverableError(true)
				.setTransmitterStatusCode((byte) -125).createEvConnectionError();

		AdvertisingSyncCharacteristic.AdvertisingSync advertisingSync = connectData.getAdvertisingSync();

		// -1 is logged when the connection produced no advertising sync, as in evConnectionError.
		long advertisingTimestamp = -1;
		if (advertisingSync != null) {
			advertisingTimestamp = advertisingSync.getAbsoluteTimeMilliseconds();
		}
		long elapsedMilliseconds = connectData.getDisconnectTimestamp().getRealtime() - connectData.getConnectTimestamp().getRealtime();

		BluetoothEventError eventError = new BluetoothEventError(
				error.getTransmitterId(),
				connectData.getConnectStep().name(),
				connectData.getDisconnectStatus(),
				advertisingTimestamp, elapsedMilliseconds,
				connectData.getRssi(),
				error.getTransmitterStatusCode(),
				connectData.getFailure(),
				connectData.getFailureException(),
				connectData.getWarnings(),
				connectData.getConnectionLog()
		);
		recordBluetoothEvent(BluetoothEventType.IncorrectEGVTimeStamp, eventError);

		// Callbacks get the same evConnectionError they would receive for a real connection
		// failure.
		for (CommunicationCallback communicationCallback : getCallbacks()) {
			communicationCallback.evConnectionError(error);
		}
	}
}
