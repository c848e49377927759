/*
 * Encodes and decodes the 17-byte reply to a sensor session stop. It is laid out like the start
 * reply, but with response code 41 and a stop time in place of the start time. The Builder writes
 * the fields little-endian, appends a CRC16 result computed with count 15 and passes the array to
 * the constructor. The constructor parses the fields back in the same order and keeps the array by
 * reference.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StopSensorSessionResponse {

	public static final byte NoSessionInProgress = 0x02;

	public static final byte StaleStopCommand = 0x03;

	public static final byte StopSessionSuccessful = 0x01;

	public static class Builder {
		private byte m_applicationStatusCode;

		private long m_sensorStopTime;

		private long m_sessionSignature;

		private byte m_transmitterStatusCode = 0;

		private long m_transmitterTime;

		public StopSensorSessionResponse build() {
			ByteBuffer value = ByteBuffer
					.allocate(17);
			value.order(ByteOrder.LITTLE_ENDIAN);
			// The constructor reads this byte into m_responseCode, but nothing in this class
			// compares it against 41.
			value.put((byte) 41);
			value.put(m_transmitterStatusCode);
			value.put(m_applicationStatusCode);
			// The int casts truncate the stop time, signature and transmitter time to their low 32
			// bits.
			value.putInt((int) m_sensorStopTime);
			value.putInt((int) m_sessionSignature);
			value.putInt((int) m_transmitterTime);

			// compute CRC
			int crc = CRC16.calculate(value,
					15);
			// The CRC is written after the 15 data bytes it was computed with, which completes the
			// 17-byte frame.
			value.putShort((short) crc);
			return new StopSensorSessionResponse(value.array());
		}

		public Builder setApplicationStatusCode(byte applicationStatusCode) {
			m_applicationStatusCode = applicationStatusCode;
			return this;
		}

		public Builder setSensorStopTime(long sensorStopTime) {
			m_sensorStopTime = sensorStopTime;
			return this;
		}

		public Builder setSessionSignature(long sessionSignature) {
			m_sessionSignature = sessionSignature;
			return this;
		}

		public Builder setTransmitterStatusCode(byte transmitterStatusCode) {
			m_transmitterStatusCode = transmitterStatusCode;
			return this;
		}

		public Builder setTransmitterTime(long transmitterTime) {
			m_transmitterTime = transmitterTime;
			return this;
		}
	}

	private final byte m_applicationStatusCode;

	private final int m_crc;

	private final byte[] m_rawBytes;

	private final byte m_responseCode;

	private final long m_sensorStopTime;

	private final long m_sessionSignature;

	private final byte m_transmitterStatusCode;

	private final long m_transmitterTime;

	/**
	 * Uses the same read order as the builder's writes, so any layout change must be made in both
	 * places.
	 */
	public StopSensorSessionResponse(byte[] value) {
		ByteBuffer data = CgmControlPointUtil.createAndValidateBuffer(value,
				17);

		m_responseCode = data.get();
		m_transmitterStatusCode = data.get();
		m_applicationStatusCode = data.get();
		m_sensorStopTime = ByteBufferUtil.getUInt32(data);
		m_sessionSignature = ByteBufferUtil.getUInt32(data);
		m_transmitterTime = ByteBufferUtil.getUInt32(data);
		m_crc = ByteBufferUtil.getUInt16(data);

		CgmControlPointUtil.checkNoRemainingBuffer(data);

		// getRawBytes returns this same array, not a copy.
		m_rawBytes = value;
	}

	public byte getApplicationStatusCode() {
		return m_applicationStatusCode;
	}

	public int getCrc() {
		return m_crc;
	}

	public byte[] getRawBytes() {
		return m_rawBytes;
	}

	public byte getResponseCode() {
		return m_responseCode;
	}

	public long getSensorStopTime() {
		return m_sensorStopTime;
	}

	public long getSessionSignature() {
		return m_sessionSignature;
	}

	public byte getTransmitterStatusCode() {
		return m_transmitterStatusCode;
	}

	public long getTransmitterTime() {
		return m_transmitterTime;
	}
}
