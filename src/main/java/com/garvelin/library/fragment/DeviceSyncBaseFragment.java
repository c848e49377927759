package com.garvelin.library.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.devicesync.metersync.DeviceSyncParameters;
import com.garvelin.devicesync.metersync.MeterSyncListener;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.audio.AudioMeterSyncManager;
import com.garvelin.devicesync.metersync.audio.AudioSampleRecorder;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.library.R;
import com.garvelin.library.dialogs.LightBlueSyncDialog;
import com.garvelin.library.ui.skin.Skin;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.library.utilities.SelectedDeviceType;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.garvelin.util.exception.MeterParserException;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.MicrocontrollerTimeoutException;
import com.garvelin.util.exception.ParameterDetectionException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.UsbDeviceException;
import com.google.gson.Gson;
import com.fensalor.device.FensalorDeviceType;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base class for device sync functionality.
 */
public abstract class DeviceSyncBaseFragment extends GarvelinBaseFragment implements MeterSyncListener,
        LightBlueSyncDialog.SyncDoneListener {
    /**
     * Log message used when a sync is requested while one is already in progress.
     */
    private static String LOG_STARTSYNC_CALLED_WHILE_SYNCING =
            "startSync() called while a sync is in progress";

    private static final int LOW_BATTERY_WARNING_LEVEL = 2400;
    private static final int LOW_BATTERY_WARNING_LEVEL_5V = 2500;

    protected static boolean sIsBleSync;
    /**
     * The last detected battery voltage of the device.
     */
    protected Integer batteryVoltage;
    protected String mGuid;
    /**
     * The type of device being synced.
     */
    protected SyncDeviceType mType;
    /**
     * The source of the sync, read from the fragment arguments.
     */
    protected String mSource;
    /**
     * The selected device type.
     */
    protected SelectedDeviceType mSelectedDeviceType;
    /**
     * The battery level below which the user is warned that the battery is running low.
     */
    protected int lowBatteryWarningLevel;
    /**
     * Represents whether or not the user has viewed the sync tutorial yet
     */
    protected boolean viewedSyncTutorials = false;

    /**
     * The dialog showing the progress of the sync.
     */
    protected LightBlueSyncDialog meterSyncDialog;

    /**
     * The meter sync manager for doing the device sync.
     */
    protected MeterSyncManager meterSyncManager;

    private Activity mActivity;
    /**
     * The meter units dialog allowing the user to select the meter units type.
     */
    private AlertDialog mMeterUnitsDialog;
    /**
     * The start date of the sync.
     */
    private Date mSyncStartDate;
    /**
     * If the sync has been completed or not.
     */
    private boolean mSyncCompleted = false;
    /**
     * The progress dialog to display to the user while saving to the database.
     */
    private ProgressDialog savingDatabaseDialog;
    protected boolean mLogFirstSyncEvent = true;

    /**
     * If a sync is currently taking place.
     */
    private boolean mIsSyncing;

    protected long mLastSyncErrorTimestamp = -1;

    /**
     * Receives locally broadcast progress updates and updates the progress dialog.
     */
    private BroadcastReceiver progressUpdateReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Progress arrives as a bundle under "progress_bundle"; missing entries fall
                    // back to R.string.reading, 0 progress and 0 max.
                    if (intent.getExtras() != null && intent.hasExtra("progress_bundle")) {
                        Bundle bundle = intent.getExtras().getBundle("progress_bundle");
                        int objectRes = bundle.getInt("object_res", R.string.reading);
                        int progress = bundle.getInt("progress", 0);
                        int max = bundle.getInt("max", 0);
                        MeterSyncProgressState progressState =
                                (MeterSyncProgressState) bundle
                                        .getSerializable("progress_state");

                        onProgressUpdate(objectRes, progress, max, progressState);
                    }
                }
            };

    /**
     * The audio sample recorder.
     */
    private AudioSampleRecorder audioRecorder = null;
    /**
     * The thread pool executor of runnable objects.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);

    public DeviceSyncBaseFragment() {
        logger = Logging.getLoggerForThisClass();
    }

    /**
     * Do the start synchronize.
     *
     * @param syncDevice the sync device
     * @param type the type of sync device
     * @param audioRecorder the audio sample recorder
     */
    private void doStartSync(
            SyncDevice syncDevice,
            SyncDeviceType type,
            AudioSampleRecorder audioRecorder) {

        EventLogging.putOneShotParameterOnce(EventLoggingConstants.EventProperty.SOURCE, "Home Screen");
        EventLogging.putOneShotParameterOnce(EventLoggingConstants.EventProperty.BACKGROUND_SYNC, Boolean.FALSE);

        // Shown before the sync starts so progress updates have a dialog to update;
        // onProgressUpdate ignores updates while it is null.
        showMeterSyncDialog(type);

        // A fensalorDeviceType on the type takes precedence over syncDevice; with no device, the
        // manager starts from the type alone.
        if (type.getFensalorDeviceType() != null) {
            startFensalorEngineSync(type.getFensalorDeviceType());
        } else if (syncDevice == null) {
            meterSyncManager.startSync(type, audioRecorder, isCachedDeviceSync());
        } else {
            meterSyncManager.startSync(syncDevice, audioRecorder, isCachedDeviceSync());
        }
    }

    private boolean isAudioSync() {
        if (meterSyncManager != null) {
            return (meterSyncManager.getSyncManager() instanceof AudioMeterSyncManager);
        } else {
            return false;
        }
    }

    private void promptMeterUnitsAndStartSync(
            SyncDevice syncDevice,
            SyncDeviceType type,
            AudioSampleRecorder audioRecorder,
            MeterSyncManager meterSyncManager) {

        // Stored before the units prompt because MeterUnitsOnClickListener and doStartSync read
        // the field. From here on, the startSync overloads treat a sync as running.
        this.meterSyncManager = meterSyncManager;
        // The units prompt appears only when units are unset and the type requires them.
        if (areUnitsSet() || !SyncDeviceType.mustPromptMeterUnits(type)) {
            doStartSync(syncDevice, type, audioRecorder);
        } else {
            showMeterUnitsDialog(syncDevice, type, audioRecorder);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mSource = getArguments().getString("source");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeSavingDatabaseDialog();
        executor.shutdown();
    }

    @Override
    public void onSyncStarted() {
        mSyncStartDate = new Date();
    }

    @Override
    public void onComplete(DeviceSyncParameters syncParameters) {
        logMeterSyncEvent(true, syncParameters, null);

        // For a cached sync the sync dialog closes; otherwise only the saving dialog closes, and
        // the sync dialog stays to show the done state through syncDone.
        if (isCachedDeviceSync()) {
            closeMeterSyncDialog();
        } else {
            closeSavingDatabaseDialog();
        }

        // Runs before finishSync so the subclass still sees the battery voltage, which finishSync
        // clears.
        onSyncCompleted(syncParameters, batteryVoltage);

        if (meterSyncDialog != null) {
            meterSyncDialog.syncDone();
        }
        finishSync();
        // Set last; onPause checks it and leaves the sync dialog open once a sync has completed.
        mSyncCompleted = true;
    }

    @Override
    public void onError(MeterSyncException e) {
        logMeterSyncEvent(false, null, e);

        closeMeterSyncDialog();
        closeSavingDatabaseDialog();

        onSyncError(e);
        finishSync();
    }

    /**
     * Called after the sync finished successfully.
     *
     * @param syncParams   the synchronized parameters
     * @param batteryStatus the battery status
     */
    protected abstract void onSyncCompleted(
            DeviceSyncParameters syncParams,
            Integer batteryStatus);

    /**
     * False when no preferences are available, which allows the units prompt.
     */
    protected boolean areUnitsSet() {
        return AppPreferences.getGKPreferences(
                this.getActivity()) != null
                && AppPreferences.getGKPreferences(
                this.getActivity()).meterUnits != BloodGlucoseUnits.NOT_SET.getValue();
    }

    /**
     * Called after the sync has finished, failed or been canceled; saves the audio recordings if
     * needed and resets the sync state.
     */
    protected synchronized void finishSync() {
        // Must run before meterSyncManager is cleared, since isAudioSync reads it. Recordings are
        // saved on the executor only if no other write to disk is in progress; otherwise they are
        // dropped.
        if (isAudioSync()) {
            if (!AppPreferences.isWritingAudioSamplesToDisk(getActivity())) {
                executor.execute(new SaveRecordingsToStorageRunnable());
            } else {
                logger.i("Discarding audio sample recordings because other save in progress.");
            }
        }

        if (meterSyncManager != null) {
            // A null manager is the "not syncing" signal that every startSync overload checks.
            meterSyncManager = null;
        }
        batteryVoltage = null;
        viewedSyncTutorials = false;
    }

    /**
     * Called when the sync is canceled. User initiated signifies if the user did click the
     * cancel option and this was not a system cancel.
     */
    protected abstract void onSyncCanceled(boolean userInitiated);

    /**
     * Called when the sync done button is clicked.
     */
    protected abstract void onSyncDoneButtonClicked();

    /**
     * Called when there is an error during the sync, passing in the exception.
     *
     * @param e the MeterSync Exception to process
     */
    protected abstract void onSyncError(MeterSyncException e);

    /**
     * Called when the sync has been detected as canceled and the state of the system after canceled
     * should be cleaned up and set.
     */
    protected abstract void onCancelSync();

    /**
     * Starts the sync through the Fensalor engine.
     * @param deviceType the Fensalor device type to sync
     */
    protected abstract void startFensalorEngineSync(final FensalorDeviceType deviceType);

    /**
     * Called on success, error and cancel; a cancel logs as unsuccessful with no exception. Only
     * success also logs the success-if-applicable event.
     */
    protected void logMeterSyncEvent(
            boolean result,
            DeviceSyncParameters syncParams,
            MeterSyncException exception) {
        // Set sync date if not already set.
        if (mSyncStartDate == null) {
            mSyncStartDate = new Date();
        }


        if (result) {
                EventLogging.logDeviceSyncSuccessIfApplicable(mType);
        }

        EventLogging.logDeviceSyncEvent(getContext(), result, mType, exception, mSyncStartDate);

    }

    protected boolean shouldDisplayMeterErrorImage(MeterSyncException exception) {
        return exception instanceof MicrocontrollerTimeoutException
                || exception instanceof ParameterDetectionException;
    }

    /**
     * A parser error gets the tutorial button only for TIMEOUT; shouldDisplayMeterErrorImage
     * covers just the other two types.
     */
    protected boolean shouldDisplayTutorialsButton(MeterSyncException exception) {
        boolean hasTutorials = exception instanceof MicrocontrollerTimeoutException
                || exception instanceof ParameterDetectionException;
        if (exception instanceof MeterParserException) {
            MeterParserException parserException = (MeterParserException) exception;
            if (parserException.getMeterError() == SyncDeviceError.TIMEOUT) {
                hasTutorials = true;
            }
        }

        return hasTutorials;
    }

    protected void showError(final MeterSyncException exception) {
        // Copied now because the lambda runs later on the UI thread, and onError calls finishSync,
        // which clears batteryVoltage, right after onSyncError.
        final Integer batteryStatus = batteryVoltage;
        final MeterSyncManager syncManager = meterSyncManager;

        getActivity().runOnUiThread(() -> {
            // The warning is shown first, so the error dialog shown next sits on top of it.
            if (batteryStatus != null && batteryStatus < lowBatteryWarningLevel)
            {
                // show the low battery warning before the error message
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.low_battery_warning)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }

            final ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.android_error_msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sync_error_title);
            builder.setMessage(
                    Html.fromHtml(MiscExtensionsKt.getLocalizedString(exception,
                            getActivity().getApplicationContext(), syncManager)));

            if (shouldDisplayMeterErrorImage(exception))
            {
                builder.setView(imageView);
            }

            if (shouldDisplayTutorialsButton(exception)) {
                builder.setPositiveButton(R.string.watch_tutorial, (dialog, which) -> {
                    Uri url = SyncDeviceType.getTutorialUrlForMeterType(getActivity(), mType);
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    getActivity().startActivity(intent);
                });
            }

            builder.setNeutralButton(R.string.alert_dialog_close, null);
            builder.setCancelable(false);

            // Make links in the message clickable
            final AlertDialog dialog = builder.show();
            // Looked up after show(), since the dialog builds its views when shown; the movement
            // method makes links in the HTML message clickable.
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        });
    }

    /**
     * Cancel the synchronization.
     *
     * @param userInitiated If the user clicked the cancel option.
     */
    protected synchronized void cancelSync(boolean userInitiated) {
        if (meterSyncManager != null) {
            meterSyncManager.cancelSync();
        }
        logMeterSyncEvent(false, null, null);
        onCancelSync();
        closeMeterSyncDialog();
        onSyncCanceled(userInitiated);
        finishSync();
    }

    /**
     * Show the meter sync dialog for the given device type.
     *
     * @param type the type of the synchronization device
     */
    public void showMeterSyncDialog(SyncDeviceType type) {
        // mIsSyncing is false from onSaveInstanceState until the next onResume or startSync(), so
        // no sync dialog is created after the state is saved; meterSyncDialog keeps its previous
        // value then.
        if (!this.mIsSyncing) {
            return;
        }

        // The fragment arguments must be present here; the skin comes from their "skin" entry.
        meterSyncDialog =
                new LightBlueSyncDialog(
                        this.getContext(),
                        type,
                        (Skin) this.getArguments().getSerializable("skin"),
                        () -> cancelSync(true),
                        this,
                        getGoalCompletionSource(),
                        getGoalStartTimestamp(),
                        getGoalType(),
                        mSelectedDeviceType);
        this.meterSyncDialog.setCancelable(false);
        this.meterSyncDialog.showDialog();
        // CARELINK syncs get no close-button listener, so that button does not cancel them through
        // cancelSync.
        if (type != SyncDeviceType.CARELINK) {
            this.meterSyncDialog.setCloseButtonListener(view -> cancelSync(true));
        }
    }

    @Override
    public void syncDoneButtonClicked() {
        onSyncDoneButtonClicked();
    }

    /**
     * Closes the meter sync dialog.
     */
    public void closeMeterSyncDialog() {
        if (mActivity != null) {
            // Posted to the UI thread because sync callbacks may arrive on other threads; nothing
            // happens before onAttach. dismissAllowingStateLoss lets this run after the state was
            // saved.
            mActivity.runOnUiThread(() -> {
                if (meterSyncDialog != null) {
                    meterSyncDialog.dismissAllowingStateLoss();
                    meterSyncDialog = null;
                }
            });
        }
    }

    /**
     * Closes the meter units dialog.
     */
    protected void closeMeterUnitsDialog() {
        // Only a showing dialog is dismissed and forgotten.
        if (mMeterUnitsDialog != null && mMeterUnitsDialog.isShowing()) {
            mMeterUnitsDialog.dismiss();
            mMeterUnitsDialog = null;
        }
    }

    /**
     * Closes the saving to database dialog.
     */
    protected void closeSavingDatabaseDialog() {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                if (savingDatabaseDialog != null && savingDatabaseDialog.isShowing()) {
                    savingDatabaseDialog.dismiss();
                    savingDatabaseDialog = null;
                }
            });
        }
    }

    @Override
    public void onProgressUpdate(
            int objectRes,
            int progress,
            int max,
            MeterSyncProgressState state) {

        // Update Dialog progress
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (this.meterSyncDialog != null) {
                    // A max of -1 marks an indeterminate stage.
                    if (-1 == max) {
                        this.meterSyncDialog.setIndeterminate();
                    } else {
                        this.meterSyncDialog.setMax(max);
                    }

                    switch (state) {
                        // While downloading, a non-CARELINK dialog gets no progress value in an
                        // indeterminate stage; CARELINK and every other state always get it.
                        case DOWNLOADING:
                            if (this.mType.equals(SyncDeviceType.CARELINK)) {
                                this.meterSyncDialog.setProgress(progress);
                            } else if (max != -1) {
                                this.meterSyncDialog.setProgress(progress);
                            }
                            break;
                        default:
                            this.meterSyncDialog.setProgress(progress);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void setBatteryVoltage(Integer batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    @Override
    public void setFirmwareVersion(String firmwareVersion) {
    }

    /**
     * Called when saving to the database begins.
     */
    @Override
    public void onSavingToDatabase() {

        Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Created on the UI thread; onPause, onDestroy and both sync outcomes close it.
                savingDatabaseDialog = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
                String string = getString(R.string.saving_to_database);
                savingDatabaseDialog.setMessage(string);
                savingDatabaseDialog.setCancelable(false);

                savingDatabaseDialog.show();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables dialogs that onSaveInstanceState disabled, and listens for progress
        // broadcasts until onPause.
        mIsSyncing = true;
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(progressUpdateReceiver,
                new IntentFilter("com.garvelin.library.PROGRESS"));
    }

    /**
     * Shows the dialog asking for meter units type.
     *
     * @param device the sync device
     * @param deviceType the type of sync device
     * @param audioRecorder the audio sample recorder
     */
    protected void showMeterUnitsDialog(
            final SyncDevice device,
            final SyncDeviceType deviceType,
            final AudioSampleRecorder audioRecorder) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.select_units_of_measurement);
        builder.setMessage(R.string.select_units_of_measurement_message);
        builder.setCancelable(false);
        // The dialog cannot be canceled, so one of the two units must be chosen before the sync
        // starts.
        builder.setNeutralButton(R.string.mg_dl, new MeterUnitsOnClickListener(device,
                deviceType, audioRecorder, BloodGlucoseUnits.MGDL));
        builder.setNegativeButton(R.string.mmol, new MeterUnitsOnClickListener(device, deviceType,
                audioRecorder, BloodGlucoseUnits.MMOL));

        mMeterUnitsDialog = builder.create();
        mMeterUnitsDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Once a sync has completed, the sync dialog is left for the done state. A sync still in
        // progress is canceled as not user initiated, which closes its dialog anyway.
        if (!mSyncCompleted) {
            closeMeterSyncDialog();
        }

        closeSavingDatabaseDialog();
        closeMeterUnitsDialog();

        if (meterSyncManager != null) {
            cancelSync(false); // Not user initiated when onPause is called.
        }

        // Pairs with the registration in onResume, against the same mActivity.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(progressUpdateReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cleared before the state is saved so showMeterSyncDialog stops creating dialogs.
        this.mIsSyncing = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the device sync.
     */
    protected final void startSync() {
        this.logger.d("Starting device sync...");

        // Allows the sync dialog again, even if the state was saved earlier.
        this.mIsSyncing = true;

        // If a sync is not currently taking place, then convention is that the meterSyncManager is
        // null. Thus resolve if one is sync'ing by looking at that
        if (meterSyncManager == null) {
            MeterSyncManager meterSyncManager = new MeterSyncManager(this);
            // An audio recorder is created only in FULL diagnostics mode. It is kept in the field
            // so SaveRecordingsToStorageRunnable can save its samples after the sync.
            if (AppPreferences.getDiagnosticsModePreference(this.getActivity())
                    .equals(Logging.DiagnosticsMode.FULL)) {
                audioRecorder = new AudioSampleRecorder();
                startSync(null, audioRecorder, meterSyncManager);
            } else {
                startSync(null, null, meterSyncManager);
            }
        } else {
            this.logger.w(Logging.Tags.NONE, LOG_STARTSYNC_CALLED_WHILE_SYNCING);
        }
    }

    /**
     * Starts the sync with a new sync manager created with the given flag.
     */
    protected final void startSync(boolean isBackground) {
        // Unlike startSync(), this does not set mIsSyncing and never records audio.
        if (meterSyncManager == null) {
            startSync(null, null, new MeterSyncManager(this, isBackground));
        } else {
            this.logger.w(Logging.Tags.NONE, LOG_STARTSYNC_CALLED_WHILE_SYNCING);
        }
    }

    protected final void startSync(
            SyncDevice device,
            AudioSampleRecorder audioRecorder,
            boolean isBackground) {

        if (meterSyncManager == null) {
            startSync(device, audioRecorder, new MeterSyncManager(this, isBackground));
        } else {
            this.logger.w(Logging.Tags.NONE, LOG_STARTSYNC_CALLED_WHILE_SYNCING);
        }
    }

    /**
     * Decides how a sync begins. mType must already be set, since it picks the battery threshold
     * and, when no device is passed, the transport to check. Every path ends in
     * promptMeterUnitsAndStartSync except a denied or failed USB permission request.
     */
    private void startSync(
            SyncDevice device,
            AudioSampleRecorder audioRecorder2,
            MeterSyncManager meterSyncManager) {

        // 5V meters warn at a higher reading: with batteryVoltage 2450 a 5V meter warns (below
        // 2500) and any other does not (not below 2400).
        if (SyncDeviceType.is5VMeter(mType)) {
            lowBatteryWarningLevel = LOW_BATTERY_WARNING_LEVEL_5V;
        } else {
            lowBatteryWarningLevel = LOW_BATTERY_WARNING_LEVEL;
        }

        boolean shouldDetectAndSetMeter = true;

        // Under tests, device detection and the USB permission request are skipped.
        if (MockUtil.isRunningTest()) {
            shouldDetectAndSetMeter = false;
        }

        if (shouldDetectAndSetMeter) {
            // These four transports need USB permission; any other passed device goes straight to
            // the units prompt.
            boolean isUsbDevice = device != null
                    && (device.getTransportType() == TransportType.USB
                            || device.getTransportType() == TransportType.INSULET
                            || device.getTransportType() == TransportType.MEDTRONIC
                            || device.getTransportType() == TransportType.VERIO_USB);
            if (!isUsbDevice) {
                if (device != null) {
                    promptMeterUnitsAndStartSync(device, mType, audioRecorder2, meterSyncManager);
                    return;
                }
                TransportType transportType = mType.transportType;
                // With no device, permission is requested only when mType uses one of these
                // transports and detection finds a meter. Short-circuiting means
                // detectAndSetSupportedDevice runs only for these transports.
                if (!(transportType == TransportType.USB
                        || transportType == TransportType.INSULET
                        || transportType == TransportType.MEDTRONIC
                        || transportType == TransportType.VERIO_USB)
                        || UsbHelper.getInstance().detectAndSetSupportedDevice()
                                == SyncDeviceType.NO_METER) {
                    promptMeterUnitsAndStartSync(device, mType, audioRecorder2, meterSyncManager);
                    return;
                }
            }
            // USB device - request permission
            this.logger.d("Requesting permission to access USB device...");
            try {
                UsbHelper.getInstance()
                        .requestDevicePermission(
                                this.getActivity(),
                                (granted, intent) -> {
                                    if (granted) {
                                        promptMeterUnitsAndStartSync(
                                                device,
                                                mType,
                                                audioRecorder2,
                                                meterSyncManager);
                                    } else {
                                        // A denied permission ends the host activity with
                                        // RESULT_CANCELED instead of reporting a sync error.
                                        requireActivity().setResult(Activity.RESULT_CANCELED);
                                        requireActivity().finish();
                                    }
                                });
            } catch (IllegalArgumentException e) {
                // Reported through onError so the dialogs close and finishSync resets state; on
                // this path the manager was never stored in the field.
                this.onError(new UsbDeviceException());
            }
        } else {
            promptMeterUnitsAndStartSync(device, mType, audioRecorder2, meterSyncManager);
        }
    }

    /**
     * The meter units onclick listener.
     *
     */
    private class MeterUnitsOnClickListener implements DialogInterface.OnClickListener {
        /**
         * The sync device.
         */
        private final SyncDevice syncDevice;
        /**
         * The type of synchronized device.
         */
        private final SyncDeviceType syncDeviceType;
        /**
         * The audio sample recorder.
         */
        private final AudioSampleRecorder audioSampleRecorder;
        /**
         * The blood glucose units.
         */
        private final BloodGlucoseUnits units;

        /**
         * Instantiates a new meter units on click listener.
         *
         * @param device the sync device
         * @param deviceType the type of synchronized device
         * @param audioRecorder the audio sample recorder
         * @param units the blood glucose units
         */
        public MeterUnitsOnClickListener(
                SyncDevice device,
                SyncDeviceType deviceType,
                AudioSampleRecorder audioRecorder, BloodGlucoseUnits units) {

            this.syncDevice = device;
            this.syncDeviceType = deviceType;
            this.audioSampleRecorder = audioRecorder;
            this.units = units;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Uses the manager stored by promptMeterUnitsAndStartSync; the units are set in the
            // manager before the sync starts.
            meterSyncManager.setUnitsInMeter(units);
            startSyncWithDevice(DeviceSyncBaseFragment.this,
                    syncDevice,
                    syncDeviceType,
                    audioSampleRecorder);
        }
    }

    /**
     * Save recordings to storage runnable object.
     *
     */
    private class SaveRecordingsToStorageRunnable implements Runnable {
        @SuppressWarnings("boxing")
        @Override
        public void run() {
            // Runs on the executor; the recorder is null unless startSync() created one in FULL
            // diagnostics mode. Recordings go under "audio/".
            if (getAudioRecorder(DeviceSyncBaseFragment.this) != null) {
                try {
                    getAudioRecorder(DeviceSyncBaseFragment.this).saveRecordingsToStorage(getActivity(),
                            "audio/");
                } catch (IOException e) {
                    logger.e("Error saving recordings to storage", e);
                }
            }
        }
    }

    /**
     * Gets the audio recorder.
     *
     * @return the audio recorder
     */
    @SuppressWarnings("static-method")
    static AudioSampleRecorder getAudioRecorder(DeviceSyncBaseFragment o) {
        return o.audioRecorder;
    }

    /**
     * Start synchronize with device.
     *
     * @param syncDevice the sync device
     * @param deviceType the type of synchronized device
     * @param audioRecorder the audio sample recorder
     */
    @SuppressWarnings("static-method")
    static void startSyncWithDevice(DeviceSyncBaseFragment o,
            SyncDevice syncDevice,
            SyncDeviceType deviceType,
            AudioSampleRecorder audioRecorder) {

        o.doStartSync(syncDevice, deviceType, audioRecorder);
    }

    @Override
    public void saveDeviceParameters(DeviceParameters deviceParameters) {
        // The parameters are kept as JSON in preferences.
        Gson gson = new Gson();
        AppPreferences.setAudioPortConfig(this.getActivity(), gson.toJson(deviceParameters));
    }

    protected abstract boolean isCachedDeviceSync();

}
