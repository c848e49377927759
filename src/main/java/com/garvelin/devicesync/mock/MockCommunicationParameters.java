/*
 * Connection parameters that also supply the scripted device to simulate; the Usb variant adds USB
 * identifying pings.
 */
package com.garvelin.devicesync.mock;

import com.garvelin.devicesync.metersync.usb.UsbCommunicationParameters;

public interface MockCommunicationParameters {
    MockDevice getMockDevice();

    abstract class Usb extends UsbCommunicationParameters implements MockCommunicationParameters {
        public Usb(byte[] identifyingPings) { super(identifyingPings); }
    }
}
