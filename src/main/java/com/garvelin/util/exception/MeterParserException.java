/*
 * Records why a device's data could not be used and which device type sent it, keeping both for
 * callers and joining them into the exception message.
 */
package com.garvelin.util.exception;

import com.garvelin.syncdevicetypes.SyncDeviceType;

/**
 * The device answered, but its data could not be parsed or used.
 */
public class MeterParserException extends MeterSyncException {

    private static final long serialVersionUID = 1L;

    private final SyncDeviceError meterError;
    private final SyncDeviceType deviceType;

    public MeterParserException(SyncDeviceError meterError, SyncDeviceType deviceType) {
        // A null error or type appears as "null" in the message.
        super(meterError + " from " + deviceType);
        this.meterError = meterError;
        this.deviceType = deviceType;
    }

    public SyncDeviceError getMeterError() {
        return meterError;
    }

    public SyncDeviceType getDeviceType() {
        return deviceType;
    }
}
