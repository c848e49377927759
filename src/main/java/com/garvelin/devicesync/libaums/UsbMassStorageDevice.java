/*
 * Finds attached USB mass storage devices and opens a chosen one as a SCSI block device.
 * getMassStorageDevices scans every interface of every attached device and returns one object per
 * interface that has the required class, subclass and protocol plus both bulk endpoints. The
 * caller then calls init, which checks permission, opens a connection, claims the interface and
 * initialises a ScsiBlockDevice on the two endpoints. getBlockDevice returns that block device,
 * and close releases the interface and the connection. The connection and the block device are the
 * only mutable fields; both are null before init and after a failed init.
 */
package com.garvelin.devicesync.libaums;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.garvelin.devicesync.libaums.driver.BlockDeviceDriver;
import com.garvelin.devicesync.libaums.driver.scsi.ScsiBlockDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An attached USB mass storage device (SCSI transparent command set, bulk-only transport).
 */
public class UsbMassStorageDevice {

    /**
     * An interface with any other subclass or protocol is skipped, even if it reports the mass
     * storage class.
     */
    private static final int SUBCLASS_SCSI = 6;
    private static final int PROTOCOL_BULK_ONLY = 0x50;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private UsbDeviceConnection deviceConnection;
    private BlockDeviceDriver blockDevice;

    private UsbMassStorageDevice(UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface,
                                 UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMassStorageDevice> result = new ArrayList<>();
        // A device with several matching interfaces yields several entries. If nothing matches,
        // the result is an empty array, not null.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
                        || usbInterface.getInterfaceSubclass() != SUBCLASS_SCSI
                        || usbInterface.getInterfaceProtocol() != PROTOCOL_BULK_ONLY) {
                    continue;
                }
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    // Only bulk endpoints count. If an interface has several bulk endpoints in one
                    // direction, the last one found is kept.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            in = endpoint;
                        } else {
                            out = endpoint;
                        }
                    }
                }
                // An interface that lacks either bulk direction is dropped.
                if (in != null && out != null) {
                    result.add(new UsbMassStorageDevice(usbManager, device, usbInterface, in, out));
                }
            }
        }
        return result.toArray(new UsbMassStorageDevice[0]);
    }

    /**
     * Opens the device and sets up its block device. The app must hold the USB permission.
     */
    public void init() throws IOException {
        // Missing permission throws the unchecked IllegalStateException, not IOException, so
        // callers that catch only IOException will not see it.
        if (!usbManager.hasPermission(usbDevice)) {
            throw new IllegalStateException("Missing permission to access usb device: " + usbDevice);
        }
        deviceConnection = usbManager.openDevice(usbDevice);
        if (deviceConnection == null) {
            throw new IOException("deviceConnection is null!");
        }
        // Passing true lets Android detach a kernel driver that holds the interface. If the claim
        // fails, the connection is closed and reset, so close() has nothing left to release.
        if (!deviceConnection.claimInterface(usbInterface, true)) {
            deviceConnection.close();
            deviceConnection = null;
            throw new IOException("could not claim interface!");
        }
        try {
            blockDevice = new ScsiBlockDevice(deviceConnection, inEndpoint, outEndpoint);
            blockDevice.init();
        } catch (IOException | RuntimeException e) {
            blockDevice = null;
            deviceConnection.releaseInterface(usbInterface);
            deviceConnection.close();
            deviceConnection = null;
            throw e;
        }
    }

    /**
     * Returns null until init succeeds.
     */
    public BlockDeviceDriver getBlockDevice() {
        return blockDevice;
    }

    /**
     * Releases the interface and closes the connection that init opened.
     */
    public void close() {
        // A call before init, or a second call, does nothing, because deviceConnection is null at
        // that point.
        if (deviceConnection != null) {
            deviceConnection.releaseInterface(usbInterface);
            deviceConnection.close();
            deviceConnection = null;
        }
    }
}
