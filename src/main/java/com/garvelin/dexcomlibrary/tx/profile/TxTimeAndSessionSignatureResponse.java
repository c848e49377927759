package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;

/**
 * The Transmitter returns its current time, the session signature and a hash which represents the AES key stored in the transmitter.
 * If the session is stopped, the signature will be 0xFFFFFFFF.
 */
public class TxTimeAndSessionSignatureResponse {

    /**
     * A long, so it equals the unsigned 32-bit value read into m_sessionSignature. An int
     * 0xFFFFFFFF would be -1 and would never match.
     */
    public final static long STOPPED_SESSION_SIGNATURE = 0xFFFFFFFFL;

    private final byte m_responseCode;
    private final byte m_transmitterStatusCode;
    private final long m_currentTransmitterTime;
    private final long m_sessionSignature;
    private final long m_aesKeyHash;
    private final int m_crc;

    public TxTimeAndSessionSignatureResponse(byte[] bytes) {
        // Exactly 16 bytes: code, status, three unsigned 32-bit values, and CRC.
        ByteBuffer buffer = CgmControlPointUtil.createAndValidateBuffer(bytes, 16);
        m_responseCode = buffer.get();
        m_transmitterStatusCode = buffer.get();
        // The 32-bit fields go into longs so values up to 4294967295 stay positive.
        m_currentTransmitterTime = ByteBufferUtil.getUInt32(buffer);
        m_sessionSignature = ByteBufferUtil.getUInt32(buffer);
        m_aesKeyHash = ByteBufferUtil.getUInt32(buffer);
        m_crc = ByteBufferUtil.getUInt16(buffer);
        CgmControlPointUtil.checkNoRemainingBuffer(buffer);
    }

    public long getAesKeyHash() {
        return m_aesKeyHash;
    }

    public long getCurrentTransmitterTime() {
        return m_currentTransmitterTime;
    }

    public long getSessionSignature() {
        return m_sessionSignature;
    }

    public byte getTransmitterStatusCode() {
        return m_transmitterStatusCode;
    }
}
