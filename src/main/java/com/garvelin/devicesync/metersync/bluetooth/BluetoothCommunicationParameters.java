package com.garvelin.devicesync.metersync.bluetooth;

import com.garvelin.devicesync.metersync.CommunicationParameters;

/**
 * Parameters of a device reached over Bluetooth: the address comes with the sync request, so
 * there is nothing more to carry.
 */
public class BluetoothCommunicationParameters extends CommunicationParameters {
}
