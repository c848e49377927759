/*
 * Base for USB transports, holding the UsbManager and a stop flag for subclasses. Its factories
 * pick the concrete class from the parameter type: createPump builds a serial-based pump link with
 * no manager, and createStandard builds an HID link for the given UsbDevice.
 */
package com.garvelin.devicesync.metersync.usb;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.ThreadedDeviceCommunication;
import com.garvelin.util.Logging;

@TargetApi(12)
public abstract class UsbDeviceCommunication extends ThreadedDeviceCommunication {

	final static Logging logger = Logging.getLoggerForThisClass();
	protected UsbManager mManager;
	/**
	 * Subclasses set this in stopCommunication; the standard read loop exits once it is true.
	 */
	protected boolean mStopCommunication;

	protected UsbDeviceCommunication(DeviceCommunicationListener deviceCommunicationListener, UsbManager manager) {
		super(deviceCommunicationListener);
		this.mManager = manager;
	}

	/**
     * Creates instance of this class that accepts params.
	 * @param usbParams communication params.
	 * @param extraObjects a variable list of extra parameters added for communications, i.e. the
	 * UsbDevice for a standard connection
	 * @return the this instance
	 */
	private static UsbDeviceCommunication createInstance(DeviceCommunicationListener listener, UsbManager manager, UsbCommunicationParameters usbParams, Object... extraObjects) {
		UsbDeviceCommunication result = null;
		if (usbParams instanceof UsbStandardCommunicationParameters) {
			UsbDevice device = null;
			// The UsbDevice is taken only when exactly one extra object is given; otherwise the
			// standard link gets a null device, and its initializeCommunication then throws.
			if (extraObjects != null && extraObjects.length == 1) {
				device = (UsbDevice) extraObjects[0];
			}
			result = new UsbStandardDeviceCommunication(listener, manager, device, (UsbStandardCommunicationParameters) usbParams);
		} else if (usbParams instanceof UsbPumpCommunicationParameters){
			result = new UsbPumpDeviceCommunication(listener, (UsbPumpCommunicationParameters) usbParams);
		}
		// Null when the parameters are neither standard nor pump; the public factories' casts pass
		// null through.
		return result;
	}

    public static UsbPumpDeviceCommunication createPump(DeviceCommunicationListener dispatcher, UsbPumpCommunicationParameters usbParams) {
        return (UsbPumpDeviceCommunication) createInstance(dispatcher, null, usbParams);
    }

    public static UsbStandardDeviceCommunication createStandard(DeviceCommunicationListener dispatcher, UsbManager manager, UsbStandardCommunicationParameters usbParams, UsbDevice device) {
        return (UsbStandardDeviceCommunication) createInstance(dispatcher, manager, usbParams, device);
    }
}
