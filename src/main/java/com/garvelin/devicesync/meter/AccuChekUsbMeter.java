/*
 * Configures a USB-only meter by supplying the communication parameters the base Meter uses, built
 * from an empty header, a transfer timeout and a send-trial limit, and rejects every other
 * transport type with TransportNotSupportedException.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.usb.UsbStandardCommunicationParameters;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

public class AccuChekUsbMeter extends Meter {

    /**
     * Passed to the USB parameters as the header; it holds no bytes.
     */
    private static final byte[] ACCU_CHEK_USB_HEADER = {};
    /**
     * Both values go unchanged into the USB parameters as the transfer timeout and the maximum
     * number of send trials.
     */
    private static final int ACCU_CHEK_USB_TRANSFER_TIMEOUT = 8000;
    private static final int ACCU_CHEK_USB_MAX_SEND_TRIALS = 3;

    public AccuChekUsbMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, 2000, syncDeviceType);
    }

    @Override
    protected CommunicationParameters createCommunicationParameters() throws MeterNotSupportedException, TransportNotSupportedException {
        if(transportType == TransportType.USB) {
            return new UsbStandardCommunicationParameters(ACCU_CHEK_USB_HEADER, ACCU_CHEK_USB_TRANSFER_TIMEOUT, ACCU_CHEK_USB_MAX_SEND_TRIALS);
        }
        throw new TransportNotSupportedException();
    }
}
