/*
 * Holds the type, length, status and value that PacketParser extracts. A -1 in status or value
 * marks the field the packet type does not carry, and fields that were never set stay 0.
 */
package com.priveren.ddcs.lillydevice.common;

public class ParsedPacket {

    private int type;
    private int length;
    private int status;
    private int value;

    private ParsedPacket() {

    }

    public static class Builder {

        private ParsedPacket packet = new ParsedPacket();

        private Builder() {

        }

        /**
         * Returns the filled instance and starts a fresh one, so reusing the builder cannot alter
         * packets already built.
         */
        public ParsedPacket build() {
            ParsedPacket result = packet;
            packet = new ParsedPacket();
            return result;
        }

        public Builder value(int value) {
            packet.value = value;
            return this;
        }

        public Builder type(int type) {
            packet.type = type;
            return this;
        }

        public Builder length(int length) {
            packet.length = length;
            return this;
        }

        public Builder status(int status) {
            packet.status = status;
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

}
