package com.garvelin.devicesync.meter;

import android.content.Context;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterSyncListener;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.mock.MockDevice;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.MeterParserException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for all meters.
 *
 */
public abstract class SyncDevice {
    /**
     * Negative, so it cannot be mistaken for a real count of units.
     */
    public static final int PROGRESS_UPDATE_INDETERMINATE_TOTAL = -1;

    static final Logging logger = Logging.getLoggerForThisClass();
    /**
     * In milliseconds: 15 * 1000 = 15000, i.e. 15 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 15 * 1000;

    private int receiveTimeout = DEFAULT_TIMEOUT;
    public final SyncDeviceType syncDeviceType;
    final TransportType transportType;
    public final CommunicationParameters communicationParameters;

    protected MockDevice mMockDevice;
    SyncHandler syncHandler;
    Context context;
    BloodGlucoseUnits units;
    GarvelinDatabaseHelper databaseHelper;

    int maxReadings;
    private Timer receiveTimer;      // Device level timer
    private ReceiveTimerTask receiveTimerTask;
    private boolean putTransportDeviceToSleep;

    // Serial number of the device.
    String serialNumber;

    protected Date mSyncTimestamp;
    MeterSyncListener mMeterSyncListener;

    private int dataChecksumErrors;
    private int headerChecksumErrors;
    private int incompleteMessages;
    private int meterParserErrors;
    private int meterTimeouts;


    /**
     * Base class for all meters.
     *
     * @param syncHandler     Handles interactions with the UI, device output, errors, etc.
     * @param syncDeviceType  Which meter type is this?
     */
    SyncDevice(SyncHandler syncHandler, int receiveTimeout, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        this(syncHandler, receiveTimeout, syncDeviceType, null);
    }

    public SyncDevice(SyncHandler syncHandler, int receiveTimeout, TransportType transportType) throws MeterNotSupportedException, TransportNotSupportedException {
        this(syncHandler, receiveTimeout, null, transportType);
    }

    /**
     * A non-null syncDeviceType wins, and its transport replaces any transportType passed in. If
     * both are null, both fields stay null.
     */
    SyncDevice(SyncHandler syncHandler, int receiveTimeout, SyncDeviceType syncDeviceType, TransportType transportType) throws MeterNotSupportedException, TransportNotSupportedException {
        if (syncDeviceType != null) {
            this.syncDeviceType = syncDeviceType;
            this.transportType = syncDeviceType.transportType;
        } else if (transportType != null) {
            this.syncDeviceType = null;
            this.transportType = transportType;
        } else {
            this.syncDeviceType = null;
            this.transportType = null;
        }
        // Must follow the transport assignment: overrides such as TestDevice's read transportType
        // here. Subclass fields are not yet initialized, and receiveTimeout still holds
        // DEFAULT_TIMEOUT until the next line.
        this.communicationParameters = createCommunicationParameters();
        this.receiveTimeout = receiveTimeout;
        this.syncHandler = syncHandler;
        // With a null handler, context and databaseHelper stay null until setSyncHandler supplies
        // one.
        if (syncHandler != null) {
            context = syncHandler.getContext();
            databaseHelper = DatabaseHelper.getHelper(context);
        }
        // One Timer per device. Each Timer runs its own background thread, on which timeouts are
        // reported.
        receiveTimer = new Timer();
        receiveTimerTask = null;
        putTransportDeviceToSleep = true;
        // Taken once at construction, not when the sync starts.
        mSyncTimestamp = DateUtil.getNowGMT();
    }

    protected abstract CommunicationParameters createCommunicationParameters() throws MeterNotSupportedException, TransportNotSupportedException;

    private void printErrors() {
        logger.i("=========== Errors ===============");
        logger.i("" +
                "Corrupt headers: " + headerChecksumErrors + "\n" +
                "Corrupt data: " + dataChecksumErrors + "\n" +
                "Meter Parse Errors: " + meterParserErrors + "\n" +
                "Incomplete Messages: " + incompleteMessages + "\n" +
                "Meter Timeouts: " + meterTimeouts);
    }

    /**
     * Stores the units reported by the device and asks the sync handler whether the sync may continue.
     *
     * @param deviceUnits retrieved from the devices
     * @return true if it is OK to continue with the sync
     */
    final boolean checkUnits(BloodGlucoseUnits deviceUnits) {
        // The units are stored even when the handler refuses to continue. syncHandler must be set.
        units = deviceUnits;
        return syncHandler.checkUnits(deviceUnits);
    }

    /**
     * The sync has completed successfully.
     */
    final void complete() {
        // The timer is stopped first so a late timeout cannot report an error after a successful
        // sync.
        cancelReceiveTimer();
        printErrors();
        syncComplete();
    }

    /**
     * Inform the sync handler of an error.
     */
    void error(SyncDeviceError error) {
        logger.e("Meter error: " + error);
        // Stopping the timer keeps a pending timeout from reporting a second error for the same
        // failure.
        cancelReceiveTimer();
        syncHandler.onError(new MeterParserException(error, syncDeviceType));
    }

    /**
     * Gives the same result as the transportType field, since the constructor copies the type's
     * transport into it.
     */
    public TransportType getTransportType() {
        if (syncDeviceType == null) {
            return transportType;
        }
        return syncDeviceType.transportType;
    }

    public byte[] getExpectedData() {
        return null;
    }

    public boolean getPutTransportDeviceToSleep() {
        return putTransportDeviceToSleep;
    }

    int getReceiveTimeout() {
        return receiveTimeout;
    }

