package com.garvelin.dexcomlibrary.tx.ble;

import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.enums.BluetoothRadioState;
import com.garvelin.dexcomlibrary.tx.mediator.ConnectData;

/**
 * Events sent to the owner of the controller. evScanStart can receive a null or malformed address,
 * because scanning only starts when the stored address fails validation.
 */
public interface EventListener
{
    // Bluetooth has changed state
    public void evBluetoothRadioChange(BluetoothRadioState bluetoothState);

    // Service Error occured (Cannot find service).
    public void evServiceError();

    // Communication is starting...
    public void evCommunicationStart();

    // Stopped or un-signaled shutdown.
    public void evCommunicationEnd();

    // Connection failed.
    public void evConnectionError(ConnectData connectData);

    // Bluetooth connect successful, starting CGM communication.
    public void evConnectionSuccess(ConnectData connectData);

    // Real-time interval occured.
    public void evInterval();

    // Scanner has started
    public void evScanStart(TransmitterId transmitterId, String deviceAddress);

    // Scan Failure
    public void evScanError(String message);

    public void evBondChange(int oldState, String name, String state);
}
