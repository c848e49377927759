package com.garvelin.devicesync.metersync.usb;

import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.syncdevicetypes.TransportType;

/**
 * Holds the header prepended to outgoing USB packets and the number of leading bytes stripped from
 * incoming ones.
 */
public abstract class UsbCommunicationParameters extends CommunicationParameters {

    public final int headerSize;
    public boolean isRawHid = false;
    protected final byte[] header;

    /**
     * A null or empty header means no header. headerSize is then 0 and packets pass through
     * unchanged.
     */
    protected UsbCommunicationParameters(byte[] header) {
        if (header == null || header.length == 0) {
            headerSize = 0;
            this.header = null;
        } else {
            // A zero byte is put in front of the stored header. For example, {a, b} is stored as
            // {0, a, b} with headerSize 3.
            this.headerSize = header.length + 1;
            this.header = new byte[header.length + 1];
            this.header[0] = 0;
            System.arraycopy(header, 0, this.header, 1, header.length);
        }
    }

	/**
     * Ensures that the specified device is a usb device and its communication
	 * parameter is set.
	 * 
	 * @param syncDevice the device to check
	 */
	private static void checkHasUsbCommunicationParamsOrThrow(SyncDevice syncDevice) {
		// Only USB and VERIO_USB transports qualify, and only when USB parameters are attached.
		if ((syncDevice.getTransportType() == TransportType.USB || syncDevice.getTransportType() == TransportType.VERIO_USB) && syncDevice.communicationParameters instanceof UsbCommunicationParameters) {
			return;
		}
		throw new IllegalArgumentException("("+syncDevice.getTransportType()+") "+syncDevice+" with "+syncDevice.communicationParameters+" is not configured for USB");
	}

	/**
	 * Returns the communication parameters for the USB device.
	 * @param device a SyncDevice configured as USB;
	 * @return the UsbCommunicationParameters. 
	 */
	public static UsbCommunicationParameters getCommParamsAsUsb(SyncDevice device) {
		checkHasUsbCommunicationParamsOrThrow(device);
		return (UsbCommunicationParameters) device.communicationParameters;
	}

    /**
     * length is unused here, but subclasses may use it. A fresh copy is returned each time, so
     * callers cannot alter the stored header.
     */
    public byte[] getHeader(int length) {
        if (header == null) {
            return new byte[0];
        }
        byte[] modifiedHeader = new byte[headerSize];
        System.arraycopy(header, 0, modifiedHeader, 0, headerSize);
        return modifiedHeader;
    }
}
