/*
 * Talks to a pump through a USB serial adapter. initializeCommunication probes every serial driver
 * off the main thread, opens the first port found, configures it and runs a
 * SerialInputOutputManager on a single-thread executor. Incoming data reaches the listener through
 * mIoListener, so run does nothing. sendSignal queues writes on that manager, and
 * stopCommunication stops it, shuts the executor down and closes the port. Because the executor is
 * final and shut down on stop, an instance cannot start a new reader after a stop.
 */
package com.garvelin.devicesync.metersync.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.usbserial.driver.UsbSerialDriver;
import com.garvelin.devicesync.usbserial.driver.UsbSerialPort;
import com.garvelin.devicesync.usbserial.driver.UsbSerialProber;
import com.garvelin.devicesync.usbserial.util.SerialInputOutputManager;
import com.garvelin.util.exception.DeviceException;
import com.garvelin.util.exception.UsbDeviceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbPumpDeviceCommunication extends UsbDeviceCommunication {

    /**
     * Runs the io manager's read loop; shut down on stop and never recreated.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final UsbPumpCommunicationParameters mUsbCommunicationParameters;
    private UsbSerialPort mPort;
    private SerialInputOutputManager mSerialIoManager;
    /**
     * Set at the start of initializeCommunication; probe failures and reader errors are reported
     * to it.
     */
    private SyncManager mSyncManager;

    UsbPumpDeviceCommunication(DeviceCommunicationListener listener, UsbPumpCommunicationParameters usbParams) {
        super(listener, null);
        mUsbCommunicationParameters = usbParams;
    }

    public interface PortProbeListener {
        void onProbeComplete(UsbManager manager, List<UsbSerialPort> result);
    }

    /**
     * Turns reader run errors into UsbDeviceException reports to the sync manager, and forwards
     * non-null data unchanged to the listener.
     */
    private final SerialInputOutputManager.Listener mIoListener =
            new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            getSyncManager(UsbPumpDeviceCommunication.this).onError(new UsbDeviceException(e.getMessage()));
            logger.d("Runner stopped.");
        }

        @Override
        public void onNewData(final byte[] data) {
            if (deviceCommunicationListener != null && data != null) {
                deviceCommunicationListener.onBytesReceived(data);
            }
        }
    };

    static SyncManager getSyncManager(UsbPumpDeviceCommunication communication){
        return communication.mSyncManager;
    }

    /**
     * The AsyncTask probes in the background, then onPostExecute delivers the manager and one flat
     * list of every port of every driver on the main thread.
     */
    private static void probePorts(final Context context, final PortProbeListener listener){
        new AsyncTask<Void, Void, List<UsbSerialPort>>() {
            private UsbManager mManager;

            @Override
            protected List<UsbSerialPort> doInBackground(Void ... params) {
                logger.d("Refreshing device list ...");
                mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                final List<UsbSerialDriver> drivers =
                        UsbSerialProber.getDefaultProber().findAllDrivers(mManager);

                final List<UsbSerialPort> result = new ArrayList<>();
                for (final UsbSerialDriver driver : drivers) {
                    final List<UsbSerialPort> ports = driver.getPorts();
                    logger.d(String.format("+ %s: %s port%s",
                            driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
                    result.addAll(ports);
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<UsbSerialPort> result) {
                listener.onProbeComplete(mManager, result);
            }
        }.execute();
    }

    @Override
    public int getMaxParsedByteCount() {
        // Returns 0, against 64 for the standard HID link.
        return 0;
    }

    @Override
    public void initializeCommunication(final Context context, final SyncManager syncManager) throws DeviceException {
        // Stored before probing because the probe callback reports errors through it.
        mSyncManager = syncManager;
        probePorts(context, new PortProbeListener() {
            @Override
            public void onProbeComplete(final UsbManager manager, final List<UsbSerialPort> ports) {
                // Probing finishes asynchronously, so failures here go to the sync manager rather
                // than being thrown from initializeCommunication.
                if (manager == null || ports == null || ports.isEmpty()) {
                    logger.e("Error probing ports.");
                    mSyncManager.onError(new UsbDeviceException());
                } else {
                    mManager = manager;
                    // Only the first port is used, even if several drivers or ports were found.
                    mPort = ports.get(0);
                    UsbDeviceConnection connection = mManager.openDevice(mPort.getDriver().getDevice());
                    if (connection == null) {
                        logger.e("Opening device failed");
                        mSyncManager.onError(new UsbDeviceException());
                    } else {
                        try {
                            mPort.open(connection);
                            // 115200 baud, 8 data bits, 1 stop bit, parity argument 0.
                            mPort.setParameters(115200, 8, 1, 0);
                        } catch (IOException e) {
                            logger.e("Error setting up device: " + e.getMessage(), e);
                            // The port is closed, an error is reported and onDeviceReady is not
                            // called.
                            stopCommunication();
                            mSyncManager.onError(new UsbDeviceException(e.getMessage()));
                            return;
                        }
                        logger.i("Starting io manager ..");
                        // The reader is created after the port is configured and submitted before
                        // onDeviceReady, so it is already running when the listener learns the
                        // link is ready.
                        mSerialIoManager = new SerialInputOutputManager(mPort, mIoListener);
                        mExecutor.submit(mSerialIoManager);
                        deviceCommunicationListener.onDeviceReady();
                    }
                }
            }
        });
    }

    @Override
    public void run() {
        // Reading is done by the SerialInputOutputManager.
    }

    @Override
    public void sendSignal(byte[] signal) {
        // Shares the lock with stopCommunication so a write cannot race with the io manager being
        // cleared; with no io manager, before setup or after stop, the write is dropped.
        synchronized (this) {
            if (mSerialIoManager != null) {
                mSerialIoManager.writeAsync(signal);
            }
        }
    }


    @Override
    public void stopCommunication() {
        // Clears the flag and manager first; the io manager and port are each released at most
        // once because their fields are nulled after release.
        mStopCommunication = true;
        mManager = null;
        synchronized (this) {
            if (mSerialIoManager != null) {
                logger.i("Stopping io manager ..");
                mSerialIoManager.stop();
                mSerialIoManager = null;
                mExecutor.shutdown();
            }
        }

        if (mPort != null) {
            try {
                mPort.close();
            } catch (IOException e) {
                // A failed close is only printed; the port reference is still dropped.
                e.printStackTrace();
            }
            mPort = null;
        }
    }
}
