/*
 * Implements the USBPort byte transport over Android's host USB API, using bulk transfers on the
 * first interface of the device that UsbHelper detects. initCommunications must succeed before any
 * read or write: it opens the device, force-claims interface 0 and picks the bulk endpoints, which
 * read and write then share through the connection fields. Each transfer blocks for at most
 * USB_TIMEOUT milliseconds, and a negative result becomes an IOException. endCommunications
 * releases the interface, closes the connection and clears the fields, so initCommunications must
 * run again before further transfers.
 */
package com.garvelin.devicesync.minimed.ddms.deviceportreader;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.util.Logging;

import java.io.IOException;
import java.util.Arrays;

public class AndroidUsbPort implements USBPort {
    /**
     * Timeout in milliseconds passed to both bulkTransfer calls, in read(int) and write(byte[]).
     */
    private static final int USB_TIMEOUT = 1000;
    private UsbManager mManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mDeviceConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;
    private Logging logger;

    /**
     * Always picks interface 0, and throws when no device was detected or the device has no
     * interfaces, so initCommunications fails before opening anything.
     */
    private UsbInterface findInterface() throws IOException {
        if (mDevice != null && mDevice.getInterfaceCount() > 0) {
            return mDevice.getInterface(0);
        } else {
            throw new IOException();
        }
    }

    @Override
    public void endCommunications() {
        // Has no effect when no connection is open, so a repeat call or a call before
        // initCommunications does nothing.
        if (mDeviceConnection != null) {
            if (mInterface != null) {
                // The claimed interface is released before the connection is closed.
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
                mEndpointIn = null;
                mEndpointOut = null;
            }
            mDeviceConnection.close();
            mDevice = null;
            mDeviceConnection = null;
            mManager = null;
        }
    }

    @Override
    public void initCommunications(Context context) throws IOException {
        logger = Logging.getLogger("AndroidUsbPort");
        // UsbHelper must be initialized with the context before its instance detects the device
        // and supplies the device and manager.
        UsbHelper.initUsbHelper(context);
        UsbHelper.getInstance().detectAndSetSupportedDevice();
        mDevice = UsbHelper.getInstance().getUsbDevice();
        mManager = UsbHelper.getInstance().getUsbManager();
        mInterface = findInterface();
        if (mManager != null && mDevice != null && mInterface != null) {
            mDeviceConnection = mManager.openDevice(mDevice);
            if (mDeviceConnection != null) {
                // Take exclusive control of the interface
                boolean success = mDeviceConnection.claimInterface(mInterface, true);
                if (success) {
                    UsbEndpoint endpointIn = null, endpointOut = null;
                    for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = mInterface.getEndpoint(i);
                        logger.e("ENDPOINT: " + endpoint.getType() +
                                " dir: " + endpoint.getDirection());
                        // Only bulk endpoints are kept: an OUT endpoint goes to endpointOut and
                        // any other direction to endpointIn. If several match, the last one in
                        // index order wins.
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                endpointOut = endpoint;
                            } else {
                                endpointIn = endpoint;
                            }
                        }
                    }
                    // Only an IN endpoint is required here. mEndpointOut may stay null, and write
                    // then reports it when called.
                    if (endpointIn != null) {
                        mEndpointOut = endpointOut;
                        mEndpointIn = endpointIn;
                    } else {
                        logger.w("No USB endpoints found.");
                        throw new IOException();
                    }
                } else {
                    mDeviceConnection.close();
                    logger.w("USB claim interface failed.");
                    throw new IOException();
                }
            } else {
                logger.w("USB open device failed.");
                throw new IOException();
            }
        } else {
            logger.w("Some essential USB variables were null.");
            throw new IOException();
        }
    }

    @Override
    public byte[] read() throws IOException {
        // Reads up to 64 bytes per call, and the result may be shorter or empty.
        return read(64);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        // Copies the slice so write(byte[]) can send the whole array. For example, offset 2 and
        // length 3 send bytes[2] through bytes[4].
        byte[] tempArr = new byte[length];
        System.arraycopy(bytes, offset, tempArr, 0, length);
        this.write(tempArr);
    }

    @Override
    public void clearBuffers() throws IOException {
        // No local buffer is kept, so there is nothing to clear.
        return;
    }

    @Override
    public byte[] read(int length) throws IOException {
        // Returns only the bytes the transfer filled.
        byte[] arr = new byte[length];
        int result = mDeviceConnection.bulkTransfer(mEndpointIn, arr, length, USB_TIMEOUT);
        if (result < 0) {
            throw new IOException("USB bulk read failed.");
        }
        // Trims to the count actually transferred. Asking for 64 and receiving 20 returns a
        // 20-byte array, and a result of 0 returns an empty one.
        return Arrays.copyOf(arr, result);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        if (mEndpointOut == null) {
            throw new IOException("No USB bulk OUT endpoint.");
        }
        // Sends the whole array in one bulk transfer, and a short but non-negative count is not
        // treated as an error.
        int result = mDeviceConnection.bulkTransfer(mEndpointOut, bytes, bytes.length, USB_TIMEOUT);
        if (result < 0) {
            throw new IOException("USB bulk write failed.");
        }
    }

    @Override
    public String getVersion() {
        // Returns null because this port reports no version.
        return null;
    }

    @Override
    public boolean hasHandle() {
        // Always reports that there is no handle.
        return false;
    }
}
