/*
 * Encodes and decodes an 18-byte firmware version response. The Builder packs dotted version
 * strings into bytes and writes them little-endian after response code 33 and the status code. It
 * then passes the buffer and the count 16 to CRC16 and appends the result. The finished array goes
 * to the constructor, which reads the fields back in the same order and turns the version bytes
 * into dotted strings again. The object keeps the raw array it was given alongside the decoded
 * fields.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class FirmwareVersionResponse {

    /**
     * Holds field values until build(). All three version strings must be set before calling
     * build(), because a null string makes split throw NullPointerException.
     */
    public static class Builder {

        private String m_bleRadioFirmwareVersion;

        private String m_bleSoftDeviceVersion;

        private String m_cgmProcessorFirmwareVersion;

        private short m_hardwareVersion;

        private int m_nordicAsicHwId;

        private byte m_transmitterStatusCode;

        /** firmwareVersion is a 3 value version like 1.1.1 */
        private byte[] getByteArray(String firmwareVersion) {
            // Only the three-part soft device version comes through here. Because split drops
            // trailing empty fields, "1.2." yields two fields and is rejected. "1..2" passes the
            // count check, but Integer.decode("") then throws NumberFormatException.
            String[] fields = firmwareVersion.split("\\.");
            if (fields.length != 3)
                throw new IllegalArgumentException(
                        "Invalid version string: " + firmwareVersion);
            byte[] bytes = new byte[3];
            for (int i = 0; i < bytes.length; i++) {
                // Integer.decode keeps the low 8 bits, so unsigned parts 0..255 fit one byte each.
                // It also treats a leading "0x" or "#" as hex and a leading 0 as octal, so "010"
                // gives 8.
                bytes[i] = (byte) (int) Integer.decode(fields[i]);
            }
            return bytes;
        }

        /**
         * firmwareVersion is a 4 value version like 1.1.1.1 Each value is
         * converted to a one-byte value
         */
        private int getInteger(String firmwareVersion) {
            String[] fields = firmwareVersion.split("\\.");
            // Needs exactly four dot-separated fields, each decodable by Integer.decode.
            if (fields.length != 4)
                throw new IllegalArgumentException(
                        "Invalid version string: " + firmwareVersion);
            int value = 0;
            for (String str : fields) {
                value = (value << 8) | (Integer.decode(str) & 0xFF);
            }
            return value;
        }

        public FirmwareVersionResponse build() {
            // The layout is 1 code byte, 1 status byte, 4 + 4 version bytes, 1 hardware byte, 3
            // soft device bytes, 2 ASIC id bytes and 2 CRC bytes, 18 in all.
            ByteBuffer value = ByteBuffer
                    .allocate(18);
            value.order(ByteOrder.LITTLE_ENDIAN);
            value.put((byte) 33);
            value.put(m_transmitterStatusCode);
            // putInt is little-endian here, so the packed value is byte-reversed first to keep
            // the version fields in string order on the wire.
            value.putInt(Integer.reverseBytes(getInteger(m_cgmProcessorFirmwareVersion)));
            value.putInt(Integer.reverseBytes(getInteger(m_bleRadioFirmwareVersion)));
            // The short is narrowed to its low byte, so a hardware version above 255 loses its
            // high byte and reads back differently.
            value.put((byte) m_hardwareVersion);
            // BLESoftDeviceRevision
            value.put(getByteArray(m_bleSoftDeviceVersion));
            // NordicAsicHardwareId
            value.putShort((short) m_nordicAsicHwId);

            // compute CRC
            int crc = CRC16
                    .calculate(value,
                            16);
            // The CRC fills the last two bytes, after the 16 written above. Any change to the
            // field layout must also change the count passed to CRC16.
            value.putShort((short) crc);
            // value.array() returns the buffer's backing array itself, and the new response keeps
            // that array as its raw bytes.
            return new FirmwareVersionResponse(value.array());
        }

        public Builder setBleRadioFirmwareVersion(String bleRadioFirmwareVersion) {
            m_bleRadioFirmwareVersion = bleRadioFirmwareVersion;
            return this;
        }

        public Builder setBleSoftDeviceVersion(String bleSoftDeviceVersion) {
            m_bleSoftDeviceVersion = bleSoftDeviceVersion;
            return this;
        }

        public Builder setCgmProcessorFirmwareVersion(
                String cgmProcessorFirmwareVersion) {
            m_cgmProcessorFirmwareVersion = cgmProcessorFirmwareVersion;
            return this;
        }

        public Builder setHardwareVersion(short hardwareVersion) {
            m_hardwareVersion = hardwareVersion;
            return this;
        }

        public Builder setNordicAsicHwId(int nordicAsicHwId) {
            m_nordicAsicHwId = nordicAsicHwId;
            return this;
        }

        public Builder setTransmitterStatusCode(byte transmitterStatusCode) {
            m_transmitterStatusCode = transmitterStatusCode;
            return this;
        }
    }

    private String m_bleRadioFirmwareVersion;

    private String m_bleSoftDeviceVersion;

    private String m_cgmProcessorFirmwareVersion;

    private final int m_crc;

    private short m_hardwareVersion;

    private int m_nordicAsicHwId;

    private final byte[] m_rawBytes;

    private final byte m_responseCode;

    private final byte m_transmitterStatusCode;

    /**
     * Reads the fields strictly in the builder's write order. The 18 passed to the helper matches
     * the builder's allocation, CRC included.
     */
    public FirmwareVersionResponse(byte[] value) {
        ByteBuffer data = CgmControlPointUtil.createAndValidateBuffer(value,
                18);

        m_responseCode = data.get();
        m_transmitterStatusCode = data.get();
        m_cgmProcessorFirmwareVersion = formatVersion(getBytes(data, 4));
        m_bleRadioFirmwareVersion = formatVersion(getBytes(data, 4));
        m_hardwareVersion = ByteBufferUtil.getUInt8(data);
        m_bleSoftDeviceVersion = formatSoftDeviceVersion(getBytes(data, 3));
        m_nordicAsicHwId = ByteBufferUtil.getUInt16(data);
        m_crc = ByteBufferUtil.getUInt16(data);

        CgmControlPointUtil.checkNoRemainingBuffer(data);

        // The caller's array is kept by reference and getRawBytes returns it. Later changes to
        // that array show up there but not in the decoded fields.
        m_rawBytes = value;
    }

    private String formatSoftDeviceVersion(byte[] version) {
        // The & 0xff turns a byte such as -1 into 255, so every part prints in 0..255.
        return (version[0] & 0xff) + "." + (version[1] & 0xff) + "."
                + (version[2] & 0xff);
    }

    private String formatVersion(byte[] version) {
        return (version[0] & 0xff) + "." + (version[1] & 0xff) + "."
                + (version[2] & 0xff) + "." + (version[3] & 0xff);
    }

    private byte[] getBytes(ByteBuffer data, int length) {
        byte[] value = new byte[length];
        data.get(value);
        return value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("m_responseCode=").append(m_responseCode);
        sb.append(", m_transmitterStatusCode=").append(m_transmitterStatusCode);
        sb.append(", m_cgmProcessorFirmwareVersion='").append(
                m_cgmProcessorFirmwareVersion).append('\'');
        sb.append(", m_bleRadioFirmwareVersion='").append(
                m_bleRadioFirmwareVersion).append('\'');
        sb.append(", m_hardwareVersion=").append(m_hardwareVersion);
        sb.append(", m_bleSoftDeviceVersion='").append(m_bleSoftDeviceVersion)
                .append('\'');
        sb.append(", m_nordicAsicHwId=").append(m_nordicAsicHwId);
        sb.append(", m_crc=").append(m_crc);
        sb.append(", m_rawBytes=").append(Arrays.toString(m_rawBytes));
        sb.append('}');
        return sb.toString();
    }

    public String getBleRadioFirmwareVersion() {
        return m_bleRadioFirmwareVersion;
    }

    public String getBleSoftDeviceVersion() {
        return m_bleSoftDeviceVersion;
    }

    public String getCgmProcessorFirmwareVersion() {
        return m_cgmProcessorFirmwareVersion;
    }

    public int getCrc() {
        return m_crc;
    }

    public short getHardwareVersion() {
        return m_hardwareVersion;
    }

    public int getNordicAsicHwId() {
        return m_nordicAsicHwId;
    }

    public byte[] getRawBytes() {
        return m_rawBytes;
    }

    public byte getResponseCode() {
        return m_responseCode;
    }

    public byte getTransmitterStatusCode() {
        return m_transmitterStatusCode;
    }
}
