/*
 * Presents a CDC-ACM USB device as a single serial port. The prober builds a driver for any device
 * with a CDC data interface. The port's open claims the communications interface if there is one,
 * then the data interface, then picks the bulk endpoints, and only when all of that succeeds
 * stores the connection that every other port call checks. read and write use bulk transfers;
 * setParameters sends a class request on the control pipe.
 */
package com.garvelin.devicesync.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for USB CDC-ACM devices (communications class with a bulk data interface), the class
 * that serial-over-USB receivers and pumps use.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /**
     * The CDC SET_LINE_CODING request code, and the request type for a host-to-device class
     * request addressed to an interface.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        // getPorts always returns this one instance, so every caller shares its open state.
        mPort = new CdcAcmSerialPort();
    }

    /**
     * True when the device has a CDC data interface.
     */
    static boolean isCdcAcm(UsbDevice device) {
        return dataInterface(device) != null;
    }

    private static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    @Override
    public String toString() {
        return "CdcAcmSerialDriver " + mDevice.getDeviceName();
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // mConnection serves as the open flag: open sets it last, close clears it.
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            mDataInterface = dataInterface(mDevice);
            if (mDataInterface == null) {
                throw new IOException("No CDC data interface");
            }
            // If several interfaces have the communications class, the last one is kept; a device
            // with none still opens, with no control interface claimed.
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    mControlInterface = mDevice.getInterface(i);
                }
            }
            // The true argument forces the claim, detaching any kernel driver bound to the
            // interface.
            if (mControlInterface != null && !connection.claimInterface(mControlInterface, true)) {
                throw new IOException("Could not claim control interface");
            }
            if (!connection.claimInterface(mDataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            // Only bulk endpoints are taken; if two go the same way, the later one wins.
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endpoint;
                } else {
                    mWriteEndpoint = endpoint;
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("Missing bulk endpoints");
            }
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                throw new IOException("Already closed");
            }
            // Releases what open claimed and closes the connection open was given, so the port
            // owns that connection once open succeeds.
            if (mControlInterface != null) {
                mConnection.releaseInterface(mControlInterface);
            }
            mConnection.releaseInterface(mDataInterface);
            mConnection.close();
            mConnection = null;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            // One bulk transfer of at most dest.length bytes; a timeout or error gives a negative
            // count, reported as 0.
            int count = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
            return Math.max(count, 0);
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            checkOpen();
            int offset = 0;
            // One bulk transfer may send fewer bytes than asked: 100 bytes sent as 64 then 36
            // leave offset at 64 before the second call.
            while (offset < src.length) {
                int count = mConnection.bulkTransfer(mWriteEndpoint, src, offset, src.length - offset, timeoutMillis);
                if (count <= 0) {
                    throw new IOException("Error writing " + (src.length - offset) + " bytes at offset " + offset);
                }
                offset += count;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            // Line coding: baud rate (little endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits.
            byte stopBitsCode = (byte) (stopBits == 2 ? 2 : 0);
            // Example: 9600 baud (0x2580) goes out as 0x80 0x25 0x00 0x00, followed by the
            // stop-bit code, parity and data bits: seven bytes in all.
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stopBitsCode, (byte) parity, (byte) dataBits};
            // Addressed to the communications interface's number, or to interface 0 when the
            // device has none.
            int index = mControlInterface != null ? mControlInterface.getId() : 0;
            if (mConnection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, index,
                    lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("Setting line coding failed");
            }
        }

        private void checkOpen() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
        }
    }
}
