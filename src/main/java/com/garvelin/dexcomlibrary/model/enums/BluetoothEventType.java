package com.garvelin.dexcomlibrary.model.enums;

/**
 * No codes are attached, so a constant is identified only by its name. The group comments describe
 * where each event comes from.
 */
public enum BluetoothEventType {

    // Service Life Cycle
    TransmitterComponentCreate,
    ServiceCreate,
    ServiceDestroy,
    ServiceError,

    // Basic Transmitter Communication
    CommunicationStart,   // Service bound to a transmitter
    CommunicationStop,    // Service no longer bound to a transmitter
    ScanStart,            // Beginning Bluetooth LE scan
    ScanError,            // Failure during Bluetooth LE scan
    ConnectionSuccess,    // Success in retrieving transmitter configuration
    ConnectionError,      // Failure in retrieving transmitter configuration

    // Bond Changes
    BondChange,

    // Bluetooth on/off
    BluetoothTurningOff,
    BluetoothTurningOn,
    BluetoothOff,
    BluetoothOn,
    BluetoothLocationPermissionNeeded,
    BluetoothLocationPermissionGranted,

    // Others
    Battery,
    IncorrectEGVTimeStamp,
    TestCaptureStart,     // Starting test/simulation mode
    TestCaptureEnd        // Ending test/simulation mode

}
