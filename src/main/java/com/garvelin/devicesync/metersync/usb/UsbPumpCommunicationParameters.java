/*
 * Header-only USB parameters that select the pump serial transport.
 */
package com.garvelin.devicesync.metersync.usb;

public class UsbPumpCommunicationParameters extends UsbCommunicationParameters {

	public UsbPumpCommunicationParameters(byte[] header){
		super(header);
	}
}
