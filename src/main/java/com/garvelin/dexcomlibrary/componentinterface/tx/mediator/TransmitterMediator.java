/*
 * Declares the controls for a transmitter communication loop: switching and checking the loop,
 * Bluetooth state, callback registration, the connection-criteria provider, and teardown.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

public interface TransmitterMediator {

    void disableCommunicationLoop();

    void enableCommunicationLoop();

    boolean isBluetoothOn();

    boolean isCommunicationLoopEnabled();

    void registerCommunicationCallback(CommunicationCallback callback);

    void setConnectionCriteriaProvider(ConnectionCriteriaProvider connectionCriteria);

    void teardown();

    void unregisterCommunicationCallback(CommunicationCallback callback);

    void unsetConnectionCriteriaProvider();
}
