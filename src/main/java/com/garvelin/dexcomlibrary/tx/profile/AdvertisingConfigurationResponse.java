/*
 * Parses the transmitter's 3-byte reply to an advertising configuration command into a response
 * code, an advertising response byte and a command status byte, and keeps the caller's array
 * alongside them.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;

public class AdvertisingConfigurationResponse {

    public static final byte EXPECTED_RESPONSE_CODE = 0x1C;
    public static final byte EXPECTED_ADVERTISING_RESPONSE = 0x07;
    private final byte m_responseCode;
    private final byte m_advertisingResponse;
    private final byte m_commandStatus;
    private final byte[] m_rawBytes;

    /**
     * Accepts only an array of exactly 3 bytes and throws IllegalArgumentException otherwise; a
     * null array fails earlier with NullPointerException on the length check. The three bytes are
     * read in wire order: response code, advertising response, command status.
     */
    public AdvertisingConfigurationResponse(byte[] buffer) {
        int expectedSize = 3;
        if (buffer.length != expectedSize) {
            String msg = "Mismatched size: expected =" + expectedSize + " actual = " + buffer.length;
            throw new IllegalArgumentException(msg);
        }

        ByteBuffer bb = ByteBuffer.wrap(buffer);
        m_responseCode = bb.get();
        m_advertisingResponse = bb.get();
        m_commandStatus = bb.get();

        CgmControlPointUtil.checkNoRemainingBuffer(bb);
        // The caller's array itself is stored, not a copy.
        m_rawBytes = buffer;
    }

    public byte getAdvertisingResponse() {
        return m_advertisingResponse;
    }

    public byte getResponseCode() {
        return m_responseCode;
    }

    /**
     * Only a status byte of exactly 0x01 counts as success.
     */
    public boolean isCommandStatusSuccess() {
        return m_commandStatus == 0x01;
    }
}
