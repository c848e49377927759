/*
 * Encodes the requests sent to the authentication control point and decodes the messages it
 * returns. Every message starts with a one-byte opcode. A caller tests a received array with
 * isReplyToChallenge, isAuthenticationStatus or isGenericResponse, then passes it to the matching
 * nested class. Only single bytes and byte arrays are read or written, so the little-endian order
 * set on the buffers never affects the result.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AuthenticationControlPoint {

    private static final byte OPCODE_CHALLENGE_FROM_DISPLAY_USING_TX_ID = 1;
    private static final byte OPCODE_CHALLENGE_FROM_DISPLAY_USING_APP_KEY = 2;
    private static final byte OPCODE_REPLY_TO_CHALLENGE = 3;
    private static final byte OPCODE_HASH_FROM_DISPLAY = 4;
    private static final byte OPCODE_AUTHENTICATION_STATUS = 5;
    private static final byte OPCODE_KEEP_CONNECTION_ALIVE = 6;
    private static final byte OPCODE_GENERIC_RESPONSE_CODE = (byte) 0xFF;
    private static final byte DISPLAY_TYPE_RECEIVER = 1;

    private AuthenticationControlPoint() {
    }

    /**
     * Expects 17 bytes: the opcode, an 8-byte hash, then an 8-byte challenge. A shorter array
     * throws BufferUnderflowException. The getters return the internal arrays themselves.
     */
    public static class ReplyToChallenge {
        final byte[] m_hash = new byte[8];
        final byte[] m_challenge = new byte[8];
        final byte m_opcode;

        public ReplyToChallenge(byte[] bytes) {
            ByteBuffer bb = ByteBuffer
                    .wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN);
            m_opcode = bb.get();
            bb.get(m_hash);
            bb.get(m_challenge);
        }

        public byte[] getChallenge() {
            return m_challenge;
        }

        public byte[] getHash() {
            return m_hash;
        }
    }

    /**
     * Reads three single bytes: opcode, authentication status and bond status.
     */
    public static class AuthenticationStatus {
        final byte m_opcode;
        final byte m_authStatus;
        final byte m_bondStatus;

        public AuthenticationStatus(byte[] bytes) {
            ByteBuffer bb = ByteBuffer
                    .wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN);

            m_opcode = bb.get();
            m_authStatus = bb.get();
            m_bondStatus = bb.get();
        }

        /**
         * Only an authentication status byte equal to 1 counts as success.
         */
        public boolean isAuthenticationSuccessful() {
            return m_authStatus == 1;
        }
    }

    /**
     * Reads the opcode, the request code being answered and a status byte; success means that
     * third byte equals exactly 1.
     */
    public static class GenericResponse {
        private final byte m_opcode;
        private final byte m_requestCode;
        private final boolean m_success;

        public GenericResponse(byte[] bytes) {
            ByteBuffer bb = ByteBuffer
                    .wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN);
            m_opcode = bb.get();
            m_requestCode = bb.get();
            m_success = bb.get() == 1;
        }

        public boolean isSuccess() {
            return m_success;
        }
    }

    private static ByteBuffer createByteBuffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Builds a 10-byte request: opcode 2, the device id, then the receiver display type. deviceId
     * must be 8 bytes for the display type to fill the last byte; a longer id throws
     * BufferOverflowException.
     */
    public static byte[] createChallengeFromDisplayUsingAppKey(byte[] deviceId) {
        final ByteBuffer bb = createByteBuffer(10);
        bb.put(OPCODE_CHALLENGE_FROM_DISPLAY_USING_APP_KEY)
                .put(deviceId)
                .put(DISPLAY_TYPE_RECEIVER);
        return bb.array();
    }

    /**
     * Same 10-byte layout as the app-key variant, but with opcode 1.
     */
    public static byte[] createChallengeFromDisplayUsingTxId(byte[] deviceId) {
        final ByteBuffer bb = createByteBuffer(10);
        bb.put(OPCODE_CHALLENGE_FROM_DISPLAY_USING_TX_ID)
                .put(deviceId)
                .put(DISPLAY_TYPE_RECEIVER);
        return bb.array();
    }

    /**
     * The 9-byte result holds opcode 4 followed by the given bytes, so exactly 8 bytes are
     * expected.
     */
    public static byte[] createHashFromDisplay(byte[] bytes) {
        final ByteBuffer bb = createByteBuffer(9);
        bb.put(OPCODE_HASH_FROM_DISPLAY)
                .put(bytes);
        return bb.array();
    }

    /**
     * Only the low 8 bits of value are sent: 25 becomes 0x19 and 300 becomes 44.
     */
    public static byte[] createKeepConnectionAliveRequest(int value) {
        final ByteBuffer bb = createByteBuffer(2);
        bb.put(OPCODE_KEEP_CONNECTION_ALIVE)
                .put((byte) value);
        return bb.array();
    }

    /**
     * All three checks read data[0], so an empty array throws ArrayIndexOutOfBoundsException. The
     * 0xFF generic-response opcode is stored as the signed byte -1, so it matches a received 0xFF
     * byte.
     */
    public static boolean isAuthenticationStatus(byte[] data) {
        return data[0] == OPCODE_AUTHENTICATION_STATUS;
    }

    public static boolean isGenericResponse(byte[] data) {
        return data[0] == OPCODE_GENERIC_RESPONSE_CODE;
    }

    public static boolean isReplyToChallenge(byte[] data) {
        return data[0] == OPCODE_REPLY_TO_CHALLENGE;
    }
}
