/*
 * Immutable holder for a parsed protocol header: a command code, a payload length and a validity
 * flag, each fixed in the constructor with no range checks.
 */
package com.garvelin.devicesync.metersync;

public class GarvelinProtocolHeader {

    private final short command;
    private final int payloadLength;
    private final boolean valid;

    public GarvelinProtocolHeader(short command, int payloadLength, boolean valid) {
        this.command = command;
        this.payloadLength = payloadLength;
        this.valid = valid;
    }

    public short getCommand() {
        return command;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public boolean isValid() {
        return valid;
    }
}
