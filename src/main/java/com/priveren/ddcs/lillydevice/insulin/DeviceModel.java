package com.priveren.ddcs.lillydevice.insulin;

/**
 * Enumeration of supported insulin devices.
 */
public enum DeviceModel {
    /**
     * InjectorConfig's factory configurations use V5 and V6.
     */
    TEMPOSMARTBUTTON2,
    TEMPOSMARTBUTTONV5,
    TEMPOSMARTPENV6;
}
