/*
 * Collects the result of a Medtronic pump sync over the MEDTRONIC transport. onBytesReceived
 * stores the delivered file and calls complete(). syncComplete packs that file together with the
 * serial number and two history page numbers, which callers supply through the setters, into
 * MedtronicSyncParameters for the handler. Values never set go through as null or 0. Each
 * progressChanged call also restarts the receive timer, so a long transfer that keeps reporting
 * progress is not timed out, and onSyncError stops the timer.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.devicesync.R;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.medtronic.MedtronicSyncParameters;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

public class MedtronicDevice extends SyncDevice {
    /**
     * 60000 ms, used both as the base class retry timeout and as the value the receive timer is
     * reset to on each progress update.
     */
    private static final int RETRY_TIMEOUT = 1000 * 60;

    private String mSerialNumber;
    private long mLastHistoryPageNumber;
    private long mLastGlucoseHistoryPageNumber;
    private byte[] mTransferredFile;

    MedtronicDevice(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, RETRY_TIMEOUT, syncDeviceType);
    }

    @Override
    protected CommunicationParameters createCommunicationParameters() throws MeterNotSupportedException, TransportNotSupportedException {
        if (transportType != TransportType.MEDTRONIC) {
            throw new TransportNotSupportedException();
        }

        // No port parameters are built for this transport, so null is returned once the transport
        // check passes.
        return null;
    }

    @Override
    public void onBytesReceived(byte[] sendData) {
        mTransferredFile = sendData;

        complete();
    }

    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError errorType) {
        // Stops the receive timer so a timeout does not fire after the error.
        stopReceiveTimer();
        return false;
    }

    @Override
    public void progressChanged(int progress, int max) {
        resetReceiveTimer(RETRY_TIMEOUT);
        syncHandler.onProgressChanged(R.string.reading, progress, max);
    }

    @Override
    protected void syncComplete() {
        MedtronicSyncParameters parameters = new MedtronicSyncParameters(mSerialNumber, mTransferredFile, mLastHistoryPageNumber, mLastGlucoseHistoryPageNumber);
        syncHandler.onComplete(parameters);
    }

    public void setLastGlucoseHistoryPageNumber(long mLastGlucoseHistoryPageNumber) {
        this.mLastGlucoseHistoryPageNumber = mLastGlucoseHistoryPageNumber;
    }

    public void setLastHistoryPageNumber(long mLastHistoryPageNumber) {
        this.mLastHistoryPageNumber = mLastHistoryPageNumber;
    }

    public void setSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }
}
