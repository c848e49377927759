/*
 * Base for a single device sync session: the static createInstance factory picks a concrete
 * subclass from the device type and transport, and the SyncHandler callbacks onComplete, onError
 * and onProgressChanged forward results to the owning MeterSyncManager. Vendor-specific result
 * types are passed on directly. Meter, pump and CGM results get hypo detection and are then either
 * prepared in memory when caching is on or saved through SaveDeviceSyncData. Completion, errors
 * the device does not absorb, and cancellation with a device present all run cleanUpSync to stop
 * the DeviceCommunication before MeterSyncManager hears onFinishSync. The connectionEstablished
 * flag, raised by subclasses, decides whether the device is told about a cancellation.
 */
package com.garvelin.devicesync.metersync;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;
import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.gkmodels.GKSyncEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmObject;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.R;
import com.garvelin.devicesync.ble.BleSyncService;
import com.garvelin.devicesync.meter.NfcSyncDevice;
import com.garvelin.devicesync.meter.Novopen;
import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.acon.AconMeterSyncManager;
import com.garvelin.devicesync.metersync.audio.AudioMeterSyncManager;
import com.garvelin.devicesync.metersync.bluetooth.BluetoothMeterSyncManager;
import com.garvelin.devicesync.metersync.bluetooth.DexcomTransmitterSyncManager;
import com.garvelin.devicesync.metersync.bluetooth.StandardBluetoothSyncManager;
import com.garvelin.devicesync.metersync.fensalor.FensalorBleGattSyncManager;
import com.garvelin.devicesync.metersync.fensalor.FensalorSyncParameters;
import com.garvelin.devicesync.metersync.fensalor.NfcSyncManager;
import com.garvelin.devicesync.metersync.fensalor.NfcSyncParameters;
import com.garvelin.devicesync.metersync.fensalor.NovopenSyncManager;
import com.garvelin.devicesync.metersync.insulet.InsuletMeterSyncManager;
import com.garvelin.devicesync.metersync.insulet.InsuletSyncParameters;
import com.garvelin.devicesync.metersync.lilly.LillyTempoSyncManager;
import com.garvelin.devicesync.metersync.medtronic.MedtronicSyncManager;
import com.garvelin.devicesync.metersync.medtronic.MedtronicSyncParameters;
import com.garvelin.devicesync.metersync.usb.UsbCommunicationParameters;
import com.garvelin.devicesync.metersync.usb.UsbSyncManager;
import com.garvelin.devicesync.metersync.usb.verio.VerioUsbSyncManager;
import com.garvelin.devicesync.receiver.TransportStatusReceiver;
import com.garvelin.devicesync.util.HypoDetectionUtility;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.localpersistence.util.ClockSyncUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.AudioCableUnpluggedException;
import com.garvelin.util.exception.MeterParserException;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.SyncDeviceError;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class SyncManager implements SyncHandler {

    protected static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * Static and public, so it is shared by every instance; within this class it is only read, via
     * getLatestReadings.
     */
    public static List<GKReading> sLatestReadings;

    /**
     * Transport channel that cleanUpSync stops when it is non-null; this class never assigns it,
     * so it stays null unless a subclass sets it.
     */
    protected DeviceCommunication deviceCommunication;

    protected final MeterSyncManager meterSyncManager;

    /**
     * Device being synced; cancelSync, onError and handleMeterSyncException check it for null
     * before notifying it, and cancelSync only logs a warning when it is null.
     */
    protected SyncDevice syncDevice;

    // Operating Mode

    protected boolean mHandlesBackgroundSync = false;
    /**
     * Set only by createInstance; when true, onComplete prepares meter, pump or CGM results in
     * memory and returns them to MeterSyncManager instead of writing them through
     * SaveDeviceSyncData.
     */
    private boolean mCacheData;

    /**
     * Starts false and is only ever set to true, by connectionEstablished(); cancelSync skips the
     * device's onSyncCancelled call while it is false.
     */
    private boolean connectionEstablished = false;

    private Context saveContext;

    protected SyncManager(Context context, MeterSyncManager meterSyncManager) {
        saveContext = context;
        this.meterSyncManager = meterSyncManager;
    }

    /**
     * Returns true only when at least one non-soft-deleted meter is stored and none has this
     * serial number. With no stored meters it returns false, so the very first meter never
     * triggers the confirmation dialog in saveData; a SQLException also yields false. Example:
     * stored serials A and B with incoming C gives true, while incoming A gives false.
     */
    private boolean checkIfNewMeter(String serialNumber) {
        try {
            List<GKMeter> allMeters = DatabaseHelper.getHelper(getContext()).getMeterDao().queryBuilder().where()
                    .eq("softDeleted", false).query();
            for (GKMeter meter : allMeters) {
                if (meter.serialNumber.equals(serialNumber)) {
                    return false;
                }
            }
            return !allMeters.isEmpty();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Chooses the SyncManager subclass for a device and copies cacheData onto it. Test meter, CGM
     * and pen types always get AudioMeterSyncManager and return before the transport switch and
     * the device-type event parameter. Otherwise the transport type drives the choice. The result
     * can be null when the default branch finds neither a stored Bluetooth address nor an
     * available audio transport, and callers receive that null.
     */
    public static SyncManager createInstance(Context saveContext, MeterSyncManager msm, SyncDevice syncDevice, boolean cacheData) {
        SyncManager smm = null;

        if (syncDevice.syncDeviceType == SyncDeviceType.TEST_METER
                || syncDevice.syncDeviceType == SyncDeviceType.TEST_CGM
                || syncDevice.syncDeviceType == SyncDeviceType.TEST_INSULIN_PEN){
            smm = new AudioMeterSyncManager(saveContext, msm);
            smm.mCacheData = cacheData;
            return smm;
        }

        switch (syncDevice.getTransportType()) {
            case USB:
                smm = new UsbSyncManager(saveContext, msm, UsbCommunicationParameters.getCommParamsAsUsb(syncDevice));
                EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.SYNC_TYPE, "USB");
                break;
            case BLUETOOTH:
                // Tempo buttons are tested first, then a fixed list of GATT meter types, then the
                // Dexcom transmitter; any other Bluetooth device falls through to
                // StandardBluetoothSyncManager, and all of them are logged as BLE Device.
                if (syncDevice.syncDeviceType == SyncDeviceType.TEMPO_SMART_BUTTON) {
                    smm = new LillyTempoSyncManager(saveContext, syncDevice, msm);
                } else if (syncDevice.syncDeviceType == SyncDeviceType.WAVESENSE_JAZZ_WIRELESS
                        || syncDevice.syncDeviceType == SyncDeviceType.NOVO_NORDISK_DIALOQ
                        || syncDevice.syncDeviceType == SyncDeviceType.NIPRO_4SURE_SMART
                        || syncDevice.syncDeviceType == SyncDeviceType.NIPRO_4SURE_SMART_DUO
                        || syncDevice.syncDeviceType == SyncDeviceType.ASCENSIA_CONTOUR_NEXT_BLE
                        || syncDevice.syncDeviceType == SyncDeviceType.BIOSYS_VTRUST_TD_4279D
                        || syncDevice.syncDeviceType == SyncDeviceType.CARESENS_DUAL
                        || syncDevice.syncDeviceType == SyncDeviceType.FINE_TEST_LITE_SMART
                        || syncDevice.syncDeviceType == SyncDeviceType.KETO_MOJO_GK_PLUS
                        || syncDevice.syncDeviceType == SyncDeviceType.KETO_MOJO_GKI
                        || syncDevice.syncDeviceType == SyncDeviceType.ON_CALL_SURE_SYNC
                        || syncDevice.syncDeviceType == SyncDeviceType.ASCENSIA_CONTOUR_PLUS_ONE
                        || syncDevice.syncDeviceType == SyncDeviceType.EMBRACE_WAVE_PLUS
                        || syncDevice.syncDeviceType == SyncDeviceType.ISENS_NO_CODING1_PLUS) {
                    smm = new FensalorBleGattSyncManager(saveContext, syncDevice, msm);
                } else if (syncDevice.syncDeviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
                    smm = new DexcomTransmitterSyncManager(saveContext, msm);
                } else {
                    smm = new StandardBluetoothSyncManager(null, syncDevice, msm);
                }
                EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.SYNC_TYPE, "BLE Device");
                break;
            // Insulet, Medtronic and Verio USB sessions are all logged with the sync type USB, the
            // same as plain USB.
            case INSULET:
                smm = new InsuletMeterSyncManager(saveContext, msm);
                EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.SYNC_TYPE, "USB");
                break;
            case MEDTRONIC:
                smm = new MedtronicSyncManager(saveContext, msm);
                EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.SYNC_TYPE, "USB");
                break;
            case VERIO_USB:
                smm = new VerioUsbSyncManager(saveContext, msm, UsbCommunicationParameters.getCommParamsAsUsb(syncDevice));
                EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.SYNC_TYPE, "USB");
                break;
            // Unlike the other branches, this one records no SYNC_TYPE parameter.
            case ACON_BLE:
                smm = new AconMeterSyncManager(saveContext, syncDevice, msm);
                break;
            case NFC_PLATE:
                // Novopen is checked before the general NfcSyncDevice case, so a Novopen always
                // gets NovopenSyncManager; an NFC_PLATE device that is neither throws
                // IllegalArgumentException instead of returning null.
                if (syncDevice instanceof Novopen) {
                    smm = new NovopenSyncManager(saveContext, (Novopen) syncDevice, msm);
                } else if (syncDevice instanceof NfcSyncDevice) {
                    smm = new NfcSyncManager<>(saveContext, (NfcSyncDevice) syncDevice, msm);
                } else {
                    throw new IllegalArgumentException("Unsupported sync manager for NFC device: " + syncDevice);
                }
                break;
            default:
                // check to see if any pre-paired bluetooth devices are available
                TransportStatusReceiver tsr = TransportStatusReceiver.getInstance();

                // A stored Bluetooth address takes priority over an audio connection; when neither
                // is available no branch assigns smm, so null is returned.
                if (AppPreferences.getBluetoothAddress(msm.getContext()) != null) {
                    smm = new BluetoothMeterSyncManager(saveContext, msm);
                    EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.SYNC_TYPE, "MSB");
                } else if (tsr.isTransportAvailable(TransportType.AUDIO, msm.getContext(), true)) {
                    smm = new AudioMeterSyncManager(saveContext, msm);
                    EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.SYNC_TYPE, "Audio");
                }
        }

        String deviceTypeString;
        // Pump is tested before CGM, so a type that reports both is logged as Insulin Pump;
        // anything else is logged as Meter.
        if (syncDevice.syncDeviceType.isPump()) {
            deviceTypeString = "Insulin Pump";
        } else if (syncDevice.syncDeviceType.isCgm()) {
            deviceTypeString = "CGM";
        } else {
            deviceTypeString = "Meter";
        }
        EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.DIABETES_DEVICE_TYPE, deviceTypeString);
        // Guards against the null result of the default branch.
        if (smm != null) {
            smm.mCacheData = cacheData;
        }
        return smm;
    }

    /**
     * Called by subclasses once the link with the device is up; nothing in this class resets the
     * flag, so it stays true for the rest of the instance's life.
     */
    protected void connectionEstablished() {
        connectionEstablished = true;
    }

    /**
     * Called when syncing has completed. Cleans up and notifies {@link #meterSyncManager}.
     *
     */
    private void finishSync() {
        // The channel is stopped first, so the manager never hears the sync finished while
        // communication is still running.
        cleanUpSync();

        meterSyncManager.onFinishSync();
    }

    /**
     * Saves meter, pump or CGM results through SaveDeviceSyncData, built with the main activity
     * from BleSyncService when one exists and otherwise with the MeterSyncManager context. When
     * getContext() is an Activity, the work moves to the UI thread. There, a meter result whose
     * serial is new per checkIfNewMeter shows a confirmation dialog, and only Continue runs the
     * save. Without an Activity the save runs at once on the current thread, with no dialog.
     */
    private void saveData(final DeviceClientSyncParameters parameters) {
        Context context;
        Context appContext = BleSyncService.application.getMainActivityInstance();
        if (appContext == null) {
            context = meterSyncManager.getContext();
        } else {
            context = appContext;
        }
        final SaveDeviceSyncData data = new SaveDeviceSyncData(context, this, parameters);
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(() -> {
                if (parameters instanceof MeterSyncParameters) {
                    if (checkIfNewMeter(((MeterSyncParameters) parameters).gkMeter.serialNumber)) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.new_meter_detected)
                                .setMessage(R.string.to_add_this_data)
                                .setPositiveButton(R.string.continue_text, (dialogInterface, i) -> data.execute())
                                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                                    // Cancelling skips the save and reports completion with null
                                    // parameters, then closes the activity.
                                    meterSyncManager.onComplete(null);
                                    if (getContext() instanceof Activity) {
                                        ((Activity) getContext()).finish();
                                    }
                                })
                                .show();
                    } else {
                        data.execute();
                    }
                } else {
                    data.execute();
                }
            });
        } else {
            data.execute();
        }
    }

    /**
     * Collects every object from a meter or CGM result into one list, prepares the device object
     * and each entry with the result's modificationTime, and stamps each entry with the new sync
     * event's timestamp. Null medication and food lists are replaced on the parameters object
     * itself. For any other parameter type, such as pump results, the list stays empty, units stay
     * NOT_SET and the timestamp stays null. A sync event is still created and the units are still
     * sent in that case.
     */
    private void prepareCachedDataForSaving(DeviceClientSyncParameters parameters) {
        BloodGlucoseUnits units = BloodGlucoseUnits.NOT_SET;
        List<GKObject> readings = new ArrayList<>();
        Long modificationTimestamp = null;

        if (parameters instanceof MeterSyncParameters) {
            MeterSyncParameters meterParameters = (MeterSyncParameters) parameters;
            units = meterParameters.units;
            modificationTimestamp = meterParameters.modificationTime;
            DatabaseHelper.prepareObjectForSaving(getContext(), meterParameters.gkMeter, modificationTimestamp, true);

            readings.addAll(meterParameters.meterReadings);

            // initialize medications and food (if null)
            if (meterParameters.meterMedications == null) {
                meterParameters.meterMedications = new ArrayList<>();
            }
            readings.addAll(meterParameters.meterMedications);

            if (meterParameters.meterFoods == null) {
                meterParameters.meterFoods = new ArrayList<>();
            }
            readings.addAll(meterParameters.meterFoods);
        } else if (parameters instanceof CgmSyncParameters) {
            CgmSyncParameters cgmParameters = (CgmSyncParameters) parameters;
            units = cgmParameters.units;
            modificationTimestamp = cgmParameters.modificationTime;
            DatabaseHelper.prepareObjectForSaving(getContext(), cgmParameters.cgm, modificationTimestamp, true);

            readings.addAll(cgmParameters.egvs);
            readings.addAll(cgmParameters.carbsEvents);
            readings.addAll(cgmParameters.cgmMeterReadings);
            readings.addAll(cgmParameters.healthEvents);
            readings.addAll(cgmParameters.insulinEvents);
            readings.addAll(cgmParameters.exerciseEvents);

            // Links each CGM entry to its parent device by guid; the cast requires every entry in
            // these six lists to be a GKCgmObject.
            for (GKObject go: readings) {
                ((GKCgmObject) go).setCgmGuid(cgmParameters.cgm.guid);
            }
        }

        // The event is created before the loop so that each entry can copy its syncTimestamp,
        // which keeps all saved objects aligned with the single event.
        parameters.syncEvent = GKSyncEvent.create(
                meterSyncManager.getContext(), parameters.getDevice(), parameters.syncTimestamp, AppPreferences.getServerOffset(getContext()));

        for (GKObject readingToSave : readings) {
            readingToSave.syncTimestamp = parameters.syncEvent.syncTimestamp;
            DatabaseHelper.prepareObjectForSaving(getContext(), readingToSave, modificationTimestamp, true);
        }

        // Now that all of the objects have been prepared for serialization, send up the units to update UI
        meterSyncManager.setUnits(units);
    }

    /**
     * Cancels syncing (e.g., a user clicks cancel after syncing has started)
     */
    public synchronized void cancelSync() {
        // Cancel the sync if a meter was detected by a user click
        if (syncDevice != null) {
            logger.d(Logging.Tags.NONE, "** Sync cancelled **");

            // If a sync is cancelled prior to connection being established the firmware comm
            // protocol is not set and ACK/NACK's cannot be sent.
            if (isConnectionEstablished()) {
                // Passes isConnectionEstablished(), which is always true inside this guard.
                syncDevice.onSyncCancelled(isConnectionEstablished());
            }

            // Cleanup and the onFinishSync notice run whether or not a connection was established;
            // with a null device neither runs.
            finishSync();
        } else {
            logger.w(Logging.Tags.NONE, "cancelSync() called with a null meter");
        }
    }

    @Override
    public boolean checkUnits(BloodGlucoseUnits units) {
        return meterSyncManager.checkUnits(units);
    }

    /**
     * Hook method for cleanup tasks. Called when syncing has completed for any reason.
     */
    void cleanUpSync() {
        // Package-private, so only classes in this package can override it; the null check covers
        // subclasses that never set a channel.
        if (deviceCommunication != null) {
            deviceCommunication.stopCommunication();
        }
    }

    public Activity getActivity() {
        return meterSyncManager.getActivity();
    }

    protected DeviceCommunication getDeviceCommunication() {
        return deviceCommunication;
    }

    public static List<GKReading> getLatestReadings() {
        return sLatestReadings;
    }

    public SyncDevice getMeter() {
        return syncDevice;
    }

    /**
     * Parse errors leave the device un-notified, while every other exception calls onSyncCancelled
     * with the current connection flag. finishSync(exception) runs in all cases, including a null
     * device, so MeterSyncManager always hears about the failure.
     */
    protected void handleMeterSyncException(MeterSyncException exception) {
        if (syncDevice != null) {
            // Only notify the meter of the cancellation when the error was not a parsing error
            if (!(exception instanceof MeterParserException)) {
                syncDevice.onSyncCancelled(isConnectionEstablished());
            }
        } else {
            logger.w(Logging.Tags.NONE, "handleMeterSyncException called with a null meter");
        }

        finishSync(exception);
    }

    public boolean handlesBackgroundSync() {
        return mHandlesBackgroundSync;
    }

    boolean isConnectionEstablished() {
        return connectionEstablished;
    }

    @Override
    public void onComplete(DeviceSyncParameters parameters) {
        // Cleanup and onFinishSync happen before any result handling, so the device channel is
        // already stopped when the data is processed or saved.
        finishSync();

        // Handle any additional post parsing steps for a completed sync session
        if (parameters instanceof InsuletSyncParameters) {
            meterSyncManager.onComplete(parameters);
        } else if (parameters instanceof MedtronicSyncParameters) {
            meterSyncManager.onComplete(parameters);
        } else if (parameters instanceof NfcSyncParameters) {
            meterSyncManager.onComplete(parameters);
        } else if (parameters instanceof FensalorSyncParameters) {
            meterSyncManager.onComplete(parameters);
        } else if (parameters instanceof LillyTempoSyncParameters) {
            meterSyncManager.onComplete(parameters);
        } else if ((parameters instanceof MeterSyncParameters)
                || (parameters instanceof PumpSyncParameters)
                || (parameters instanceof CgmSyncParameters)) {
            DeviceClientSyncParameters actualParameters = (DeviceClientSyncParameters)parameters;

            // CGM results leave readings null, so they never go through hypo detection.
            List<? extends GKReadingEntry> readings = null;
            if (parameters instanceof MeterSyncParameters) {
                readings = ((MeterSyncParameters) parameters).meterReadings;
            } else if (parameters instanceof PumpSyncParameters) {
                readings = ((PumpSyncParameters) parameters).readings;
            }

            // Don't do hypo detection for kiosk mode
            if (!AppPreferences.KioskPreferences.isKioskMode(getContext()) && readings != null) {
                // Kiosk mode skips detection and leaves hypoDetectionResult unset.
                HypoDetectionUtility.HypoDetectionResult hypoDetectionResult = HypoDetectionUtility
                        .performHypoDetection(getContext(), readings);

                actualParameters.hypoDetectionResult = hypoDetectionResult;
                logger.d("New or modified hypo events detected: " + hypoDetectionResult.modifiedHypos.size());
                logger.d("New hypos: " + hypoDetectionResult.newHypos.size());
            }

            // Cached results go back to MeterSyncManager in memory; otherwise onSavingToDatabase
            // is signalled before the save starts.
            if (mCacheData) {
                prepareCachedDataForSaving(actualParameters);

                meterSyncManager.onComplete(actualParameters);
            } else {
                meterSyncManager.onSavingToDatabase();
                if (mHandlesBackgroundSync) {
                    // In background mode the save waits until ClockSyncUtility has refreshed the
                    // server offset, and then runs inside its callback.
                    ClockSyncUtility.updateServerOffset(getContext(), () -> saveData(actualParameters));
                } else {
                    saveData(actualParameters);
                }
            }
        }
    }

    @Override
    public void onError(MeterSyncException exception) {
        // A pulled audio cable clears the device's sleep flag, and the sync is still ended below.
        if (exception instanceof AudioCableUnpluggedException) {
            // Don't put the meter to sleep in this case
            if (syncDevice != null) {
                syncDevice.setPutTransportDeviceToSleep(false);
            }
        }
        if (exception instanceof MeterParserException) {
            MeterParserException parseException = (MeterParserException) exception;

            // If we didn't receive a response from the meter inform the meter to abort.
            if (parseException.getMeterError() == SyncDeviceError.TIMEOUT) {
                if (syncDevice != null) {
                    MeterSyncProtocol.SyncProtocolError protocolError = validateTimeoutError(parseException.getMeterError());

                    boolean errorHandled = syncDevice.onSyncError(protocolError);
                    if (errorHandled) {
                        return;
                    }
                } else {
                    logger.w(Logging.Tags.NONE, "onError() called with a null meter");
                }
            }
        }

        // Reached for all other errors and for timeouts the device did not absorb.
        handleMeterSyncException(exception);
    }

    @Override
    public void onProgressChanged(int downloadProgress, int totalPackets, int lastPacketLength) {
        // Every progress report is tagged DOWNLOADING; this class reports no other state.
        meterSyncManager.onProgressChanged(downloadProgress, totalPackets, lastPacketLength, MeterSyncListener.MeterSyncProgressState.DOWNLOADING);
    }

    /**
     * Decides, at completion, whether saving waits for a server offset update.
     */
    public void setHandlesBackgroundSync(boolean handlesBackgroundSync) {
        mHandlesBackgroundSync = handlesBackgroundSync;
    }

    /**
     * Starts syncing with the specified meter.
     *
     * @param meter a {@link SyncDevice} to communicate with
     */
    public abstract void startSync(SyncDevice meter);

    /**
     * Hook method that allows subclasses of {@link SyncManager} to return a more appropriate type
     * of {@link MeterSyncProtocol.SyncProtocolError}.
     *
     * @param meterSyncError the timeout error detected by the core of the system,
     *                       represented as a {@link SyncDeviceError}
     * @return the respective {@link MeterSyncProtocol.SyncProtocolError} for the current type of {@link SyncManager}
     */
    MeterSyncProtocol.SyncProtocolError validateTimeoutError(SyncDeviceError meterSyncError) {
        // The default is TIMEOUT
        return MeterSyncProtocol.SyncProtocolError.TIMEOUT;
    }

    /**
     * Called when syncing has completed due to an error.
     *
     * @param e the {@link MeterSyncException} that was caught
     */
    private void finishSync(MeterSyncException e) {
        // Same order as finishSync(): stop the channel first, then pass the exception to
        // MeterSyncManager.
        cleanUpSync();

        meterSyncManager.onFinishSync(e);
    }
}
