/*
 * Pairs a message type with a raw byte payload. The array is stored and returned as given, so
 * sender and reader share it.
 */
package com.priveren.ddcs.lillydevice.common;

public class Message {

    private MessageType type;
    private byte[] payload;

    public Message(MessageType type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public MessageType getType() {
        return type;
    }

    public enum MessageType {
        READING,
        CONTEXT,
        RESPONSE,
        DOSE,
        STATUS,
        EVENT,
        EVENT_RESPONSE
    }
}
