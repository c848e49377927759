/*
 * Lifecycle states of a device connection, each with a readable description that
 * ConnectionStateMachine puts into its rejected-transition message.
 */
package com.priveren.ddcs.lillydevice.common;

public enum ConnectionState {
    DISCONNECTED("Disconnected"),
    SCANNING("Scanning"),
    CONNECTING("Connecting"),
    AUTHENTICATING("Authenticating"),
    CONNECTED("Connected"),
    DISCONNECTING("Disconnecting"),
    CANCELLED("Cancelled");

    private final String description;

    ConnectionState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
