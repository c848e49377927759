/*
 * Syncs an Insulet pump over the INSULET transport. onSyncStart sets READ_IBF, and onBytesReceived
 * keeps the delivered file while in that state before calling complete(). syncComplete then
 * resolves a serial number, uploads the file to the analyzer and, if the upload succeeds, starts a
 * server pump sync with this object as its progress listener. That listener's onComplete passes
 * the stored file and serial number to the sync handler. A listener error or a nonzero upload code
 * is reported as an OmniPodException instead.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKSelectedDevice;
import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.devicesync.hardware.UsbUtilities;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.insulet.InsuletSyncParameters;
import com.garvelin.devicesync.receiver.TransportStatusReceiver;
import com.garvelin.devicesync.util.AnalyzerDataUploader;
import com.garvelin.serversync.ServerSyncSession;
import com.garvelin.serversync.ServerSyncUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.OmniPodException;
import com.garvelin.util.exception.TransportNotSupportedException;

public abstract class InsuletDevice extends SyncDevice implements
        ServerSyncSession.ServerSyncProgressListener {
    public static final String EXTRACTOR_NAME = "InsuletOmnipod";

    /**
     * 1000 * 60 * 2 = 120000 ms, two minutes, handed to the base class as its retry timeout.
     */
    private static final int RETRY_TIMEOUT = 1000 * 60 * 2;

    /**
     * READ_IBF holds from sync start until a cancel, which sets DONE.
     */
    public enum SyncState {
        READ_IBF,
        DONE
    }

    private SyncState mSyncState;
    /**
     * Stays null until a file arrives in READ_IBF; syncComplete uploads whatever is here, null
     * included.
     */
    private byte[] mTransferredFile;
    /**
     * Resolved once in syncComplete and then reused, because lookup runs only while it is null.
     */
    private String mSerialNumber;

    InsuletDevice(SyncHandler syncHandler, SyncDeviceType syncDeviceType)
            throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, RETRY_TIMEOUT, syncDeviceType);
    }

    @Override
    protected CommunicationParameters createCommunicationParameters() throws MeterNotSupportedException, TransportNotSupportedException {
        if (transportType != TransportType.INSULET) {
            throw new TransportNotSupportedException();
        }

        // No port parameters are built for this transport, so null is returned once the transport
        // check passes.
        return null;
    }

    @Override
    public void onBytesReceived(byte[] transferredFile) {
        // A file that arrives after a cancel is dropped, but complete() is still called.
        if (mSyncState == SyncState.READ_IBF) {
            mTransferredFile = transferredFile;
        }

        complete();
    }

    @Override
    public void onComplete() {
        // Server-sync listener callback; it fires for the pump sync that syncComplete starts with
        // this object as the listener.
        InsuletSyncParameters parameters = new InsuletSyncParameters(
                mTransferredFile,
                mSerialNumber
        );
        syncHandler.onComplete(parameters);
    }

    @Override
    public void onError(Throwable e) {
        syncHandler.onError(new OmniPodException("Failed to upload to analyzer: " + e.getMessage()));
        e.printStackTrace();
    }

    @Override
    public void onStart(Class<?> aClass) {
        // Nothing to do here
    }

    @Override
    public void onUpdate(int progress, int total) {
        // Nothing to do here
    }

    @Override
    public void onSyncCancelled(boolean synchronous) {
        super.onSyncCancelled(synchronous);

        mSyncState = SyncState.DONE;
    }

    @Override
    public void onSyncStart() {
        super.onSyncStart();

        mSyncState = SyncState.READ_IBF;
    }

    @Override
    protected void syncComplete() {
        // Serial number lookup order: a test device takes it from TestOmniPod; otherwise the
        // transport receiver's connected device; otherwise a direct query of the current USB
        // device.
        if (mSerialNumber == null) {
            if (syncDeviceType.isTestDevice()) {
                mSerialNumber = TestOmniPod.getSerialNumber(syncDeviceType);
            } else {
                mSerialNumber = TransportStatusReceiver.getInstance().getConnectedUsbDeviceSerialNumber();

                if (mSerialNumber == null) {
                    mSerialNumber = UsbUtilities.getSerialNumber(UsbHelper.getInstance().getUsbManager(), UsbHelper.getInstance().getUsbDevice());
                }
            }
        }

        int errorCode = AnalyzerDataUploader.INSTANCE.uploadToAnalyzer(
                context,
                GKSelectedDevice.ConnectionType.MICRO_USB.getValue(),
                EXTRACTOR_NAME,
                mTransferredFile
        );

        // Zero from the uploader means success; any other code is placed in the error message and
        // no server sync starts.
        if (errorCode == 0) {
            ServerSyncUtility.syncPumps(context, this);
        } else {
            syncHandler.onError(new OmniPodException("Failed to upload to analyzer: " + errorCode));
        }
    }

    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError errorType) {
        return false;
    }
}
