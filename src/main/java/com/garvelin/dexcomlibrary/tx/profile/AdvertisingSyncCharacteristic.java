/*
 * Decodes a 12-byte little-endian advertising sync payload into an immutable AdvertisingSync
 * value. parse reads two 16-bit timing fields and converts them from 1/1024-second units to
 * milliseconds. It then reads a 32-bit operating interval in seconds and two further 16-bit
 * fields, which are kept as read. A null payload throws IllegalArgumentException, and a payload
 * shorter than 12 bytes throws BufferUnderflowException from the first read that runs out.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public final class AdvertisingSyncCharacteristic {

    private AdvertisingSyncCharacteristic() {
    }

    /**
     * Multiplies as a long before dividing so a full 16-bit value cannot overflow int, then
     * truncates toward zero: 1024 units gives 1000 ms, 65535 gives 63999 ms, and a single unit
     * gives 0 ms.
     */
    private static int advertiseDeltaUnitsToMilliseconds(final int units) {
        /*
          1 unit =  1/1024 seconds
            = 0.9765625 milliseconds
         */
        return (int) ((units * 1000L) / 1024);
    }

    public static AdvertisingSync parse(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("Null advertising sync payload");
        }

        // The ByteBufferUtil readers decode little-endian themselves, so the order set here does
        // not change the values they return.
        ByteBuffer bb = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int absoluteTime = advertiseDeltaUnitsToMilliseconds(ByteBufferUtil.getUInt16(bb));
        int relativeTime = advertiseDeltaUnitsToMilliseconds(ByteBufferUtil.getUInt16(bb));
        // The unsigned 32-bit value is narrowed to int before it is stored as seconds.
        int operatingInterval = (int) ByteBufferUtil.getUInt32(bb);
        int advertisingInterval = ByteBufferUtil.getUInt16(bb);
        int advertisingTimeout = ByteBufferUtil.getUInt16(bb);

        // Called after all five fields, which take 2+2+4+2+2 = 12 bytes.
        CgmControlPointUtil.checkNoRemainingBuffer(bb);
        return new AdvertisingSync(
            absoluteTime, relativeTime, operatingInterval,
            advertisingInterval, advertisingTimeout);
    }

    public static class AdvertisingSync {
        private final int m_absoluteTimeMs;
        private final int m_relativeTimeMs;
        private final int m_operatingIntervalSeconds;
        private final int m_advertisingIntervalMs;
        private final int m_advertisingTimeoutSec;

        public AdvertisingSync(
            final int absoluteTimeMs,
            final int relativeTimeMilliseconds,
            final int operatingIntervalSeconds,
            final int advertisingIntervalMs,
            final int advertisingTimeoutSec) {
            this.m_absoluteTimeMs = absoluteTimeMs;
            this.m_relativeTimeMs = relativeTimeMilliseconds;
            this.m_operatingIntervalSeconds = operatingIntervalSeconds;
            this.m_advertisingIntervalMs = advertisingIntervalMs;
            this.m_advertisingTimeoutSec = advertisingTimeoutSec;
        }

        /**
         * Converts seconds to milliseconds as a long, so 300 becomes 300000.
         */
        public long getOperatingIntervalMilliseconds() {
            return TimeUnit.SECONDS.toMillis(m_operatingIntervalSeconds);
        }

        @Override
        public String toString() {
            return "{"
                + "absoluteTimeMs="
                + m_absoluteTimeMs
                + ", relativeTimeMs="
                + m_relativeTimeMs
                + ", operatingIntervalSeconds="
                + m_operatingIntervalSeconds
                + ", advertisingIntervalMs="
                + m_advertisingIntervalMs
                + ", advertisingTimeoutSec="
                + m_advertisingTimeoutSec
                + '}';
        }

        public int getAbsoluteTimeMilliseconds() {
            return m_absoluteTimeMs;
        }

        public int getAdvertisingIntervalMs() {
            return m_advertisingIntervalMs;
        }

        public int getAdvertisingTimeoutSec() {
            return m_advertisingTimeoutSec;
        }
    }
}
