/*
 * Stands in for a real device link by routing each signal to a scripted device. Its responses go
 * straight to the listener on the calling thread. Start, stop and the parsed-byte limit do nothing
 * here.
 */
package com.garvelin.devicesync.mock;

import android.content.Context;

import com.garvelin.devicesync.metersync.DeviceCommunication;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.DeviceException;
import com.garvelin.util.exception.MeterSyncException;

public class MockDeviceCommunication implements DeviceCommunication {
    private DeviceCommunicationListener mListener;
    private MockDevice mDevice;
    private long mDelay;

    public MockDeviceCommunication(long delay,
                                   MockCommunicationParameters parameters,
                                   DeviceCommunicationListener listener) {
        mListener = listener;
        mDelay = delay;
        mDevice = parameters.getMockDevice();
    }

    @Override
    public void initializeCommunication(Context context, SyncManager syncManager) throws DeviceException {
        try {
            // Blocks the calling thread for the configured delay to mimic connection setup;
            // restoring the interrupt flag keeps the interruption visible to callers.
            Thread.sleep(mDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        mListener.onDeviceReady();
    }

    @Override
    public void start() {

    }

    @Override
    public void sendSignal(byte[] signal) {
        Logging.getLoggerForThisClass().e("send signal");
        try {
            MockDevice.Response response = mDevice.receiveSignal(signal);
            // A null response means the device has nothing for this signal, so no bytes are
            // delivered.
            if (response == null) {
                return;
            }
            mListener.onBytesReceived(response.data);
            if (response.hasMore) {
                // Resends the same signal to pull the next part; the recursion depth equals the
                // number of parts in a multi-part reply.
                sendSignal(signal);
            }
        } catch (MeterSyncException e) {
            // Device errors are printed and not passed on, so the listener simply receives no
            // further bytes.
            e.printStackTrace();
        }
    }

    @Override
    public void stopCommunication() {

    }

    @Override
    public DeviceCommunicationListener getDeviceCommunicationListener() {
        return mListener;
    }

    @Override
    public int getMaxParsedByteCount() {
        return 0;
    }

    @Override
    public void setDeviceCommunicationListener(DeviceCommunicationListener listener) {
        mListener = listener;
    }
}
