/*
 * Opens and prepares a USB connection to a meter before handing control to the listener.
 * initializeCommunication takes interface 0 of the device, opens the device and claims the
 * interface, then uses endpoint 0 as input and endpoint 1 as output. For VERIO_SYNC_OR_IQ meters
 * it also sends a fixed series of control transfers, and only after every step succeeds does it
 * call onDeviceReady. For VERIO meters the open and the claim run on a single-thread executor, so
 * the caller waits at most two seconds for each. Failures at each stage throw UsbDeviceException,
 * which stops the sequence before the listener is notified.
 */
package com.garvelin.devicesync.metersync.usb.verio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.garvelin.devicesync.meter.Verio;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.metersync.usb.UsbStandardCommunicationParameters;
import com.garvelin.devicesync.metersync.usb.UsbStandardDeviceCommunication;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.UsbDeviceException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class VerioUsbStandardDeviceCommunication extends UsbStandardDeviceCommunication {

    /**
     * Measured in seconds, since it is passed with TimeUnit.SECONDS, so each timed open or claim
     * waits at most 2 s.
     */
    private static final int VERIO_METER_CONNECTION_TIMEOUT = 2;

    /**
     * A single worker thread runs the open and claim tasks in submission order, so a later task
     * starts only after earlier ones return.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    VerioUsbStandardDeviceCommunication(DeviceCommunicationListener deviceCommunicationListener, UsbManager usbManager, UsbDevice usbDevice, UsbStandardCommunicationParameters communicationParameters) {
        super(deviceCommunicationListener, usbManager, usbDevice, communicationParameters);
    }

    /**
     * Wraps openDevice so it can run on the executor and the caller can wait for it with a
     * timeout.
     */
    class OpenDeviceCallable implements Callable<UsbDeviceConnection> {

        private UsbManager usbManager;
        private UsbDevice usbDevice;

        OpenDeviceCallable(UsbManager usbManager, UsbDevice usbDevice) {
            this.usbManager = usbManager;
            this.usbDevice = usbDevice;
        }

        @Override
        public UsbDeviceConnection call() throws Exception {
            return usbManager.openDevice(usbDevice);
        }
    }

    /**
     * Wraps claimInterface so it can be awaited with a timeout; the force flag true tells Android
     * to detach a kernel driver bound to the interface if needed.
     */
    class ClaimInterfaceCallable implements Callable<Boolean> {

        private UsbDeviceConnection usbConnection;
        private UsbInterface usbInterface;

        ClaimInterfaceCallable(UsbDeviceConnection usbConnection, UsbInterface usbInterface) {
            this.usbConnection = usbConnection;
            this.usbInterface = usbInterface;
        }

        @Override
        public Boolean call() throws Exception {
            return usbConnection.claimInterface(usbInterface, true);
        }
    }

    /**
     * Performs opening and initializing USB connection
     */
    @Override
    public void initializeCommunication(Context context, SyncManager syncManager) throws UsbDeviceException {

        logger.e("initializing communication in VerioUsbStandardDeviceComm");

        UsbEndpoint usbEndpointIn = null;
        UsbEndpoint usbEndpointOut = null;

        // When mDevice is null, mInterface is not refreshed, but the check below throws anyway.
        if(mDevice == null) {
            logger.e("mDevice was null in VerioUsbStandardDeviceComm");
        } else {
            mInterface = mDevice.getInterface(0);
        }

        logger.e("manager: " + Boolean.toString(mManager!=null));
        logger.e("device: " + Boolean.toString(mDevice!=null));
        logger.e("interface: " + Boolean.toString(mInterface!=null));

        if (mManager == null || mDevice == null || mInterface == null) {
            logger.w("Some essential USB variables were null.");
            throw new UsbDeviceException("USB initialization failed. Some essential variables were null.");
        }

        //Open connection
        if(syncManager.getMeter().syncDeviceType == SyncDeviceType.VERIO){
            //Verio meters open the device asynchronously with a timeout.
            Future<UsbDeviceConnection> openDeviceFuture = executor.submit(new OpenDeviceCallable(mManager, mDevice) );
            // A timeout, interruption or failure inside openDevice is swallowed here, and the null
            // check below decides whether to continue.
            try {
                mDeviceConnection = openDeviceFuture.get(VERIO_METER_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
            } catch(Exception e){
                // Connection attempt failed or timed out
            }
            // Interrupts the worker if the open is still running after the timeout; the call has
            // no effect if the task already finished.
            openDeviceFuture.cancel(true);
        } else{
            // Other meter types open synchronously with no timeout.
            mDeviceConnection = mManager.openDevice(mDevice);
        }

        // A null connection means opening failed or timed out.
        if (mDeviceConnection == null) {
            logger.w("USB open device failed.");
            throw new UsbDeviceException("USB initialization failed. Open device failed.");
        }

        //Claim interface
        Future<Boolean> claimInterfaceFuture = executor.submit(new ClaimInterfaceCallable(mDeviceConnection, mInterface) );
        // Starts as false so a claim that times out or throws counts as not claimed.
        boolean claimedInterface = false;

        //Verio meters claim the interface asynchronously with a timeout.
        if(syncManager.getMeter().syncDeviceType == SyncDeviceType.VERIO){
            try{
                claimedInterface = claimInterfaceFuture.get(VERIO_METER_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
            } catch(Exception e){
                // Call failed or timed out
            }
            // Interrupts the claim task if it is still running after the timeout.
            claimInterfaceFuture.cancel(true);
        } else{
            // Non-VERIO meters take the claim result from this direct call.
            claimedInterface = mDeviceConnection.claimInterface(mInterface, true);
        }

        if (!claimedInterface) {
            // Closes the connection opened above so it is not left open when initialization
            // aborts.
            mDeviceConnection.close();
            logger.w("USB claim interface failed.");
            throw new UsbDeviceException("USB initialization failed. Claim interface failed.");
        }

        //Get endpoints
        usbEndpointIn = mInterface.getEndpoint(0);
        // Endpoint index 0 is used as input and index 1 as output, and their directions are not
        // checked.
        usbEndpointOut = mInterface.getEndpoint(1);

        if (usbEndpointIn == null || usbEndpointOut == null){
            logger.e("No USB endpoints found.");
            logger.e("usbEndpointIn: " + usbEndpointIn);
            logger.e("usbEndpointOut: " + usbEndpointOut);
            throw new UsbDeviceException("USB initialization failed. No endpoints found.");
        }

        // The endpoint fields are assigned only after both endpoints are confirmed non-null.
        mEndpointOut = usbEndpointOut;
        mEndpointIn = usbEndpointIn;

        // Only VERIO_SYNC_OR_IQ meters get the control transfer setup; VERIO and other types go
        // straight to ready.
        if(syncManager.getMeter().syncDeviceType == SyncDeviceType.VERIO_SYNC_OR_IQ){
            setupDataControlTransfer();
        }
        // Called on the current thread before initializeCommunication returns. The USB listener
        // reacts by starting the communication and the sync.
        deviceCommunicationListener.onDeviceReady();
    }

    /**
     * Sends a Control Transfer signal to the device.
     *
     * @param requestType Request type
     * @param command Command Code
     * @param value Value field of the request
     * @param length Length of the zero-filled payload
     * @throws UsbDeviceException
     */
    private void sendControlTransfer(int requestType, int command, int value, int length) throws UsbDeviceException {
        int bytesSent;
        // A zero length sends a null buffer of length 0. Otherwise a zero-filled buffer of that
        // many bytes is passed (for example 20 bytes for length 20), and whatever the transfer
        // writes into it is never read.
        if(length!=0) {
            byte[] payload= new byte[length];

            bytesSent = mDeviceConnection.controlTransfer(requestType,
                    command, value, 0, payload, payload.length, 0);
        }else{
            bytesSent = mDeviceConnection.controlTransfer(requestType,
                    command, value, 0, null, 0, 0);
        }
        // controlTransfer reports failure with a negative count. A short non-negative count, such
        // as 1 of 20 bytes, is accepted.
        if (bytesSent < 0) {
            throw new UsbDeviceException("USB initialization failed. Control transfer setup failed");
        }
    }

    /**
     * Sends the whole payload with request type 0x41, value 0 and index 0; the payload must be
     * non-null because its length is read.
     */
    private void sendControlTransfer(int command, byte[] payload) throws UsbDeviceException {
        int bytesSent = mDeviceConnection.controlTransfer(0x41,
                command, 0, 0, payload, payload.length, 0);
        if (bytesSent < 0) {
            throw new UsbDeviceException("USB initialization failed. Control transfer setup failed");
        }
    }

    /**
     * Sends a series of control transfers to device to enable communication
     *
     * @throws UsbDeviceException
     */
    private void setupDataControlTransfer() throws UsbDeviceException {
        // Transfers go out strictly in the listed order. The first negative result throws and the
        // rest are not sent. For each hex string, the second argument equals the number of byte
        // pairs it holds (16, 6 or 4).
        sendControlTransfer(0x41,0x00, 0xFFFF,0);   // Command Code 0x00
        sendControlTransfer(0xC1, 0x08, 0,1);
        sendControlTransfer(0xC0, 0x10, 0,20);
        sendControlTransfer(0x41, 0x03, 0x0700,0);
        sendControlTransfer(0x13, Verio.hexStringToByteArray("00 00 00 00 00 00 00 00 00 80 00 00 00 20 00 00",16));
        sendControlTransfer(0x19, Verio.hexStringToByteArray("00 00 00 00 11 13",6));
        sendControlTransfer(0x1e, Verio.hexStringToByteArray("B0 04 00 00",4));
        sendControlTransfer(0x1e, Verio.hexStringToByteArray("80 25 00 00",4));
        sendControlTransfer(0x41, 0x07, 0x0202,0);
        sendControlTransfer(0xc1, 0x08, 0,4);
        sendControlTransfer(0x41, 0x07, 0x0101,0);
        sendControlTransfer(0xc1, 0x08, 0,4);
        sendControlTransfer(0x41, 0x03, 0x0800,0);
        sendControlTransfer(0x19, Verio.hexStringToByteArray("00 00 00 00 11 13",6));
        sendControlTransfer(0x13, Verio.hexStringToByteArray("01 00 00 00 40 00 00 00 00 80 00 00 00 20 00 00",16));
        sendControlTransfer(0x1e, Verio.hexStringToByteArray("80 25 00 00",4));
        sendControlTransfer(0x41, 0x07, 0x0202,0);
        sendControlTransfer(0xc1, 0x08, 0,4);
        sendControlTransfer(0x41, 0x07, 0x0101,0);
        sendControlTransfer(0xc1, 0x08, 0,4);
        sendControlTransfer(0x41, 0x03, 0x0800,0);
        sendControlTransfer(0x19, Verio.hexStringToByteArray("00 00 00 00 11 13",6));
        sendControlTransfer(0x13, Verio.hexStringToByteArray("01 00 00 00 40 00 00 00 80 00 00 00 80 00 00 00",16));
        sendControlTransfer(0x41, 0x05, 0,0);    //Command Code 0x05
        sendControlTransfer(0x41, 0x00, 0,0);
        // This repeats the opening pair of transfers; every line is sent as written, so repeated
        // lines still reach the device again.
        sendControlTransfer(0x41, 0x00, 0xFFFF,0);
        sendControlTransfer(0xC1, 0x08, 0,1);
        sendControlTransfer(0xC0, 0x10, 0,20);
        sendControlTransfer(0x41, 0x03, 0x0800,0);
        sendControlTransfer(0x13, Verio.hexStringToByteArray("01 00 00 00 40 00 00 00 00 80 00 00 00 20 00 00",16));
        sendControlTransfer(0x19, Verio.hexStringToByteArray("00 00 00 00 11 13",6));
        sendControlTransfer(0x1e, Verio.hexStringToByteArray("80 25 00 00",4));
        sendControlTransfer(0x1e, Verio.hexStringToByteArray("80 25 00 00",4));
        sendControlTransfer(0x41, 0x07, 0x0202,0);
        sendControlTransfer(0xc1, 0x08, 0,4);
        sendControlTransfer(0x41, 0x07, 0x0101,0);
        sendControlTransfer(0xc1, 0x08, 0,4);
        sendControlTransfer(0x41, 0x03, 0x0800,0);
        sendControlTransfer(0x19, Verio.hexStringToByteArray("00 00 00 00 11 13",6));
        sendControlTransfer(0x13, Verio.hexStringToByteArray("01 00 00 00 40 00 00 00 00 80 00 00 00 20 00 00",16));
        sendControlTransfer(0x1e, Verio.hexStringToByteArray("00 96 00 00",4));
        sendControlTransfer(0x41, 0x07, 0x0202,0);
        sendControlTransfer(0xc1, 0x08, 0,4);
        sendControlTransfer(0x41, 0x07, 0x0101,0);
        sendControlTransfer(0xc1, 0x08, 0,4);
        sendControlTransfer(0x41, 0x03, 0x0800,0);
        sendControlTransfer(0x19, Verio.hexStringToByteArray("00 00 00 00 11 13",6));
        sendControlTransfer(0x13, Verio.hexStringToByteArray("01 00 00 00 40 00 00 00 80 00 00 00 80 00 00 00",16));
        sendControlTransfer(0x41, 0x07, 0x0100,0);    //Command Code 0x07
        // Last transfer; if it succeeds, initializeCommunication goes on to notify the listener.
        sendControlTransfer(0xc1, 0x08, 0,4);
    }
}
