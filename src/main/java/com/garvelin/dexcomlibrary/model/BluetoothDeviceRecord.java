/*
 * Stores a Bluetooth device record tied to a transmitter id: the device address, an operating
 * interval, two app authentication keys with a timestamp, and a record id and record time.
 * Instances come from Builder, either built from scratch or copied from an existing record and
 * then changed, and build always leaves the record id null. contentEquals compares the device
 * details but ignores the record id and record time. isDetailsAvailable reports whether the
 * address, both keys and the authentication time are all present.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;

public class BluetoothDeviceRecord {

    /**
     * Empty-string default for the address, used both here and in Builder, so an unset address is
     * empty rather than null.
     */
    private static final String NONE = "";

    @DatabasePrimaryKey
    @DatabaseColumn("record_id")
    private Long m_recordId;
    @DatabaseColumn("record_system_time")
    private SystemTime m_recordSystemTime;
    @DatabaseColumn("transmitter_id")
    private TransmitterId m_transmitterId;
    @DatabaseColumn("device_address")
    private String m_deviceAddress = NONE;
    /**
     * Boxed, so an instance from the private no-arg constructor holds null here, while the builder
     * always supplies a value.
     */
    @DatabaseColumn("operating_interval_ms")
    private Long m_operatingIntervalMs;
    @DatabaseColumn("app_authentication_primary_key")
    private String m_appAuthenticationPrimaryKey = null;
    @DatabaseColumn("app_authentication_secondary_key")
    private String m_appAuthenticationSecondaryKey = null;
    @DatabaseColumn("app_authentication_timestamp")
    private SystemTime m_appAuthenticationTimestamp;

    /**
     * Null-safe comparison of each field, where a pair matches when both are null or when equals
     * holds. It checks the transmitter id, address, interval, both keys and the authentication
     * timestamp, but not the record id or record system time. A record rebuilt unchanged through
     * Builder(b) therefore matches b whenever b's interval is non-null.
     */
    public boolean contentEquals(final BluetoothDeviceRecord b) {
        if (this == b) {
            return true;
        }
        if (b == null) {
            return false;
        }
        if (((null == m_transmitterId && null != b.m_transmitterId)
                || (null != m_transmitterId && !m_transmitterId.equals(b.m_transmitterId)))
        || ((null == m_deviceAddress && null != b.m_deviceAddress)
                || (null != m_deviceAddress && !m_deviceAddress.equals(b.m_deviceAddress)))
        || ((null == m_operatingIntervalMs && null != b.m_operatingIntervalMs)
                || (null != m_operatingIntervalMs && !m_operatingIntervalMs.equals(b.m_operatingIntervalMs)))
        || ((null == m_appAuthenticationPrimaryKey && null != b.m_appAuthenticationPrimaryKey)
                || (null != m_appAuthenticationPrimaryKey && !m_appAuthenticationPrimaryKey.equals(b.m_appAuthenticationPrimaryKey)))
        || ((null == m_appAuthenticationSecondaryKey && null != b.m_appAuthenticationSecondaryKey)
                || (null != m_appAuthenticationSecondaryKey && !m_appAuthenticationSecondaryKey.equals(b.m_appAuthenticationSecondaryKey)))
        || ((null == m_appAuthenticationTimestamp && null != b.m_appAuthenticationTimestamp)
                || (null != m_appAuthenticationTimestamp && !m_appAuthenticationTimestamp.equals(b.m_appAuthenticationTimestamp)))) {
            return false;
        }

        return true;
    }

    public long getOperatingIntervalMs() {
        return m_operatingIntervalMs;
    }

    /**
     * True only when the address is non-null and non-empty and both keys and the authentication
     * timestamp are non-null. A record built with the default empty address returns false even
     * with keys set.
     */
    public boolean isDetailsAvailable() {
        return m_deviceAddress != null && !m_deviceAddress.isEmpty()
                && m_appAuthenticationPrimaryKey != null
                && m_appAuthenticationSecondaryKey != null
                && m_appAuthenticationTimestamp != null;
    }

    public static class Builder {
        private SystemTime m_recordSystemTime;
        private TransmitterId m_transmitterId;
        private String m_deviceAddress = NONE;
        /**
         * 300000 ms, that is 5 minutes, used when no interval is set or when the source record's
         * interval is null.
         */
        private long m_operatingIntervalMs = 300000L;
        private String m_appAuthenticationPrimaryKey;
        private String m_appAuthenticationSecondaryKey;
        private SystemTime m_appAuthenticationTimestamp;

        public Builder() {
        }

        /**
         * Copies every field of b except its record id. The interval is taken from b only when b
         * holds one; otherwise the 5-minute default stays.
         */
        public Builder(BluetoothDeviceRecord b) {
            m_recordSystemTime = BluetoothDeviceRecord.recordSystemTimeOf(b);
            m_transmitterId = b.getTransmitterId();
            m_deviceAddress = b.getDeviceAddress();
            if (b.m_operatingIntervalMs != null) {
                m_operatingIntervalMs = b.m_operatingIntervalMs;
            }
            m_appAuthenticationPrimaryKey = b.getAppAuthenticationPrimaryKey();
            m_appAuthenticationSecondaryKey = b.getAppAuthenticationSecondaryKey();
            m_appAuthenticationTimestamp = b.getAppAuthenticationTimestamp();
        }

        public Builder setAppAuthenticationPrimaryKey(String p) {
            m_appAuthenticationPrimaryKey = p;
            return this;
        }

        public Builder setAppAuthenticationSecondaryKey(String k) {
            m_appAuthenticationSecondaryKey = k;
            return this;
        }

        public Builder setAppAuthenticationTimestamp(SystemTime time) {
            m_appAuthenticationTimestamp = time;
            return this;
        }

        public Builder setDeviceAddress(String deviceAddress) {
            m_deviceAddress = deviceAddress;
            return this;
        }

        public Builder setOperatingIntervalMs(long operatingIntervalMs) {
            m_operatingIntervalMs = operatingIntervalMs;
            return this;
        }

        public Builder setRecordSystemTime(SystemTime recordSystemTime) {
            m_recordSystemTime = recordSystemTime;
            return this;
        }

        public Builder setTransmitterId(TransmitterId transmitter) {
            m_transmitterId = transmitter;
            return this;
        }

        /**
         * Passes null as the record id, and each call makes a new record from the builder's
         * current values.
         */
        public BluetoothDeviceRecord build() {
            return new BluetoothDeviceRecord(
                    null,
                    m_recordSystemTime,
                    m_transmitterId,
                    m_deviceAddress,
                    m_operatingIntervalMs,
                    m_appAuthenticationPrimaryKey,
                    m_appAuthenticationSecondaryKey,
                    m_appAuthenticationTimestamp
            );
        }
    }

    @Override
    public String toString() {
        // Key values are never printed: a set key shows as '***' and an unset one as null.
        return "\nDEVICE_RECORD:\n{\n"
                + "recordId=" + m_recordId
                + "\nrecordSystemTime=" + m_recordSystemTime
                + "\ntransmitterId=" + m_transmitterId
                + "\ndeviceAddress='" + m_deviceAddress + '\''
                + "\noperatingIntervalMs='" + m_operatingIntervalMs + '\''
                + "\nappAuthenticationPrimaryKey=" + (m_appAuthenticationPrimaryKey == null ? "null" : "'***'")
                + "\nappAuthenticationSecondaryKey=" + (m_appAuthenticationSecondaryKey == null ? "null" : "'***'")
                + "\nappAuthenticationTimestamp='" + m_appAuthenticationTimestamp + '\''
                + '}';
    }

    /**
     * Leaves every field at its initializer: an empty address and null keys, interval and id.
     */
    private BluetoothDeviceRecord() { }

    private BluetoothDeviceRecord(
            Long recordId,
            SystemTime recordSystemTime,
            TransmitterId transmitterId,
            String deviceAddress,
            long operatingIntervalMs,
            String appAuthenticationPrimaryKey,
            String appAuthenticationSecondaryKey,
            SystemTime appAuthenticationTimestamp) {
        m_recordId = recordId;
        m_recordSystemTime = recordSystemTime;
        m_transmitterId = transmitterId;
        m_deviceAddress = deviceAddress;
        m_operatingIntervalMs = operatingIntervalMs;
        m_appAuthenticationPrimaryKey = appAuthenticationPrimaryKey;
        m_appAuthenticationSecondaryKey = appAuthenticationSecondaryKey;
        m_appAuthenticationTimestamp = appAuthenticationTimestamp;
    }

    static SystemTime recordSystemTimeOf(BluetoothDeviceRecord b) {
        return b.getRecordSystemTime();
    }

    private SystemTime getRecordSystemTime() {
        return m_recordSystemTime;
    }

    public String getAppAuthenticationPrimaryKey() {
        return m_appAuthenticationPrimaryKey;
    }

    public String getAppAuthenticationSecondaryKey() {
        return m_appAuthenticationSecondaryKey;
    }

    public SystemTime getAppAuthenticationTimestamp() {
        return m_appAuthenticationTimestamp;
    }

    public String getDeviceAddress() {
        return m_deviceAddress;
    }

    public TransmitterId getTransmitterId() {
        return m_transmitterId;
    }
}
