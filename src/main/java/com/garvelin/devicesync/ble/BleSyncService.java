/*
 * Runs one background Bluetooth sync at a time for a stored device and reports how it ended. The
 * service can be both started and bound. onStartCommand reads the device, type and notification
 * settings from the intent and puts the device into a one-entry queue. A Dexcom transmitter then
 * runs through a DexcomSyncHelper guarded by a one-minute check; any other device goes to
 * connectToDeviceAndStartSync, which builds a sync manager on a worker thread. Results return
 * through mMeterSyncListener or the Dexcom listener, which broadcast intents, post EventBus
 * events, log sync events, may post notifications and then stop the service. The managers and the
 * last completed parameters sit in static fields that outlive any single instance.
 */
package com.garvelin.devicesync.ble;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import app.preferences.AppPreferences;

import com.fenlevio.fensalor.error.BaseError;
import com.garvelin.data.models.BleCommunicationError;
import com.garvelin.devicesync.GarvelinApplication;
import com.garvelin.devicesync.R;
import com.garvelin.devicesync.ble.dexcom.DexcomSyncHelper;
import com.garvelin.devicesync.ble.dexcom.DexcomSyncListener;
import com.garvelin.devicesync.ble.events.BleSyncErrorEvent;
import com.garvelin.devicesync.ble.events.BleSyncSuccessEvent;
import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.meter.SyncDeviceFactory;
import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.devicesync.metersync.DeviceSyncParameters;
import com.garvelin.devicesync.metersync.LillyTempoSyncParameters;
import com.garvelin.devicesync.metersync.MeterSyncListener;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.MeterSyncParameters;
import com.garvelin.devicesync.metersync.PenSyncParameters;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.metersync.acon.AconMeterSyncManager;
import com.garvelin.devicesync.metersync.bluetooth.StandardBluetoothSyncManager;
import com.garvelin.devicesync.metersync.fensalor.FensalorBleGattSyncManager;
import com.garvelin.devicesync.metersync.fensalor.FensalorSyncParameters;
import com.garvelin.devicesync.metersync.lilly.LillyTempoSyncManager;
import com.garvelin.devicesync.util.DialoqUtility;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.localpersistence.BleMeterStorageManager;
import com.garvelin.localpersistence.StoredBleAddress;
import com.garvelin.serversync.ServerSyncSession;
import com.garvelin.serversync.ServerSyncUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.Logging;
import com.garvelin.util.NotificationUtil;
import com.garvelin.util.ServiceExtensionsKt;
import com.garvelin.util.exception.BluetoothDeviceException;
import com.garvelin.util.exception.FensalorDeviceException;
import com.garvelin.util.exception.MeterParserException;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.SyncDeviceError;

