package com.garvelin.devicesync.metersync;

import com.garvelin.syncdevicetypes.TransportType;

/**
 * A listener for communicating with a device from out of an application. This is necessary in order to pass received signals from the device to the sync manager.
 *
 */
public interface DeviceCommunicationListener {
    /**
     * Called when new signals are received from a device. This method will be repeatedly called if a large number of signals are received. The data will be truncated if necessary.
     * @param signal - The sent signal
     */
    void onBytesReceived (byte[] signal);

    /**
     * Called when a connection is established, and the garvelin device is ready for syncing.
     */
    void onDeviceReady();

    /**
     * Returns the transport type associated with this listener.
     */
    TransportType getTransportType();
}
