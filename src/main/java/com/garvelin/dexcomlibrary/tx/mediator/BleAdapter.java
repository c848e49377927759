/*
 * Defines the BLE operations a connect strategy can issue: disconnect, service discovery,
 * characteristic reads, writes and notification setup by Handle, bonding, RSSI, and result checks
 * via isSuccess.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

public interface BleAdapter {
    void disconnect();
    void discoverServices();

    void readCharacteristic(Handle handle);
    void disableIndications(Handle handle);
    void enableIndications(Handle handle);
    void enableNotifications(Handle handle);
    void writeCharacteristic(Handle handle, byte[] value);

    void createBond();

    boolean isBonded();
    boolean isSuccess(int result);
    boolean isHandlesCached();

    void readRemoteRssi();
    void updateConnectionPriority();
}
