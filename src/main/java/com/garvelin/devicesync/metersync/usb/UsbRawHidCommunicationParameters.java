package com.garvelin.devicesync.metersync.usb;

public class UsbRawHidCommunicationParameters extends UsbStandardCommunicationParameters {

	public UsbRawHidCommunicationParameters(byte[] header, int timeoutMills, int maxSendTrials) {
		// The header argument is not used. The base header {1} gives headerSize 2, which matches
		// the two bytes returned by getHeader.
		super(new byte[]{1}, timeoutMills, maxSendTrials);
		isRawHid = true;
	}

	@Override
	public byte[] getHeader(int length) {
		// Report id 1 followed by the payload length. Lengths above 255 wrap when cast to byte.
		return new byte[]{1, (byte)length};
	}
}
