package com.garvelin.devicesync.metersync;

/**
 * Carries the port configuration for talking to a meter through a microcontroller.
 */
public class MicrocontrollerCommunicationParameters extends CommunicationParameters {
    public final MeterPortConfig meterPortConfig;

    /**
     * Stores the given configuration as is; it cannot be replaced later.
     */
    public MicrocontrollerCommunicationParameters(MeterPortConfig meterPortConfig) {
        this.meterPortConfig = meterPortConfig;
    }
}
