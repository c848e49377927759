/*
 * Lists the Bluetooth radio's on and off states and transitions.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum BluetoothRadioState {
    On,
    Off,
    TurningOn,
    TurningOff;
}
