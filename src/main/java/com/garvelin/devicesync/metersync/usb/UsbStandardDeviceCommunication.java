/*
 * Talks to a device through a USB HID interface. initializeCommunication finds the first HID
 * interface, opens and claims it, and picks interrupt endpoints before signalling readiness. run
 * then keeps reading the IN endpoint and passes each buffer to the listener until stopped.
 * sendSignal writes through the OUT endpoint, or a control transfer when there is none, retrying
 * up to maxSendTrials times. stopCommunication releases the interface and closes the connection,
 * which also ends the read loop.
 */
package com.garvelin.devicesync.metersync.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.UsbDeviceException;

public class UsbStandardDeviceCommunication extends UsbDeviceCommunication {
	protected static final Logging logger = Logging.getLoggerForThisClass();
	/**
	 * Supplied at construction and may be null, in which case initialization throws.
	 */
	protected UsbDevice mDevice;
	protected UsbInterface mInterface;
	protected UsbDeviceConnection mDeviceConnection;
	protected UsbEndpoint mEndpointIn;
	protected UsbEndpoint mEndpointOut;
	protected UsbStandardCommunicationParameters mUsbCommunicationParameters;


	protected UsbStandardDeviceCommunication(DeviceCommunicationListener deviceCommunicationListener, UsbManager manager, UsbDevice device, UsbStandardCommunicationParameters usbParams) {
		super(deviceCommunicationListener, manager);
		mUsbCommunicationParameters = usbParams;
		mDevice = device;
		mDeviceConnection = null;
		mInterface = null;
		mEndpointIn = null;
		mEndpointOut = null;
	}

	/* Passes received data to the listener. */
	private void passDataToListener(byte[] buffer) {
		if (deviceCommunicationListener != null && buffer != null) {
			deviceCommunicationListener.onBytesReceived(buffer);
		}
	}

	/**
     * Finds the first HID interface of the device.
	 * @return The interface, or null if none was found.
	 */
	protected UsbInterface findHidInterface () {
		UsbInterface result = null;
		if (mDevice != null) {
			// Returns the first interface whose class is HID; later ones are ignored.
			for (int x = 0; x < mDevice.getInterfaceCount(); x++) {
				UsbInterface intf = mDevice.getInterface(x);

				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
					result = intf;
					break;
				}
			}

			if (result == null) {
				logger.w("HID interface not found.");
			}
		}

		return result;
	}

	@Override
	public void initializeCommunication(Context context, SyncManager syncManager) throws UsbDeviceException {
		logger.d("initializing communication in UsbStandardDeviceComm");
		mInterface = findHidInterface();
		// All three must exist; each is logged as null or not before throwing.
		if (mManager == null || mDevice == null || mInterface == null) {
			logger.w("Some essential USB variables were null.");
			logger.w("manager null? "+String.valueOf(mManager==null));
			logger.w("interface null? "+String.valueOf(mInterface==null));
			logger.w("device null? "+String.valueOf(mDevice==null));
			throw new UsbDeviceException("USB initialization failed. Some essential variables were null.");
		} else {
			mDeviceConnection = mManager.openDevice(mDevice);
			if (mDeviceConnection == null) {
				logger.w("USB open device failed.");
				throw new UsbDeviceException("USB initialization failed. Open device failed.");
			} else if (!mDeviceConnection.claimInterface(mInterface, true)) {
				mDeviceConnection.close();
				logger.w("USB claim interface failed.");
				throw new UsbDeviceException("USB initialization failed. Claim interface failed.");
			} else {
				UsbEndpoint epIn = null;
				UsbEndpoint epOut = null;
				for (int i = 0; i < mInterface.getEndpointCount(); i++) {
					UsbEndpoint endPoint = mInterface.getEndpoint(i);
					logger.e("ENDPOINT: " + endPoint.getType() + " dir: " + endPoint.getDirection());

					// Only interrupt endpoints count; if several share a direction, the last one
					// found wins.
					if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
						//choose between IN and OUT
						if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
							epOut = endPoint;
						} else {
							epIn = endPoint;
						}
					}
				}

				// Only an IN endpoint is required; with no OUT endpoint mEndpointOut stays null
				// and sends use control transfers.
				if (epIn == null) {
					logger.w("No USB endpoints found.");
					throw new UsbDeviceException("USB initialization failed. No endpoints found.");
				} else {
					mEndpointOut = epOut;
					mEndpointIn = epIn;
					deviceCommunicationListener.onDeviceReady();
				}
			}
		}
	}

	@Override
	public void run() {
		while (mEndpointIn != null && mDeviceConnection != null && !mStopCommunication) {
			byte[] buffer = new byte[mEndpointIn.getMaxPacketSize()];
			int size = -1;
			// Rechecked because stopCommunication can clear these fields while the loop runs.
			if (mEndpointIn != null && mDeviceConnection != null) {
				// Blocks up to timeoutMills; a timeout or failure gives a negative size, so
				// nothing is passed on and the loop polls again.
				size = mDeviceConnection.bulkTransfer(mEndpointIn, buffer, buffer.length, mUsbCommunicationParameters.timeoutMills);
			}

			if (size > -1) {
				if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, Log.VERBOSE)) {
					logger.v(Logging.Tags.COMM_RECEIVE, "Received ["+size+"]: " + SignalUtility.byteArrayToString(buffer));
				}

				passDataToListener(buffer);
			}
		}
	}

    @Override
    public void sendSignal(byte[] signal) {
        synchronized (this) {
            int leng = -1;
            if (mDeviceConnection != null) {
                // Stops at the first transfer that moves at least one byte; with maxSendTrials 3,
                // a timeout followed by a success makes two transfers, and with 0 nothing is sent.
                for (int i = 0; i < mUsbCommunicationParameters.maxSendTrials; ++i) {
                    if (mEndpointOut != null) {
                        leng = mDeviceConnection.bulkTransfer(mEndpointOut, signal,
                                signal.length, mUsbCommunicationParameters.timeoutMills);
                    } else {
                        // Without an OUT endpoint the data goes out as a class request on the
                        // control endpoint, with the request values given here.
                        leng = mDeviceConnection.controlTransfer(0x21, 9, 0x200, 0, signal,
                                signal.length, mUsbCommunicationParameters.timeoutMills);
                    }
                    if (leng > 0) {
                        break;
                    }
                }

                if (leng > 0) {
                    if (logger.isLoggable(Logging.Tags.COMM_SEND, Log.VERBOSE)) {
                        logger.v(Logging.Tags.COMM_SEND, "Sent ["+leng+"]: " + SignalUtility.byteArrayToString(signal));
                    }
                }
            }
        }
    }

	@Override
	public void stopCommunication() {
		// The flag is set first so run can exit; the other fields are cleared only when a
		// connection was opened, so a stop before initialization leaves mDevice and mManager set.
		mStopCommunication = true;
		if (mDeviceConnection != null) {
			if (mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
				mEndpointIn = null;
				mEndpointOut = null;
			}

			mDeviceConnection.close();
			mDevice = null;
			mDeviceConnection = null;
			mManager = null;
		}
	}

    @Override
    public int getMaxParsedByteCount() {
        return 64;
    }
}
