/*
 * Tracks whether meter transports are present and answers availability queries for a meter or a
 * transport. One shared instance, created by setup, registers for headset-plug and USB
 * attach/detach broadcasts. Each broadcast updates the audio-cable flag if it is a headset event
 * and then notifies listeners. It also stores the serial number UsbHelper reports for a detected
 * USB device. USB and Bluetooth availability are computed on demand from UsbHelper and stored
 * preferences, and a preference marking a meter available makes every transport report available.
 */
package com.garvelin.devicesync.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.preferences.AppPreferences;

/**
 * BroadcastReceiver that tracks transport state (audio cable, USB, Bluetooth) used for meter detection.
 *
 *    This class can provide system state changes to registered listeners.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class TransportStatusReceiver extends BroadcastReceiver implements UsbHelper.UsbHelperListener {
    public interface TransportStateChangeListener {
		public void onTransportStateChange();
	}

	private final static Logging logger = Logging.getLoggerForThisClass();
	private final List<TransportStateChangeListener> stateChangedListeners = new ArrayList<>();
	private static final String EXTRA_HEADSET_STATE = "state";
	private static final String EXTRA_HEADSET_MICROPHONE_STATE = "microphone";
	/**
	 * Broadcast actions to register for, mapped to the transport each concerns; setup registers
	 * one filter per key.
	 */
	public static final Map<String, TransportType> actions;
	
	static {
		Map<String, TransportType> temp = new HashMap<>();
		temp.put(Intent.ACTION_HEADSET_PLUG, TransportType.AUDIO);
		temp.put(UsbManager.ACTION_USB_DEVICE_ATTACHED, TransportType.USB);
		temp.put(UsbManager.ACTION_USB_DEVICE_DETACHED, TransportType.USB);
		actions = Collections.unmodifiableMap(temp);
	}
	
	
	private boolean audioCablePluggedIn = false;
    private String mConnectedUsbDeviceSerialNumber = null;

	private static TransportStatusReceiver instance = null;

    public static TransportStatusReceiver getInstance(){
        // Outside tests this returns null until setup has run. Under tests it creates an instance
        // without registering broadcasts or UsbHelper.
        if(MockUtil.isRunningTest() && instance == null) {
            instance = new TransportStatusReceiver();
        }
        return instance;
    }

	private void notifyListeners() {
		// Only the first listener whose class name contains MainActivity is called, and later such
		// listeners are skipped. All other listeners are called in registration order.
		boolean mainActivityTriggered = false;
		for (TransportStateChangeListener listener : stateChangedListeners) {
			if (listener.getClass().getName().contains("MainActivity") && mainActivityTriggered) {
				logger.d("Skipped onTransportStateChange listener triggering for MainActivity");
			} else {
				if (listener.getClass().getName().contains("MainActivity")) {
					mainActivityTriggered = true;
				}
				listener.onTransportStateChange();
			}
		}
	}
	
	private void setTransportAvailable(TransportType transportType, boolean transportAvailable) {
		// Only the audio flag is stored; other transport types change nothing.
		switch (transportType) {
			case AUDIO:
				audioCablePluggedIn = transportAvailable;
			default:
				break;
		}
	}

	/**
	 * initialize a TransportStatusReceiver instance and register listeners for the system notifications
	 * if it hasn't already been initialized.
	 * @param context
	 */
	public static void setup(Context context) {
		// Later calls do nothing, so only the context from the first call is used for
		// registration.
		if (instance == null) {
			instance = new TransportStatusReceiver();
			UsbHelper.initUsbHelper(context);
			UsbHelper.getInstance().setListener(instance);

			// Register for each of the transport actions.
			for (String action : actions.keySet()) {
				// Exported registration lets broadcasts from outside the app, such as system ones,
				// reach the receiver.
				ContextCompat.registerReceiver(context, instance, new IntentFilter(action), ContextCompat.RECEIVER_EXPORTED);
			}
		}
	}
	
	public void addListener(TransportStateChangeListener transportStateChangeListener) {
		this.stateChangedListeners.add(transportStateChangeListener);
	}

	public boolean isMeterAvailable(SyncDeviceType syncDeviceType, Context context) {
		return isMeterAvailable(syncDeviceType, context, false);
	}

	public boolean isTransportAvailable(TransportType transportType, Context context) {
		return isTransportAvailable(transportType, context, false);
	}


	/**
	 * Updates the audio cable state on headset plug events and notifies listeners.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			boolean isHeadsetPluggedIn = false;
			// A missing state extra gives -1, which leaves the flag false. Only state 1 with
			// microphone 1 counts as plugged in, so a cable without a microphone reads as
			// unplugged.
			switch (intent.getIntExtra(EXTRA_HEADSET_STATE, -1)) {
				case 0:
					// headset unplugged
					logger.d("Headset unplugged");
					break;
				case 1:
					// headset plugged in
					switch (intent.getIntExtra(EXTRA_HEADSET_MICROPHONE_STATE, -1)) {
						case 0:
							logger.d("Headset plugged in without mic");
							break;
						case 1:
							logger.d("Headset plugged in with mic");
							isHeadsetPluggedIn = true;
							break;
						default:
							logger.d("Unknown audio cable plugged in");
					}
				default:
					; // do nothing
			}
			setTransportAvailable(TransportType.AUDIO, isHeadsetPluggedIn);
		}
		// Listeners are notified for every received action, including USB attach and detach, which
		// change no stored state here.
		notifyListeners();
	}
	
	public void removeListener(TransportStateChangeListener transportStateChangeListener) {
		stateChangedListeners.remove(transportStateChangeListener);
	}
	
	/**
	 * Checks whether the given meter is available.
	 *
	 * @param syncDeviceType
	 * @param context
	 * @param ignoreAppPreferences
	 * @return True if the system thinks the meter is available, false otherwise
	 */
	public boolean isMeterAvailable(SyncDeviceType syncDeviceType, Context context, boolean ignoreAppPreferences) {

		// Test devices count as available before any transport check.
		if (syncDeviceType.isTestDevice() ) {
			return true;
		} else {

			switch (syncDeviceType.transportType) {
				case AUDIO:
					return isTransportAvailable(TransportType.AUDIO, context, ignoreAppPreferences);
				case USB:
				case INSULET:
				case MEDTRONIC:
				case VERIO_USB:
					// Passes the wanted type to detection; the meter is available only if the
					// detected type is exactly this one.
					return UsbHelper.getInstance().detectAndSetSupportedDevice(syncDeviceType) == syncDeviceType;
				case BLUETOOTH:
				case ACON_BLE:
					return isTransportAvailable(TransportType.BLUETOOTH, context, ignoreAppPreferences) ||
							UsbHelper.getInstance().detectAndSetSupportedDevice() == syncDeviceType;
				case MICROCONTROLLER:
					return isTransportAvailable(TransportType.AUDIO, context, ignoreAppPreferences) ||
							AppPreferences.getBluetoothAddress(context) != null;
				default:
					// NO_METER is available only when no transport type reports available; any
					// other unlisted type reaches the final false.
					if (syncDeviceType == SyncDeviceType.NO_METER) {
						for (TransportType transportType : TransportType.values()) {
							if (isTransportAvailable(transportType, context, ignoreAppPreferences)) return false;
						}
						return true;
					}
			}
		}
		return false;
	}

	public boolean isTransportAvailable(TransportType transportType, Context context, boolean ignoreAppPreferences) {
        // This preference makes every type report available, which also makes NO_METER report
        // unavailable.
        if (context != null && AppPreferences.isMeterAvailable(context)) {
			return true;
		}
		switch (transportType) {
			case AUDIO:
				return audioCablePluggedIn;
			case USB:
			case INSULET:
			case VERIO_USB:
				// USB counts as available whenever detection finds any supported meter, that is
				// anything other than NO_METER.
				return UsbHelper.getInstance().detectAndSetSupportedDevice() == SyncDeviceType.NO_METER ? false : true;
			case BLUETOOTH:
				// Bluetooth counts as available once any BLE meter is stored in preferences.
				return !AppPreferences.getBleMeters(context).isEmpty();
			default:
				return false;
		}
	}

    public String getConnectedUsbDeviceSerialNumber() {
        return mConnectedUsbDeviceSerialNumber;
    }

    @Override
    public void onDeviceDetect(String serialNumber) {
        // Kept for getConnectedUsbDeviceSerialNumber; it stays null until UsbHelper reports a
        // device.
        mConnectedUsbDeviceSerialNumber = serialNumber;
    }
}
