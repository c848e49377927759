package com.garvelin.devicesync.metersync;

import android.content.Context;

import com.garvelin.util.exception.DeviceException;

/**
 * A generic device communication class. Used to send necessary signals to, and receive signals from, a device being synced.
 *
 */
public interface DeviceCommunication {

    /**
     * Initializes the device communication activity in the given synchronization manager. Can be overridden to perform initial setup.
     * @param applicationContext
     * @param syncManager
     */
    void initializeCommunication(Context applicationContext, SyncManager syncManager) throws DeviceException;

    /**
     * Begins the device communication. This function is responsible for listening for and responding to signals, listening for the device to be ready, and closing communication when appropriate.
     */
    void start();

    /**
     * Sends bytes of data to the device
     * @param bytes
     */
    void sendSignal(byte[] bytes);

    /**
     *
     * @return the greatest amount of parsed bytes that the device uses to communicate
     */
    int getMaxParsedByteCount();

    /**
     * Ends communication with the device. This function is necessary to properly dispose of any resources related to communication.
     */
    void stopCommunication();

    /**
     * Sets the listener that this device communication posts to with updates.
     * @param deviceCommunicationListener
     */
    void setDeviceCommunicationListener(DeviceCommunicationListener deviceCommunicationListener);

    /**
     * Returns the device communication listener.
     */
    DeviceCommunicationListener getDeviceCommunicationListener();
}
