/*
 * Static helpers for one USB device: reading its serial number over a connection that is opened
 * briefly, and finding its first interface of the HID class. Both return null for a null argument
 * and when nothing is found.
 */
package com.garvelin.devicesync.hardware;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.garvelin.util.Logging;

public class UsbUtilities {
    private static final Logging logger = Logging.getLoggerForThisClass();

    public static String getSerialNumber(UsbManager mUsbManager, UsbDevice usbDevice) {
        String serialNumber = null;
        if (mUsbManager != null && usbDevice != null) {
            logger.d("USB Utils - trying to open device conn...");
            // openDevice returns null when the device can't be opened, and in that case the serial
            // number stays null.
            UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
            if (connection != null) {
                logger.d("USB Utils - device conn opened");
                serialNumber = connection.getSerial();
                // The connection is closed straight after the read, so this helper never keeps one
                // open.
                connection.close();
            }
        }
        return serialNumber;
    }

    public static UsbInterface findHidInterface(UsbDevice usbDevice) {
        UsbInterface hidInterface = null;
        if (usbDevice != null) {
            int ifaceCount = usbDevice.getInterfaceCount();
            // Interfaces are checked in index order, and the first one of the HID class is the one
            // returned.
            for (int ifaceIndex = 0; ifaceIndex < ifaceCount; ifaceIndex++) {
                UsbInterface usbInterface = usbDevice.getInterface(ifaceIndex);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    hidInterface = usbInterface;
                    break;
                }
            }
            if (hidInterface == null) {
                logger.w("HID interface not found.");
            }
        }

        return hidInterface;
    }

    /**
     * The private constructor stops instances from being made, since every member is static.
     */
    private UsbUtilities() {}
}
