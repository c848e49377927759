package com.garvelin.devicesync.metersync.usb;

public class UsbStandardCommunicationParameters extends UsbCommunicationParameters {
	/**
	 * timeoutMills applies to each transfer. maxSendTrials is the number of attempts a send gets.
	 */
	public final int timeoutMills;
	public final int maxSendTrials;

	public UsbStandardCommunicationParameters(
        byte[] header,
        int timeoutMills,
        int maxSendTrials
    ) {
		super(header);
		this.timeoutMills = timeoutMills;
		this.maxSendTrials = maxSendTrials;
	}
}
