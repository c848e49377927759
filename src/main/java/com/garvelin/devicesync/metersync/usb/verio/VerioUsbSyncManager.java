/*
 * Verio variant of UsbSyncManager that always builds a VerioUsbStandardDeviceCommunication from
 * the USB manager and device already held by UsbHelper, and reports VERIO_USB as its transport.
 */
package com.garvelin.devicesync.metersync.usb.verio;

import android.content.Context;

import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.usb.UsbCommunicationParameters;
import com.garvelin.devicesync.metersync.usb.UsbStandardCommunicationParameters;
import com.garvelin.devicesync.metersync.usb.UsbSyncManager;
import com.garvelin.syncdevicetypes.TransportType;

/**
 * Synchronization with Verio meters over USB.
 */
public class VerioUsbSyncManager extends UsbSyncManager{

    public VerioUsbSyncManager(Context context, MeterSyncManager meterSyncManager, UsbCommunicationParameters communicationParameters) {
        // The two-argument parent constructor builds no communication, leaving this one in place.
        // The parameters must be UsbStandardCommunicationParameters or the cast throws, and
        // UsbHelper must already hold a manager and device.
        super(context, meterSyncManager);
        deviceCommunication = new VerioUsbStandardDeviceCommunication(
                new VerioUsbCommunicationListener(),
                UsbHelper.getInstance().getUsbManager(),
                UsbHelper.getInstance().getUsbDevice(),
                (UsbStandardCommunicationParameters) communicationParameters);
    }

    /**
     * Inherits header stripping and ready handling from UsbCommunicationListener and changes only
     * the reported transport.
     */
    public class VerioUsbCommunicationListener extends UsbCommunicationListener {

        @Override
        public TransportType getTransportType() {
            return TransportType.VERIO_USB;
        }
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.VERIO_USB;
    }
}