    /**
     * Unique identification number for the meter
     *
     * @return the serial number of the meter
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    /**
     * Inform that progress was made on the sync operation.
     *
     * @param progresss number of units complete
     * @param total     total number of units to complete
     */
    abstract void progressChanged(int progresss, int total);

    /**
     * @param meterSyncListener the meterSyncListener to set
     */
    public void setMeterSyncListener(MeterSyncListener meterSyncListener) {
        this.mMeterSyncListener = meterSyncListener;
    }

    void setMockDevice(MockDevice mockDevice) {
        mMockDevice = mockDevice;
    }

    protected void setMockedState(Object... params) {

    }

    public void setPutTransportDeviceToSleep(boolean putTransportDeviceToSleep) {
        this.putTransportDeviceToSleep = putTransportDeviceToSleep;
    }

    void setReceiveTimeout(int receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    /**
     * A null handler leaves the previous context and databaseHelper in place.
     */
    public void setSyncHandler(SyncHandler syncHandler) {
        this.syncHandler = syncHandler;
        if (syncHandler != null) {
            this.context = syncHandler.getContext();
            this.databaseHelper = DatabaseHelper.getHelper(context);
        }
    }

    /**
     * The given context is used only for the database helper; this.context keeps its previous
     * value.
     */
    public void setSyncHandler(SyncHandler syncHandler, Context context) {
        this.syncHandler = syncHandler;

        if (syncHandler != null) {
            this.databaseHelper = DatabaseHelper.getHelper(context);
        }
    }

    public void setUnits(BloodGlucoseUnits units) {
        this.units = units;
    }

    /**
     * Called when the SyncDevice has successfully completed its work. Sub-classes
     * implement device-specific completion operations.
     */
    protected abstract void syncComplete();

    /**
     * There was a receive timeout. Reports a timeout error to the sync handler.
     */
    private class ReceiveTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread, not the caller's, and fires once per schedule. It calls
         * syncHandler from there, so the handler must cope with calls from another thread.
         */
        @Override
        public void run() {
            SyncDevice.logger.d(Logging.Tags.COMM_RECEIVE, "Meter timeout");
            syncHandler.onError(new MeterParserException(SyncDeviceError.TIMEOUT, syncDeviceType));
        }
    }

    /**
     * Called when the SyncHandler has received data from the meter.
     *
     * @param buffer        data received by the SyncHandler
     */
    public void onBytesReceived(byte[] buffer) {
        // Any incoming data restarts the countdown, so the timeout bounds silence between
        // transfers, not the whole sync.
        resetReceiveTimer(receiveTimeout);
        // 2 is the verbose log level
        if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, 2)) {
            // buffer must be non-null here; its length is read.
            logger.v(Logging.Tags.COMM_RECEIVE, "Serial data [" + buffer.length + "]: " + SignalUtility.byteArrayToString(buffer));
        }
    }

    public void onSyncStart() {
        logger.d("Sync started");
        resetReceiveTimer(receiveTimeout);
    }

    /**
     * Called when the ongoing sync has been cancelled.
     *
     * @param forgetAllValidCodings true if all current coding information should be discarded.
     */
    public void onSyncCancelled(boolean forgetAllValidCodings) {
        cancelReceiveTimer();
        printErrors();
    }

    /**
     * Each protocol error bumps its own counter; values not listed are logged but not counted.
     * This base version always returns false.
     */
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError protocolError) {
        switch (protocolError) {
            case CORRUPT_DATA:
                dataChecksumErrors++;
                break;
            case CORRUPT_HEADER:
                headerChecksumErrors++;
                break;
            case TIMEOUT:
                meterTimeouts++;
                break;
            case METER_PARSE_ERROR:
                meterParserErrors++;
                break;
            case INCOMPLETE_MESSAGE:
                incompleteMessages++;
                break;
        }
        printErrors();
        return false;
    }

    /**
     * Output a byte array as a command to the meter.
     *
     * @param buffer data to send
     */
    final void output(byte[] buffer) {
        // Restarted before sending so the reply window starts with the command. The whole buffer
        // is sent, from offset 0.
        resetReceiveTimer(receiveTimeout);
        syncHandler.outputAsCommand(buffer, 0, buffer.length);
    }

    /**
     * Output a byte array directly to the meter.
     *
     * @param buffer data to send
     */
    final void outputDirect(byte[] buffer) {
        resetReceiveTimer(receiveTimeout);
        syncHandler.outputDirect(buffer);
    }

    /**
     * Re-start the receive timeout TimerTask. Done each time data is received or sent.
     */
    synchronized void resetReceiveTimer(int timeout) {

        stopReceiveTimer();
        if (receiveTimer == null) {
            receiveTimer = new Timer();
        }
        receiveTimerTask = new SyncDevice.ReceiveTimerTask();
        // A TimerTask can be scheduled only once, so a fresh task is built on every reset. The old
        // one is cancelled first so at most one timeout is pending. timeout is in milliseconds; a
        // negative value makes schedule throw.
        receiveTimer.schedule(receiveTimerTask, timeout);

    }

    /**
     * Stop the receive timeout timer.
     */
    void stopReceiveTimer() {
        // Safe to call repeatedly; the second call finds no task.
        if (receiveTimerTask != null) {
            receiveTimerTask.cancel();
            receiveTimerTask = null;
        }
    }

    /**
     * Stop the receive timeout timer and end its background thread.
     */
    private synchronized void cancelReceiveTimer() {
        stopReceiveTimer();
        if (receiveTimer != null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
    }

}