import com.fenlevio.fensalor.error.ErrorCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class BleSyncService extends Service {

    protected static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * Bound to the main looper, so the Dexcom timeout check runs on the main thread;
     * stopBleService removes the pending check through this same handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created only for Dexcom transmitter syncs in onStartCommand and null otherwise;
     * stopBleService relies on that null to tell whether there is a Dexcom sync and timeout to
     * cancel.
     */
    private DexcomSyncHelper dexcomSyncHelper = null;

    /**
     * True when the start or bind intent carried "restartAsForeground" or a true "isForeground";
     * handleSyncError posts error notifications only while this is set.
     */
    private boolean runningInForeground = false;

    /**
     * Static, so it is shared across service instances and replaced by each sync built in
     * connectToDeviceAndStartSync; onError cancels the running sync through it.
     */
    protected static MeterSyncManager mMeterSyncManager;

    /**
     * Static and set alongside mMeterSyncManager; onComplete asks it whether it handles background
     * sync, to mute the notification for a sync with no readings.
     */
    protected static SyncManager mSyncManager;

    protected BluetoothDevice mBluetoothDevice;

    /**
     * Holds at most one device: onStartCommand adds one only when the queue is empty, so another
     * start with a device is ignored until stopBleService(true) or onDestroy clears it.
     */
    private LinkedList<BluetoothDevice> mDeviceSyncQueue = new LinkedList<BluetoothDevice>();

    protected SyncDeviceType mMeterType;

    /**
     * Set once the sync has started and passed to every logDeviceSyncEvent call made for that
     * sync.
     */
    protected Date mSyncStartDate;

    /**
     * In milliseconds, so 60_000 is one minute.
     */
    private static final int DEXCOM_SYNC_TIMEOUT = 60_000;

    /**
     * Posted once per Dexcom sync and never reposted, so there is a single check. If the helper's
     * callback has fired, it only logs and leaves the end to the Dexcom listener; otherwise it
     * stops the service and clears the queue.
     */
    private Runnable dexcomSyncCheckRunnable = () -> {
        logger.i("Dexcom sync check runnable triggered, " + Thread.currentThread().getName());

        if (dexcomSyncHelper.getDexcomCallbackTriggered()) {
            logger.i("Dexcom callback has triggered, waiting...");
        } else {
            logger.i("Dexcom callback hasn't triggered, stopping service");
            stopBleService(true);
        }
    };

    /**
     * Set from the bind intent, from the Dexcom device, or in connectToDeviceAndStartSync after
     * the stored-list check; sent as "ble_meter_address" in the broadcasts and events.
     */
    protected String mBluetoothDeviceAddress;

    protected BluetoothAdapter mBtAdapter;

    /**
     * Returned from every onBind, so a client in the same process reaches this instance through
     * getService.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Small icon for every notification built here; -1 when the intent had no "notificationIcon"
     * extra.
     */
    private int notificationIconId;

    /**
     * Activity opened when a sync notification is tapped; when null, notifications carry no
     * content intent.
     */
    private Class<? extends Activity> mNotificationClass;

    /**
     * Used for the foreground notification and handed to the Dexcom helper. The tap target of sync
     * notifications comes from mNotificationClass instead.
     */
    private Class<?> notificationIntentClass;

    private Notification mNotification;

    /**
     * Read by getCallerClass and addCaller; goes into the success and error broadcasts as
     * "callerClass".
     */
    private Class<? extends Activity> mCallerClass;

    /**
     * Static application reference that must already be set: the listener, the Dexcom setup and
     * the recall check all dereference it without a null check.
     */
    public static GarvelinApplication application;

    /**
     * Hands out a copy of the parameters stored by the last onComplete and clears the stored
     * reference, so a second call returns null until another sync completes. The copy is built
     * with the copy constructor of whichever of the three types the stored object matches first.
     * Any other type yields null, yet the field is still cleared.
     */
    public static DeviceSyncParameters getDeviceSyncParameters() {
        DeviceSyncParameters deviceSyncParameters;
        if (sDeviceSyncParameters == null) {
          return null;
        }
        if (sDeviceSyncParameters instanceof MeterSyncParameters) {
            deviceSyncParameters = new MeterSyncParameters((MeterSyncParameters) sDeviceSyncParameters);
        } else if (sDeviceSyncParameters instanceof LillyTempoSyncParameters) {
            deviceSyncParameters = new LillyTempoSyncParameters((LillyTempoSyncParameters) sDeviceSyncParameters);
        } else if (sDeviceSyncParameters instanceof FensalorSyncParameters) {
            deviceSyncParameters = new FensalorSyncParameters((FensalorSyncParameters) sDeviceSyncParameters);
        } else {
            deviceSyncParameters = null;
        }
        sDeviceSyncParameters = null;
        return deviceSyncParameters;
    }

    /**
     * Written by onComplete through setDeviceSyncParameters and read-and-cleared by
     * getDeviceSyncParameters; static, so it outlives the instance that stopped after completing.
     */
    private static DeviceSyncParameters sDeviceSyncParameters;

    /**
     * One listener per service instance, handed to each MeterSyncManager built on the sync thread.
     * onComplete always stops the service; onError does too, except for a recalled device.
     */
    protected final MeterSyncListener mMeterSyncListener = new MeterSyncListener() {

        @Override
        public Activity getActivity() {
            // Gives sync code the app's current main activity, read from the static application.
            return application.getMainActivityInstance();
        }

        @Override
        public void onComplete(final DeviceSyncParameters deviceSyncParameters) {
            // Only meter, Fensalor and pen results broadcast success and a reading count. Any
            // other parameter type goes straight to logging and stopping. The service is stopped
            // on every path through this method.
            if (deviceSyncParameters instanceof MeterSyncParameters || deviceSyncParameters instanceof FensalorSyncParameters || deviceSyncParameters instanceof PenSyncParameters) {
                logger.i("Sync complete");

                // Resets the stored BLE meter units flag to false once a sync of these types
                // succeeds.
                AppPreferences.setBleMeterShouldGetUnits(BleSyncService.this, false);

                Intent successIntent = new Intent("garvelin_action_sync_complete");
                successIntent.putExtra("callerClass",
                        getCallerClass(BleSyncService.this));
                successIntent.putExtra("ble_meter_address", mBluetoothDeviceAddress);

                // Stored before the broadcast goes out, so a receiver reacting to it can already
                // fetch the parameters with getDeviceSyncParameters.
                setDeviceSyncParameters(deviceSyncParameters);
                // Stays -1 for Fensalor syncs, which report no count, so receivers of
                // "num_readings" see -1 rather than 0.
                int numNewReadings = -1;
                if (deviceSyncParameters instanceof MeterSyncParameters) {
                    MeterSyncParameters meterSyncParameters = (MeterSyncParameters) deviceSyncParameters;
                    // Example: a manager that handles background sync and returns 0 readings gets
                    // mShouldNotifyUser forced to false, so no notification is posted. With 3
                    // readings the flag is left as the sync set it.
                    numNewReadings = meterSyncParameters.meterReadings.size();
                    if (numNewReadings == 0
                            && mSyncManager != null
                            && mSyncManager.handlesBackgroundSync()) {
                        meterSyncParameters.mShouldNotifyUser = false;
                    }

                    if (meterSyncParameters.mShouldNotifyUser) {
                        logger.e(Logging.Tags.MIDS, "::bleDebug::hit BleSyncService.onComplete()");
                        // Sets the stored preference that requests a hypo check on start,
                        // alongside the new-readings notification.
                        AppPreferences.setShouldCheckHypoOnStart(getApplicationContext(), true);
                        sendNotification(numNewReadings);
                    }
                } else if (deviceSyncParameters instanceof FensalorSyncParameters) {
                    // Fensalor syncs report no reading count
                } else {
                    // Pen results count doses rather than readings; that count goes out under the
                    // same "num_readings" key.
                    numNewReadings = ((PenSyncParameters) deviceSyncParameters).getNumNewDoses();
                }
                successIntent.putExtra("num_readings", numNewReadings);
                sendBroadcast(successIntent);
                // EventBus counterpart of the broadcast, carrying the address, the completion time
                // in milliseconds and the same count.
                EventBus.getDefault().post(new BleSyncSuccessEvent(mBluetoothDeviceAddress, System.currentTimeMillis(), numNewReadings));
                // After a success, any stored communication error for this device is cleared and
                // the device list is asked to refresh.
                checkIfDeviceListRefreshNeeded();
            }
            // Logging and stopping run for every parameter type, including types that skipped the
            // broadcasts above.
            EventLogging.logDeviceSyncSuccessIfApplicable(mMeterType);
            EventLogging.logDeviceSyncEvent(BleSyncService.this, true, mMeterType, null, mSyncStartDate);
            stopBleService(true);
        }

        // This and the next two callbacks only log; nothing passed in is kept.
        @Override
        public void saveDeviceParameters(DeviceParameters deviceParameters) {
            logger.d("saveDeviceParameters()");
        }

        @Override
        public void setBatteryVoltage(Integer batteryVoltage) {
            logger.d("setBatteryVoltage()");
        }

        @Override
        public void setFirmwareVersion(String firmwareVersion) {
            logger.d("setFirmwareVersion()");
        }

        // Left empty; the sync-started broadcast is sent from connectToDeviceAndStartSync after
        // startSync returns.
        @Override
        public void onSyncStarted() {

        }

        @Override
        public void onSavingToDatabase() {
            logger.d("onSavingToDatabase()");
        }

        @Override
        public void onProgressUpdate(final int objectRes, final int progress, final int max, final MeterSyncProgressState progressState) {
            // The bundle under "progress_bundle" carries object_res, progress, max and
            // progress_state. progress_state is put as Serializable, so MeterSyncProgressState
            // must be serializable.
            Intent intent = new Intent("com.garvelin.library.PROGRESS");
            Bundle bundle = new Bundle();
            bundle.putInt("object_res", objectRes);
            bundle.putInt("progress", progress);
            bundle.putInt("max", max);
            bundle.putSerializable("progress_state", progressState);
            intent.putExtra("progress_bundle", bundle);
            sendBroadcast(intent);
            logger.d("onProgressUpdate(): " + progress + "/" + max);
        }

        @Override
        public void onError(MeterSyncException e) {
            // if there's still loading that needs canceled, do it now
            if (mMeterSyncManager != null) {
                mMeterSyncManager.cancelSync();
            }

            logger.e("Error syncing with meter", e);
            EventLogging.logDeviceSyncEvent(BleSyncService.this, false, mMeterType, e, mSyncStartDate);
            EventBus.getDefault().post(new BleSyncErrorEvent(mBluetoothDeviceAddress));

            // Runs before the error broadcast and may already start an unpair and a pen server
            // sync; its result decides below whether this method stops the service itself.
            boolean devicePaired = checkRecalledDevice(e, mBluetoothDeviceAddress);

            // Data for updating the UI with info about the sync
            Intent intentError = new Intent("garvelin_action_sync_error");
            intentError.putExtra("callerClass", getCallerClass(BleSyncService.this));
            intentError.putExtra("meter_sync_error", e);
            intentError.putExtra("deviceType", mMeterType.name());
            intentError.putExtra("ble_meter_address", mBluetoothDeviceAddress);
            sendBroadcast(intentError);
            // Posts a notification only while running in the foreground, as handleSyncError
            // checks.
            handleSyncError(e);
            // If the device has been recalled, we don't want to keep collecting BLE errors
            if (!devicePaired) {
                // When the device was recalled, stopping is left to the server sync callbacks that
                // checkRecalledDevice started.
                checkBleCommunicationError(e);
                stopBleService(true);
            }
        }

    };

    /**
     * Fetches the adapter from the BLUETOOTH_SERVICE system manager; callers treat a null adapter
     * as Bluetooth being unavailable.
     */
    protected static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only records the icon, address, type and foreground state from the bind intent;
        // it starts no sync.
        notificationIconId = intent.getIntExtra("notificationIcon", -1);
        mBluetoothDeviceAddress = intent.getStringExtra("ble_meter_address");
        String meterType = intent.getStringExtra("meterType");
        try {
            // valueOf throws for a null or unknown name; that case falls back to NO_METER and
            // stops the service.
            mMeterType = SyncDeviceType.valueOf(meterType);
        } catch (Exception e) {
            logger.e("Meter type not set", e);
            mMeterType = SyncDeviceType.NO_METER;
            stopBleService(true);
        }
        // Uses the same foreground rule as onStartCommand, but binding never calls
        // startForeground.
        runningInForeground = intent.hasExtra("restartAsForeground") || intent.getBooleanExtra("isForeground", false);
        mBtAdapter = getBluetoothAdapter(this);
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.i("onCreate BleSyncService, instance : " + this);
    }

    @Override
    public void onDestroy() {
        // Empties the queue and drops the device and adapter references; the static managers and
        // parameters are left in place.
        logger.i("Destroying BleSyncService, instance : " + this);

        mDeviceSyncQueue.clear();
        mBluetoothDevice = null;
        mBtAdapter = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.i("Attempting to start BleSyncService for : " + intent.getStringExtra("meterType")
                + " , BleSyncService instance : " + this);

        // device and mBluetoothDevice read the same extra: device chooses between the queue paths,
        // and mBluetoothDevice is what gets synced.
        BluetoothDevice device = intent.getParcelableExtra("ble_device");
        mNotificationClass = (Class) intent.getSerializableExtra("notificationClass");
        notificationIntentClass = (Class<?>) intent.getSerializableExtra("notificationIntentClass");
        notificationIconId = intent.getIntExtra("notificationIcon", -1);
        mCallerClass = (Class) intent.getSerializableExtra("callerClass");
        mBluetoothDevice = intent.getParcelableExtra("ble_device");
        String meterType = intent.getStringExtra("meterType");
        // Foreground starts before any other check, so even a start that ends in an immediate stop
        // has already called startForeground.
        if (intent.hasExtra("restartAsForeground") || intent.getBooleanExtra("isForeground", false)) {
            startForeground();
            runningInForeground = true;
        } else {
            runningInForeground = false;
        }

        // A start without a device only adjusts foreground state while a sync is queued.
        // restartAsForeground keeps it in the foreground; otherwise stopForeground(true) removes
        // the notification. With an empty queue the service stops without clearing anything.
        if (device == null) {
            logger.i("Device was null...");

            if (mDeviceSyncQueue.size() > 0) {
                logger.i("Device in queue size " + mDeviceSyncQueue.size());
                logger.i("Device in queue : " + mDeviceSyncQueue.get(0).getAddress());

                if (intent.getBooleanExtra("restartAsForeground", false)) {
                    logger.i("Restarting BleSyncService as foreground service");
                } else {
                    stopForeground(true);
                    logger.i("Stopping foreground for BleSyncService");
                }

                return START_NOT_STICKY;
            }
            stopBleService(false);
            return START_NOT_STICKY;
        }

        // A start with a device while another is queued only logs; the running sync continues and
        // the new device is dropped.
        if (mDeviceSyncQueue.size() > 0) {
            logger.i("Device already in queue");
            if (intent.getBooleanExtra("restartAsForeground", false) || intent.getBooleanExtra("isForeground", false))
                logger.d("Restarting BleSyncService as foreground service");
        } else {
            mDeviceSyncQueue.add(device);
            try {
                mMeterType = SyncDeviceType.valueOf(meterType);
            } catch (Exception e) {
                logger.e("Meter type not set", e);
                mMeterType = SyncDeviceType.NO_METER;
                stopBleService(true);
            }
            logger.i("Device type : " + mMeterType.name());

            // Dexcom transmitters take the helper path; every other type goes through the adapter
            // and the stored-list check.
            if (mMeterType != SyncDeviceType.DEXCOM_TRANSMITTER) {
                mBtAdapter = getBluetoothAdapter(this);
                if (mBtAdapter != null && mBluetoothDevice != null) {
                    connectToDeviceAndStartSync(mBluetoothDevice);
                } else {
                    logger.e("Adapter null or Bluetooth device null. Adapter: " + mBtAdapter
                            + " device: " + mBluetoothDevice);
                    stopBleService(true);
                }
            } else {
                ArrayList<String> deviceNames = intent
                        .getStringArrayListExtra("garvelin_ble_device_names");
                if (deviceNames == null || deviceNames.isEmpty()) {
                    logger.i("No Dexcom serial number!");
                    stopBleService(true);
                } else {
                    // Only the first name is used as the transmitter serial number; any further
                    // names are ignored.
                    String serialNumber = deviceNames.get(0);
                    logger.i("Starting dexcom sync for device with serial : " + serialNumber);
                    mSyncStartDate = new Date();
                    // The Dexcom path skips the stored-list and type checks and records the
                    // address directly as the last address and in the sync list.
                    mBluetoothDeviceAddress = mBluetoothDevice.getAddress();
                    sendSyncStartedBroadcast(mBluetoothDeviceAddress);
                    BleMeterStorageManager.putLastBleAddress(this, mMeterType, mBluetoothDeviceAddress);
                    BleMeterStorageManager.putBleAddressToSyncList(this, mMeterType, mBluetoothDeviceAddress);

                    dexcomSyncHelper = new DexcomSyncHelper(this, serialNumber, this,
                            application.getGarvelinBleManager(), notificationIntentClass, notificationIconId,
                            mBluetoothDeviceAddress);

                    // Once the service starts up, if at any point the dexcom sync callback
                    // is not triggered for more than 1 minute, stop service
                    handler.postDelayed(dexcomSyncCheckRunnable, DEXCOM_SYNC_TIMEOUT);

                    dexcomSyncHelper.startSync(mMeterType, new DexcomSyncListener() {
                        @Override
                        public void onError(@NotNull Exception e) {
                            logger.i("Dexcom BLE Sync Error");
                            logger.e(e.getMessage());

                            // The failure is logged as a MeterParserException with
                            // SyncDeviceError.NONE, not as the exception the helper passed in.
                            EventLogging.logDeviceSyncEvent(BleSyncService.this, false, mMeterType, new MeterParserException(SyncDeviceError.NONE, mMeterType), mSyncStartDate);

                            // stop sync service
                            stopBleService(true);
                        }

                        @Override
                        public void onSuccess() {
                            // A successful Dexcom sync always reports a count of 1.
                            EventBus.getDefault().post(new BleSyncSuccessEvent(mBluetoothDeviceAddress, System.currentTimeMillis(), 1));

                            EventLogging.logDeviceSyncEvent(BleSyncService.this, true, mMeterType, null, mSyncStartDate);

                            // Send notification to show expiry date
                            sendDexcomTransmitterNotification();

                            // stop sync service
                            stopBleService(true);
                        }
                    });
                    logger.i("Created dexcomSyncHelper, started sync");
                }
            } // Dexcom

        } // device queue

        // Every path returns START_NOT_STICKY, so the system does not recreate the service with a
        // null intent after killing it.
        return START_NOT_STICKY;
    } // onStartCommand

    /**
     * Only a Fensalor UPLOAD_FAILED error produces a notification; every other error is left
     * without one. When a serial number is stored for the address, it is put on its own line above
     * the message.
     */
    private void handleGenericError(MeterSyncException e) {
        if (e instanceof FensalorDeviceException) {
            FensalorDeviceException fensalorException = (FensalorDeviceException) e;
            if (fensalorException.getError().getBaseError() == BaseError.UPLOAD_FAILED) {
                String serialNumber = BleMeterStorageManager.getSerialNumberForAddress(getApplicationContext(), mBluetoothDeviceAddress);
                String errorMessage;
                if (serialNumber != null && !serialNumber.isEmpty()) {
                    // With a stored serial the message has two lines, the formatted serial line
                    // and then the generic message with the error code; without one it has only
                    // the message.
                    String serialNumberString = String.format(getString(R.string.serial_number_text), serialNumber);
                    errorMessage = serialNumberString + "\n";
                    errorMessage += String.format(getString(R.string.generic_ble_analyzer_error_message), fensalorException.getError().getErrorCode());
                } else {
                    errorMessage = String.format(getString(R.string.generic_ble_analyzer_error_message), fensalorException.getError().getErrorCode());
                }
                // The tap opens the "Home" start fragment under the generic sync error title.
                sendNotificationWithLargeText(getString(R.string.generic_ble_sync_error_title), errorMessage, "Home");
            }
        }
    }

    /**
     * For Dialoq devices DialoqUtility supplies the title and message, and its event logging
     * constant becomes the start fragment. A null pair falls back to handleGenericError, which
     * posts only for a Fensalor upload failure.
     */
    private void handleNovoNordiskSyncError(MeterSyncException e) {
        Pair<String, String> titleAndMessage = DialoqUtility.getTitleAndMessageForError(getApplicationContext(), e, "", true);
        if (titleAndMessage != null) {
            sendNotificationWithLargeText(titleAndMessage.first, titleAndMessage.second, DialoqUtility.getEventLoggingConstants(e));
        } else {
            handleGenericError(e);
        }
    }

    /**
     * Does nothing when the service is not in the foreground or e is null; Dialoq errors take
     * their own path and all others the generic one.
     */
    public void handleSyncError(MeterSyncException e) {
        // Only send a notification if the service is running in the foreground
        if (runningInForeground && e != null) {
            if (mMeterType == SyncDeviceType.NOVO_NORDISK_DIALOQ) {
                handleNovoNordiskSyncError(e);
            } else {
                handleGenericError(e);
            }
        }
    }

    /**
     * Returns the title and message of the latest large-text notification; both are empty strings
     * until one is posted.
     */
    public Pair<String, String> getNotificationData() {
        return new Pair<>(notificationTitle, notificationMessage);
    }

    /**
     * Returns true only for a Fensalor recalled-device error code. In that case the device is
     * unpaired, pens are synced with the server, and the service stops from either server
     * callback. This is why the caller skips its own stop when true is returned.
     */
    public boolean checkRecalledDevice(final MeterSyncException e, final String btDeviceAddress) {

        // Compares the raw error code with the enum ordinal, so the match depends on the
        // declaration order of ErrorCode.
        if (e instanceof FensalorDeviceException && ((FensalorDeviceException) e).getError().getErrorCode() == ErrorCode.ERROR_CODE_DEVICE_RECALLED.ordinal()) {
            // unpair device.
            application.getGarvelinBleManager().removeDeviceAndUnpair(btDeviceAddress);
            // Runs asynchronously after this method has returned true. Both onComplete and onError
            // stop the service; only onComplete broadcasts the recalled-device action.
            ServerSyncUtility.syncInsulinPens(getApplicationContext(), new ServerSyncSession.ServerSyncProgressListener() {
                @Override
                public void onStart(Class<?> callerClass) {

                }

                @Override
                public void onUpdate(int progress, int max) {

                }

                @Override
                public void onComplete() {
                    Intent recalledIntent = new Intent("garvelin_action_recalled_device");
                    sendBroadcast(recalledIntent);
                    stopBleService(true);
                }

                @Override
                public void onError(final Throwable error) {
                    error.printStackTrace();
                    stopBleService(true);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Called after a successful sync; it broadcasts a refresh only when an error was stored for
     * this type and address.
     */
    public void checkIfDeviceListRefreshNeeded() {
        if (AppPreferences.getBleCommunicationError(getApplicationContext(), mMeterType, mBluetoothDeviceAddress) != null) {
            AppPreferences.clearBleCommunicationError(getApplicationContext(), mMeterType, mBluetoothDeviceAddress);

            Intent refreshIntent = new Intent("garvelin_action_refresh_device_list");
            sendBroadcast(refreshIntent);
        }
    }

    /**
     * Records an error only for a BluetoothDeviceException on a Dialoq device, and only once the
     * address and type are set; other errors leave preferences untouched.
     */
    public void checkBleCommunicationError(final MeterSyncException e) {
        if (mBluetoothDeviceAddress != null && mMeterType != null) {
            if (e instanceof BluetoothDeviceException && mMeterType == SyncDeviceType.NOVO_NORDISK_DIALOQ) {
                // Save the latest communication error in preferences
                BleCommunicationError bleCommunicationError = new BleCommunicationError(mMeterType, mBluetoothDeviceAddress, e.getMessage());
                AppPreferences.setBleCommunicationError(getApplicationContext(), bleCommunicationError);

                // Force a broadcast to trigger an update to the device list
                Intent refreshIntent = new Intent("garvelin_action_refresh_device_list");
                sendBroadcast(refreshIntent);
            }
        }
    }

    /**
     * Checks run on the calling thread: the device must be in the stored list and match its stored
     * type. The address is then recorded, and the manager is built and started on a new thread.
     */
    protected void connectToDeviceAndStartSync(BluetoothDevice bluetoothDevice) {

        String deviceName = bluetoothDevice.getName();
        final String btDeviceAddress = bluetoothDevice.getAddress();

        String lastBleAddress = null;

        // Only sync devices whose address is in the stored BLE meter list
        Set<String> bleMeters = AppPreferences.getBleMeters(this);
        // Each stored entry is wrapped in StoredBleAddress to get its address. The raw entry that
        // matches is kept in lastBleAddress for the type lookup; if several match, the last one
        // visited wins.
        List<String> storedBleMeters = new ArrayList<>(bleMeters.size());
        for (String storedBleAddress : bleMeters) {
            StoredBleAddress storedBleMeter = new StoredBleAddress(this, storedBleAddress);
            String address = storedBleMeter.getAddress();

            if (address.equals(btDeviceAddress)) {
                lastBleAddress = storedBleAddress;
            }

            storedBleMeters.add(address);
        }

        // A device missing from the stored list stops the service and clears the queue without any
        // connection attempt.
        if (!storedBleMeters.contains(btDeviceAddress)) {
            stopBleService(true);
            return;
        }

        logger.d(addCaller("Attempting to connect to Bluetooth device: " + deviceName + " address : " + btDeviceAddress));

        // Example: the intent names one type but the stored entry for this address maps to
        // another, so the sync is aborted and the queue cleared.
        final SyncDeviceType syncDeviceType = BleMeterStorageManager.getSyncDeviceForAddress(this, lastBleAddress);
        if (syncDeviceType != mMeterType) {
            logger.e("SyncDeviceType not equal to last synced, aborting...");
            logger.e("mMeterType : " + mMeterType);
            logger.e("syncDeviceType : " + syncDeviceType);
            stopBleService(true);
            return;
        }

        mBluetoothDeviceAddress = btDeviceAddress;
        BleMeterStorageManager.putLastBleAddress(this, syncDeviceType, mBluetoothDeviceAddress);
        BleMeterStorageManager.putBleAddressToSyncList(this, syncDeviceType, mBluetoothDeviceAddress);

        // Any exception while building or starting the sync is caught here, logged with the device
        // name and address, and stops the service.
        Thread syncThread = new Thread(() -> {
            try {
                EventLogging.putOneShotParameterOnce(EventLoggingConstants.EventProperty.BACKGROUND_SYNC, true);
                SyncDevice syncDevice = SyncDeviceFactory.buildSyncDevice(mMeterType, null, BleSyncService.this);
                mMeterSyncManager = new MeterSyncManager(mMeterSyncListener, BleSyncService.this, true);
                mSyncManager = SyncManager.createInstance(BleSyncService.this,
                        mMeterSyncManager, syncDevice, false);

                // Each known manager type takes the address through its own setter; any other type
                // gets no address.
                if (mSyncManager instanceof StandardBluetoothSyncManager) {
                    StandardBluetoothSyncManager.Params mParams = new StandardBluetoothSyncManager.Params();
                    mParams.address = btDeviceAddress;
                    mParams.gatt = null;
                    ((StandardBluetoothSyncManager) mSyncManager).setParams(mParams);
                } else if (mSyncManager instanceof AconMeterSyncManager) {
                    ((AconMeterSyncManager) mSyncManager).setAddress(btDeviceAddress);
                } else if (mSyncManager instanceof LillyTempoSyncManager) {
                    ((LillyTempoSyncManager) mSyncManager).setAddress(btDeviceAddress);
                } else if (mSyncManager instanceof FensalorBleGattSyncManager) {
                    ((FensalorBleGattSyncManager) mSyncManager).setAddress(btDeviceAddress);
                }
                // Marking it as a background sync is what lets onComplete mute the notification
                // when no readings arrive.
                mSyncManager.setHandlesBackgroundSync(true);
                syncDevice.setSyncHandler(mSyncManager);
                mSyncManager.startSync(syncDevice);
                // The start date and the started broadcast come only after startSync returns; an
                // exception thrown before this point sets neither.
                mSyncStartDate = new Date();
                sendSyncStartedBroadcast(btDeviceAddress);
            } catch (Exception e) {
                logger.e("Error syncing with device: " + deviceName + "[" + btDeviceAddress +"]", e);
                stopBleService(true);
            }
        });

        syncThread.start();
    }

    /**
     * Example: with a caller class set, the message becomes the class text, then "::", then the
     * message; with none it is unchanged.
     */
    protected String addCaller(String message) {
        return mCallerClass == null ? message : mCallerClass + "::" + message;
    }

    /**
     * false is passed only when a start arrives with no device and an empty queue. A Dexcom
     * timeout check and helper are cancelled before stopSelf.
     */
    private void stopBleService(boolean shouldClearQueue) {
        logger.i("Stopping BleSyncService, instance : " + this);

        if (shouldClearQueue)
            mDeviceSyncQueue.clear();

        // Shutdown Dexcom helper service!
        if (dexcomSyncHelper != null) {
            handler.removeCallbacks(dexcomSyncCheckRunnable);
            dexcomSyncHelper.stopSync();
        }

        stopSelf();
    }

    private void sendSyncStartedBroadcast(String address) {
        Intent syncStartedIntent = new Intent("garvelin_action_sync_started");
        syncStartedIntent.putExtra("ble_meter_address", address);
        sendBroadcast(syncStartedIntent);
    }

    /**
     * toString gives readable text for each value; the final empty string is reached only for a
     * value without a case.
     */
    public enum PairingResult {
        BLE_UNAVAILABLE,
        INITIAL_RESET,
        DISCONNECTED,
        SUCCESS,
        NO_DEVICES_FOUND,
        MORE_THAN_ONE_DEVICE_FOUND,
        DEVICE_NOT_SAME_AS_PAIRED;

        @Override
        public String toString() {
            switch (this) {
                case BLE_UNAVAILABLE:
                    return "BLE is not available on this device";
                case INITIAL_RESET:
                    return "Initial reset by service";
                case DISCONNECTED:
                    return "Device disconnected";
                case SUCCESS:
                    return "Success";
                case NO_DEVICES_FOUND:
                    return "No devices found";
                case MORE_THAN_ONE_DEVICE_FOUND:
                    return "More than one device found";
                case DEVICE_NOT_SAME_AS_PAIRED:
                    return "Available device is not the same as paired";
            }

            return "";
        }
    }

    /**
     * False when there is no adapter or it is disabled.
     */
    public static boolean isBluetoothOn(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * This and the next three static helpers let code in the same package reach this instance's
     * private members.
     */
    static Class getCallerClass(BleSyncService service) {
        return service.mCallerClass;
    }

    static void notifyNewReadings(BleSyncService service, final int numReadings) {
        service.sendNotification(numReadings);
    }

    static void requestStopBleService(BleSyncService service, final boolean shouldClearQueue) {
        service.stopBleService(shouldClearQueue);
    }

    static void setDeviceSyncParameters(DeviceSyncParameters deviceSyncParameters) {
        sDeviceSyncParameters = deviceSyncParameters;
    }

    // Dexcom stuff //

    public String notificationTitle = "";
    /**
     * Overwritten by each sendNotificationWithLargeText call and read through getNotificationData.
     */
    public String notificationMessage = "";

    /**
     * Only 0, 1 or 5 days left produce a notification, and only when that count differs from the
     * last one notified. Example: at 5 days it posts once, a later sync still at 5 posts nothing,
     * and at 1 it posts again. For 2 to 4 or negative counts the ids stay 0 and nothing is posted.
     */
    public void sendDexcomTransmitterNotification() {
        int daysLeft = AppPreferences.getDexcomTransmitterDaysUntilExpiration(this);
        int lastDaysInNotification = AppPreferences.getDexcomTransmitterLastNotificationSent(this);

        // Only show notification for 5 days or less until expiry
        if (daysLeft <= 5) {

            int notificationTitleStringId = 0;
            int notificationMessageStringId = 0;

            switch (daysLeft) {
                case 0:
                    notificationTitleStringId = R.string.dexcom_expiry_notification_expired_title;
                    notificationMessageStringId = R.string.dexcom_expiry_notification_expired;
                    break;
                case 1:
                    notificationTitleStringId = R.string.dexcom_expiry_notification_one_day_title;
                    notificationMessageStringId = R.string.dexcom_expiry_notification_one_day;
                    break;
                case 5:
                    notificationTitleStringId = R.string.dexcom_expiry_notification_five_days_title;
                    notificationMessageStringId = R.string.dexcom_expiry_notification_five_days;
                    break;
            }

            // If there's a message to be shown and the days left are different than the ones previously notified
            if (notificationTitleStringId != 0 && notificationMessageStringId != 0 && lastDaysInNotification != daysLeft) {
                // Save days left for last notification
                AppPreferences.setDexcomTransmitterLastNotificationSent(this, daysLeft);

                sendNotificationWithLargeText(
                        getString(notificationTitleStringId),
                        getString(notificationMessageStringId),
                        "Sync splash"
                );
            }
        }
    }

    /**
     * The reading count is formatted into the new-readings string, and a tap opens the "Home"
     * fragment.
     */
    private void sendNotification(final int numNewReadings) {
        String message = String.format(getApplicationContext().getString(R.string.new_readings_received_meter), numNewReadings);

        // Notification bundle
        Bundle extras = new Bundle();
        extras.putString("startFragment", "Home");

        sendNotification(message, null, extras);
    }

    /**
     * Records the title and message for getNotificationData and shows the full message in the
     * expanded big-text style.
     */
    public void sendNotificationWithLargeText(String title, String message, String startFragment) {
        notificationTitle = title;
        notificationMessage = message;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "garvelin_notif_channel")
                .setSmallIcon(notificationIconId)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(message)
                )
                .setAutoCancel(true);

        // Notification bundle
        Bundle extras = new Bundle();
        extras.putString("startFragment", startFragment);

        sendNotification(message, builder, extras);
    }

    /**
     * Without a builder, a default one uses the app name as title and the message parsed as HTML.
     * The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so a newer notification for
     * the same activity replaces the extras of an earlier one's intent.
     */
    private void sendNotification(String message, NotificationCompat.Builder builder, Bundle extras) {
        String appName = this.getString(R.string.garvelin);

        // Build a default notification if none was passed in
        if (builder == null) {
            builder = new NotificationCompat.Builder(this, "garvelin_notif_channel")
                    .setSmallIcon(notificationIconId)
                    .setContentTitle(appName)
                    .setContentText(Html.fromHtml(message))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setAutoCancel(true);
        }

        // App intent
        if (mNotificationClass != null) {
            Intent i = new Intent(this, mNotificationClass);

            if (extras != null) {
                i.putExtras(extras);
            }

            PendingIntent mainActivity = PendingIntent.getActivity(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(mainActivity);
        }

        NotificationUtil.post(this, builder.build());
        logger.d(message);
    }

    /**
     * Builds the foreground notification through BleSyncUtility and launches it with notification
     * id 1; both callbacks passed along do nothing.
     */
    private void startForeground() {
        mNotification = BleSyncUtility.INSTANCE.getNotification(this, notificationIntentClass, notificationIconId);
        ServiceExtensionsKt.launchConnectedDeviceForegroundService(
                this, mNotification, 1,
                () -> Unit.INSTANCE,
                () -> Unit.INSTANCE
        );
    }

    /**
     * Gives in-process clients a direct reference to this service instance.
     */
    public class LocalBinder extends Binder {

        public BleSyncService getService() {
            return BleSyncService.this;
        }

    }

}
