/*
 * Shared base for the test device types: it requires a microcontroller transport with a 9600 baud
 * port configuration, uses a 6000 ms receive timeout unless a subclass passes its own, and keeps
 * the transport device from sleeping.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterPortConfig;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

public abstract class TestDevice extends Meter {
    private static final long BAUD_RATE = 9600;
    private static final int PORT_CONFIGURATION_FLAGS = 0;
    private static final int RECEIVE_FORWARDING_TIMEOUT = 50;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 16;
    private static final int SLEEP_TIMEOUT = 60;

    /**
     * 30 * 200 = 6000 ms, used as the receive timer delay; it is not final, so a change applies to
     * devices constructed afterwards.
     */
    protected static int TESTMETER_TIMEOUT = 30 * 200;
    protected static int TOTAL_COUNT = 30;

    public TestDevice(SyncHandler syncHandler, SyncDeviceType meterType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, TESTMETER_TIMEOUT, meterType);
        // The base default is true; this is the value getPutTransportDeviceToSleep reports.
        setPutTransportDeviceToSleep(false);
    }

    /**
     * Called from the base constructor after transportType has been taken from the type, so any
     * type whose transport is not MICROCONTROLLER fails construction with
     * TransportNotSupportedException.
     */
    @Override
    protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException {
        if (transportType != TransportType.MICROCONTROLLER) {
            throw new TransportNotSupportedException();
        }
        MeterPortConfig portConfig = new MeterPortConfig(BAUD_RATE, PORT_CONFIGURATION_FLAGS, RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);
        return new MicrocontrollerCommunicationParameters(portConfig);
    }

    @Override
    public void onBytesReceived(byte[] buffer) {
        super.onBytesReceived(buffer);
    }

    /**
     * Same as the other constructor, but it lets a subclass choose the receive timeout in
     * milliseconds.
     */
    public TestDevice(SyncHandler syncHandler, int receiveTimeout, SyncDeviceType meterType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, receiveTimeout, meterType);

        setPutTransportDeviceToSleep(false);
    }
}
