/*
 * Plain list of display states, from None and EGVAvailable to sensor, transmitter, calibration and
 * Bluetooth conditions; with no fields, its name and ordinal are its only encodings.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum EGVDisplayState {

    None,
    AberrationDetected,
    CountsAberration,
    DualBloodDrop,
    EGVAvailable,
    FingerStickRequest,
    NoAntenna,
    OneOfTwoDrops,
    OutOfCal,
    SensorHighWedgeError,
    SensorLowWedgeError,
    SensorRemoved,
    StartUpPeriod,
    TerminalNoise,
    TransmitterNotFound,
    TransmitterFailed,
    TransmitterPairing,
    PairNewTransmitter,
    TimeLoss,
    BluetoothOff,
    SensorExpired;

}
