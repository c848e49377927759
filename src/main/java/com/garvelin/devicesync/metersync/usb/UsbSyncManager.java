/*
 * Connects a SyncManager to a USB transport. The constructor picks a device communication object
 * based on the type of parameters it is given, and startSync passes that object a context. The
 * listener callbacks then drive the sync. Outgoing commands get a USB packet header from
 * UsbPacketUtility before they are sent, and incoming bytes have it removed before they reach
 * syncDevice. The inherited deviceCommunication and syncDevice fields are shared by the listeners
 * and the sync methods, so startSync must run before any bytes or ready events arrive.
 */
package com.garvelin.devicesync.metersync.usb;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.test.mock.MockContext;

import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.mock.MockCommunicationParameters;
import com.garvelin.devicesync.mock.MockDeviceCommunication;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.MockUtil;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.UsbDeviceException;

/**
 * Synchronization with USB-only devices.
 *
 * Sending and receiving bytes is done by wrapping the bytes with a USB-specific packet header.
 */
public class UsbSyncManager extends SyncManager {

    /**
     * Leaves deviceCommunication unset, so a subclass must assign it before startSync calls
     * initializeCommunication on it.
     */
    public UsbSyncManager(Context context, MeterSyncManager meterSyncManager) {
        super(context, meterSyncManager);
    }

    public UsbSyncManager(Context context, MeterSyncManager meterSyncManager, UsbCommunicationParameters communicationParameters) {
        super(context, meterSyncManager);
        // Standard parameters need the shared UsbHelper initialised with the activity and a
        // supported device detected first, because the communication is built from UsbHelper's USB
        // manager and device.
        if (communicationParameters instanceof UsbStandardCommunicationParameters){
            UsbHelper.initUsbHelper(meterSyncManager.getActivity());
            UsbHelper.getInstance().detectAndSetSupportedDevice();
            deviceCommunication = UsbDeviceCommunication.createStandard(
                    new UsbCommunicationListener(),
                    UsbHelper.getInstance().getUsbManager(),
                    (UsbStandardCommunicationParameters)communicationParameters,
                    UsbHelper.getInstance().getUsbDevice());
        } else if (communicationParameters instanceof UsbPumpCommunicationParameters) {
            // Pump parameters build their communication without consulting UsbHelper.
            deviceCommunication = UsbDeviceCommunication.createPump(
                    new UsbCommunicationListener(),
                    (UsbPumpCommunicationParameters)communicationParameters);
        } else if (communicationParameters instanceof MockCommunicationParameters.Usb) {
            deviceCommunication = new MockDeviceCommunication(0L, (MockCommunicationParameters) communicationParameters,
                    new DeviceCommunicationListener() {
                        @Override
                        public TransportType getTransportType() {
                            return TransportType.USB;
                        }

                        @Override
                        public void onBytesReceived(byte[] bytes) {
                            syncDevice.onBytesReceived(bytes);
                        }

                        @Override
                        public void onDeviceReady() {
                            connectionEstablished();
                            deviceCommunication.start();
                            syncDevice.onSyncStart();
                        }
                    });
        }
    }

    public boolean checkUnits(BloodGlucoseUnits units){
        return meterSyncManager.checkUnits(units);
    }

    public class UsbCommunicationListener implements DeviceCommunicationListener {

        @Override
        public TransportType getTransportType() {
            return TransportType.USB;
        }

        @Override
        public void onBytesReceived(byte[] bytes) {
            // A zero-length read is dropped, so removeUsbHeader and syncDevice never see an empty
            // buffer.
            if (bytes.length > 0) {
                byte[] usbBytes = UsbPacketUtility.removeUsbHeader(bytes, syncDevice);
                syncDevice.onBytesReceived(usbBytes);
            }
        }

        @Override
        public void onDeviceReady() {
            logger.e("onDeviceReady of UsbCommListsener");
            // Marks the connection established, then starts the communication, then starts the
            // sync on syncDevice.
            connectionEstablished();
            // A start failure is wrapped in UsbDeviceException and handled here, so it does not
            // propagate back into the communication code that called onDeviceReady.
            try {
                deviceCommunication.start();
                syncDevice.onSyncStart();
            } catch (Exception e) {
                UsbDeviceException usbException = new UsbDeviceException(e);
                handleMeterSyncException(usbException);
            }
        }
    }

    @Override
    public void startSync(SyncDevice syncDevice) {
        // Stored before initializing because initializeCommunication can call onDeviceReady
        // synchronously, and that call reaches syncDevice.
        this.syncDevice = syncDevice;
        // An existing handler is kept; this manager becomes the handler only when none is set.
        if (syncDevice.getSyncHandler() == null) {
            syncDevice.setSyncHandler(this);
        }

        try {
            Context applicationContext = MockUtil.isRunningTest() ? new MockContext() : getActivity().getApplicationContext();
            deviceCommunication.initializeCommunication(applicationContext, this);
        } catch (MeterSyncException meterSyncException){
            handleMeterSyncException(meterSyncException);
        } catch (Exception e) {
            handleMeterSyncException(new UsbDeviceException(e));
        }
    }

    @Override
    public void outputDirect(byte[] bytes) {
        // With no communication object the bytes are silently dropped.
        if (deviceCommunication != null) {
            deviceCommunication.sendSignal(bytes);
        }
    }

    @Override
    public void outputDirect(byte[] bytes, BluetoothGattCharacteristic characteristic) {
        // USB has no GATT characteristics, so this overload always throws.
        throw new IllegalStateException();
    }

    @Override
    public void outputAsCommand(byte[] bytes, int offset, int length) {
        // Only the slice of length bytes starting at offset is wrapped, and syncDevice is passed
        // in so the packet builder can use it.
        byte[] usbData = UsbPacketUtility.createUsbPacket(bytes, offset, length, syncDevice);
        outputDirect(usbData);
    }

    @Override
    public Context getContext() {
        // Returns the activity's base context, whereas startSync hands the communication the
        // application context.
        return MockUtil.isRunningTest()?new MockContext():getActivity().getBaseContext();
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.USB;
    }

    @Override
    public UsbDeviceCommunication getDeviceCommunication() {
        return (UsbDeviceCommunication)super.getDeviceCommunication();
    }
}
