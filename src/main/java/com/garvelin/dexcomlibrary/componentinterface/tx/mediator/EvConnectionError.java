/*
 * Event describing a failed transmitter connection: which transmitter, whether the error is
 * unrecoverable, and the transmitter's status byte. The constructor is private, so instances come
 * from the nested Builder. Its setters return the builder for chaining, and
 * createEvConnectionError copies the current values into a new event with final fields.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.model.TransmitterId;

public class EvConnectionError {
	private EvConnectionError(TransmitterId transmitterId, boolean isTransmitterUnrecoverableError, byte transmitterStatusCode) {
		m_transmitterId = transmitterId;
		m_isTransmitterUnrecoverableError = isTransmitterUnrecoverableError;
		m_transmitterStatusCode = transmitterStatusCode;
	}

	public TransmitterId getTransmitterId() {
		return m_transmitterId;
	}

	public byte getTransmitterStatusCode() {
		return m_transmitterStatusCode;
	}

	public boolean isTransmitterUnrecoverableError() {
		return m_isTransmitterUnrecoverableError;
	}

	/**
	 * Fields left unset keep Java defaults: a null transmitter id, false for unrecoverable and 0
	 * for the status code. One builder can create several events, each taking the values set at
	 * that moment.
	 */
	public static class Builder {
		public EvConnectionError createEvConnectionError() {
			return new EvConnectionError(m_transmitterId, m_isTransmitterUnrecoverableError, m_transmitterStatusCode);
		}

		public Builder setIsTransmitterUnrecoverableError(boolean isTransmitterUnrecoverableError) {
			m_isTransmitterUnrecoverableError = isTransmitterUnrecoverableError;
			return this;
		}

		public Builder setTransmitterId(TransmitterId transmitterId) {
			m_transmitterId = transmitterId;
			return this;
		}

		public Builder setTransmitterStatusCode(byte transmitterStatusCode) {
			m_transmitterStatusCode = transmitterStatusCode;
			return this;
		}

		private boolean m_isTransmitterUnrecoverableError;
		private TransmitterId m_transmitterId;
		private byte m_transmitterStatusCode;
	}

	/**
	 * Multi-line text with a leading newline, one field per line.
	 */
	@Override
	public String toString() {
		return "\nEV_CONNECTION_ERROR:\n" +
				"{\n" +
				"transmitterId=" + m_transmitterId + "\n" +
				"isTransmitterUnrecoverableError=" + m_isTransmitterUnrecoverableError + "\n" +
				"transmitterStatusCode=" + m_transmitterStatusCode + "\n}";
	}

	private final TransmitterId m_transmitterId;
	private final boolean m_isTransmitterUnrecoverableError;
	private final byte m_transmitterStatusCode;
}
