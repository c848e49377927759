/*
 * Builds binary command frames for a serial-bridging peripheral and turns the bytes it sends back
 * into typed response objects. Every built frame starts with an 8-byte header: a two-byte magic, a
 * two-byte command, a two-byte payload length, a checksum over those six bytes and a checksum over
 * the payload. Static build methods assemble frames through buildCommandHeader and
 * computeZeroChecksum. Serial data and the authentication reply go through instance methods that
 * can encrypt with the Cipher objects set on the instance. On receive, parseResponse scores the
 * header with parseHeader, verifies the payload checksum, dispatches to one private parser per
 * response command and reports through ParseResponseResult how many bytes were consumed.
 */
package com.garvelin.devicesync.metersync;

import android.util.Log;

import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.devicesync.util.TimeLog;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.SyncDeviceError;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The purpose of this class is to build Metersync commands to be sent to a peripheral device as well
 * as parse responses received from a peripheral device.
 */
public class MeterSyncProtocol {
    /**
     * Upper bound on the payload length, because the header stores it in two bytes;
     * buildCommandHeader throws above 65535.
     */
    private static final int MAXIMUM_DATA_LENGTH_IN_BYTES = 0xFFFF;
    private static final int MAXIMUM_UINT16_VALUE = 0xFFFF;
    private static final int MAXIMUM_UINT8_VALUE = 0xFF;
    /**
     * Header magic. parseHeader expects its bytes to arrive as 0xEF then 0xBE, low byte first.
     */
    private static final int MAGIC = 0xBEEF;
    /**
     * Score bounds used by parseHeader. Fewer than 5 points means the bytes are not treated as a
     * header at all, and only a full 7 together with a zero header checksum makes a valid header.
     */
    private static final int HEADER_POINTS_MINIMUM = 5;
    private static final int HEADER_POINTS_MAX = 7;
	/**
	 * Largest declared length accepted for unencrypted received serial data; 501 equals the
	 * 512-byte receive buffer minus the 8-byte header minus the 3-byte inner serial header.
	 */
	private static final int RECEIVE_PAYLOAD_SIZE = 501;
	/**
	 * Size of the inner serial header written by appendMeterSyncHeader: one magic byte plus a
	 * two-byte data length.
	 */
	private static final int METERSYNC_SERIAL_DATA_LENGTH = 3;
	private static final short METERSYNC_SERIAL_DATA_MAGIC = 0x56; // 'V'
	/**
	 * Header layout: magic at bytes 0-1, command at 2-3, payload length at 4-5, header checksum at
	 * 6, payload checksum at 7.
	 */
	public static final int HEADER_LENGTH_IN_BYTES = 8;
	/**
	 * Expected first two little-endian 32-bit words of an authentication packet, written by
	 * buildAuthenticationResponse and checked by authenticationMagicIsValid. Both are positive as
	 * ints, so comparing them with the long values parsed there involves no sign change.
	 */
	private static final int METERSYNC_AUTHENTICATION_RESPONSE_MAGIC1 = 0x6F6F6C47;
	private static final int METERSYNC_AUTHENTICATION_RESPONSE_MAGIC2 = 0x32316F6B;
	/**
	 * One AES block: both the authentication response payload and the device authentication field
	 * of a challenge are this long.
	 */
	private static final int DEVICE_AUTHENTICATION_LENGTH = 16;
	private static final int CHALLENGE_LENGTH = 20;
	static final int CURRENT_AUTHENTICATION_PROTOCOL_VERSION = 0x01;
	private static final short COMMAND_GET_DEVICE_INFO = 0x01;
	private static final short COMMAND_RETURN_DEVICE_INFO = 0x02;
	private static final short COMMAND_GET_PORT_CONFIG = 0x03;
	private static final short COMMAND_SET_PORT_CONFIG = 0x04;
	private static final short COMMAND_RETURN_PORT_CONFIG = 0x05;
	public static final short COMMAND_SEND_SERIAL_DATA = 0x06;
	private static final short COMMAND_RECEIVE_SERIAL_DATA = 0x07;
	private static final short COMMAND_GET_PORT_STATUS = 0x08;
	private static final short COMMAND_RETURN_PORT_STATUS = 0x09;
	private static final short COMMAND_SEND_STOCK_DATA = 0x0A;
	private static final short COMMAND_RETURN_STOCK_DATA = 0x0B;
	private static final short COMMAND_ENABLE_SLEEP_MODE = 0x0C;
	private static final short COMMAND_GET_ERROR_COUNTERS = 0x0D;
	private static final short COMMAND_RETURN_ERROR_COUNTERS = 0x0E;
	private static final short COMMAND_BEGIN_AUTHENTICATION = 0x0F;
	private static final short COMMAND_RETURN_AUTHENTICATION_CHALLENGE = 0x10;
	private static final short COMMAND_AUTHENTICATION_RESPONSE = 0x11;
	private static final short COMMAND_RETURN_AUTHENTICATION_STATUS = 0x12;
	public static final int RECEIVE_BUFFER_SIZE = 512;
	public static final int TRANSMIT_BUFFER_SIZE = 128;
	/**
	 * A device info payload is 8 bytes (protocol version 2, firmware major 1, minor 1, revision
	 * 4), or 10 when a two-byte battery voltage follows; parseHeader accepts either size.
	 */
	private static final int RETURN_DEVICE_INFO_PAYLOAD_LENGTH = 8;
	private static final int RETURN_DEVICE_INFO_PAYLOAD_VOLTAGE_LENGTH = 10;

	/**
	 * Firmware version that started reporting battery voltage information
	 */
	private static final int FIRMWARE_VOLTAGE_VERSION_MAJOR  = 1;
	private static final int FIRMWARE_VOLTAGE_VERSION_MINOR  = 0;
	private static final int FIRMWARE_VOLTAGE_VERSION_REVISION  = 224;

	/**
	 * Baud rate (4 bytes) plus flags, receive forwarding timeout, receive forwarding threshold and
	 * sleep timeout (2 bytes each).
	 */
	private static final int RETURN_PORT_CONFIG_PAYLOAD_LENGTH = 12; 

	/**
	 * Same 12-byte layout as the port config response, used for the payload of the set port config
	 * command.
	 */
	private static final int SET_PORT_STATUS_PAYLOAD_LENGTH = 12;
	private static final int GET_ERROR_COUNTERS_PAYLOAD_LENGTH = 1;
	private static final int RETURN_ERROR_COUNTERS_PAYLOAD_LENGTH = 14;
	private static final int RETURN_STOCK_DATA_PAYLOAD_LENGTH = 1;
	private static final int RETURN_PORT_STATUS_PAYLOAD_LENGTH = 2;
	/**
	 * Version byte, 20-byte challenge, one reserved byte and a 16-byte device authentication
	 * field: 1 + 20 + 1 + 16 = 38.
	 */
	private static final int RETURN_AUTHENTICATION_CHALLENGE_PAYLOAD_LENGTH = 38;
	private static final int AUTHENTICATION_STATUS_PAYLOAD_LENGTH = 2;
	/**
	 * Bit flags within the port status word decoded by parsePortStatusResponse.
	 */
	private static final int PORT_STATUS_ERROR_TRANSMIT_OVERFLOW = 0x01;
	private static final int PORT_STATUS_ERROR_RECEIVE_OVERFLOW = 0x02;
	private static final int PORT_STATUS_ERROR_FRAMING = 0x04;
	private static final int PORT_STATUS_ERROR_PARITY = 0x08;
	/**
	 * Drives only the simulated receive errors in parseResponse.
	 */
	private static final Random randomGenerator = new Random();
	private static final Logging logger = Logging.getLogger(MeterSyncProtocol.class.getSimpleName());
    /**
     * Serial payloads are sized in whole multiples of this block size whether or not encryption is
     * on.
     */
    private static final int AES_BLOCK_SIZE = 16;
    /**
     * Both engines start null and are set through setEncryptionEngine and setDecryptionEngine. The
     * same Cipher instances are reused by every call through update, so any state a Cipher keeps
     * between update calls carries across messages.
     */
    private Cipher encryptEngine;
    private Cipher decryptEngine;

    /**
     * Outcome of parsing one frame, stored in ParseResponseResult.protocolError by parseResponse.
     */
    public enum SyncProtocolError {
        NONE,
        CORRUPT_HEADER,
        CORRUPT_DATA,
        METER_PARSE_ERROR,
        INCOMPLETE_MESSAGE,
        TIMEOUT;

        /**
         * Maps parse outcomes onto the wider device error type; corrupt header, corrupt data and
         * incomplete message all collapse to CHECKSUM.
         */
        public SyncDeviceError toSyncDeviceError() {
            switch (this) {
                case NONE:
                    return SyncDeviceError.NONE;
                case CORRUPT_DATA:
                case INCOMPLETE_MESSAGE:
                case CORRUPT_HEADER:
                    return SyncDeviceError.CHECKSUM;
                case TIMEOUT:
                    return SyncDeviceError.TIMEOUT;
                case METER_PARSE_ERROR:
                    return SyncDeviceError.PARSE;
                default:
                    return null;
            }
        }
    }

    /**
     * Fixed at construction. It picks between the encrypted and plain paths when building and
     * parsing serial data, and sets the flag byte in the authentication response.
     */
    private final boolean enableEncryption;
    /**
     * Chance of a simulated corrupt receive in parts per thousand; 0 disables it, and the public
     * constructor sets 10 when receive errors are enabled.
     */
    private int receiveErrorRate;

    /**
     * Delegates to the public constructor with simulated receive errors and encryption both off.
     */
    private MeterSyncProtocol() {
        this(false, false);
    }

    public boolean isEncryptionEnabled() {
        return enableEncryption;
    }

    /**
     * Writes the 3-byte inner serial header: the 'V' magic and then the unpadded data length,
     * which lets the receiver drop the block padding that follows the data.
     */
    private void appendMeterSyncHeader(ByteArrayBuffer data, int messageLength) {
		SignalUtility.appendBytesForUByte(data, METERSYNC_SERIAL_DATA_MAGIC);
		SignalUtility.appendBytesForUShort(data, messageLength);
	}

    /**
     * Returns false for packets shorter than 16 bytes; otherwise only the first eight bytes are
     * compared and the rest is ignored.
     */
    public static boolean authenticationMagicIsValid(final byte[] packet) {
        if (packet.length < DEVICE_AUTHENTICATION_LENGTH) {
            return false;
        }

        // Bytes 0-3 and 4-7 are read as little-endian unsigned 32-bit values.
        long magic1 = SignalUtility.parseUIntLittleEndian(packet, 0);
        long magic2 = SignalUtility.parseUIntLittleEndian(packet, 4);
        return (magic1 == METERSYNC_AUTHENTICATION_RESPONSE_MAGIC1 &&
                magic2 == METERSYNC_AUTHENTICATION_RESPONSE_MAGIC2);
    }

    /**
     * Parameterless commands are a bare 8-byte header with payload length 0 and a payload checksum
     * of 0, which is also the zero checksum of an empty payload.
     */
    public static byte[] buildAdapterSleepCommand() throws IllegalArgumentException {
		return buildCommandHeader(COMMAND_ENABLE_SLEEP_MODE, 0, (byte) 0).toByteArray();
	}

    public static byte[] buildBeginAuthenticationCommand() {
		return buildCommandHeader(COMMAND_BEGIN_AUTHENTICATION, 0, (byte) 0).toByteArray();
	}
	
	/**
	 * Returns a buffer holding only the 8 header bytes. The caller appends the payload afterwards
	 * and must already have computed its checksum and passed it in. Capacity is sized for header
	 * plus payload so that append fits. Throws IllegalArgumentException when dataSz exceeds 65535
	 * or command exceeds 255.
	 */
	private static ByteArrayBuffer buildCommandHeader(short command, int dataSz, byte checksum) throws IllegalArgumentException {
		if (dataSz > MAXIMUM_DATA_LENGTH_IN_BYTES) {
			throw new IllegalArgumentException("Length of message data exceeds allowed length");
		}
		if (command > MAXIMUM_UINT8_VALUE) {
			throw new IllegalArgumentException("Invalid command");
		}
		ByteArrayBuffer header = new ByteArrayBuffer(dataSz + HEADER_LENGTH_IN_BYTES);
		SignalUtility.appendBytesForUShort(header, MAGIC);
		SignalUtility.appendBytesForUShort(header, command);
		SignalUtility.appendBytesForUShort(header, dataSz);
		// The checksum covers the six bytes written so far, so those six plus this byte sum to
		// zero modulo 256, which is what parseHeader checks over seven bytes.
		byte headerChecksum = computeZeroChecksum(header.toByteArray(), 0, header.length());
		SignalUtility.appendBytesForUByte(header, headerChecksum);
		// Checksum of the payload; the payload itself is appended by the caller.
		SignalUtility.appendBytesForUByte(header, checksum);
		return header;
	}

	public static byte[] buildGetDeviceInformationCommand() {
		return buildCommandHeader(COMMAND_GET_DEVICE_INFO, 0, (byte) 0).toByteArray();
	}

    /**
     * The payload is one byte, 1 to ask for the counters to be reset and 0 otherwise. Example:
     * reset true gives payload 0x01 and payload checksum 0xFF.
     */
    public static byte[] buildGetErrorCountersCommand(boolean reset) {
		byte[] resetPayload = new byte[] { reset ?  (byte)1 : (byte)0 };
		byte checksum = computeZeroChecksum(resetPayload, 0, GET_ERROR_COUNTERS_PAYLOAD_LENGTH);
		ByteArrayBuffer data = buildCommandHeader(COMMAND_GET_ERROR_COUNTERS, GET_ERROR_COUNTERS_PAYLOAD_LENGTH, checksum);
	    data.append(resetPayload, 0, GET_ERROR_COUNTERS_PAYLOAD_LENGTH);
		return data.toByteArray();
	}

	public static byte[] buildGetPortConfigurationCommand() {
		return buildCommandHeader(COMMAND_GET_PORT_CONFIG, 0, (byte)0).toByteArray();
	}

	/**
	 * Same command as the parameterless overload, but with the given bytes sent and checksummed as
	 * its payload; throws IllegalArgumentException if the array is longer than 65535 bytes.
	 */
	public static byte[] buildGetPortConfigurationCommand(final byte[] response) {
		byte checksum = computeZeroChecksum(response, 0, response.length);
		ByteArrayBuffer data = buildCommandHeader(COMMAND_GET_PORT_CONFIG, response.length, checksum);
		data.append(response, 0, response.length);
		return data.toByteArray();
	}
	
	public static byte[] buildGetPortStatusCommand() {
		return buildCommandHeader(COMMAND_GET_PORT_STATUS, 0, (byte)0).toByteArray();
	}
	
	/**
	 * The checksum is computed over the whole array before the array is appended after the header.
	 */
	public static byte[] buildReturnStockDataCommand(final byte[] value) throws IllegalArgumentException {
		byte checksum = computeZeroChecksum(value, 0, value.length);
		ByteArrayBuffer stockCommand = buildCommandHeader(COMMAND_RETURN_STOCK_DATA, value.length, checksum);
		stockCommand.append(value, 0, value.length);
		return stockCommand.toByteArray();
	}

	public static byte[] buildSendStockDataCommand() throws IllegalArgumentException {
		return buildCommandHeader(COMMAND_SEND_STOCK_DATA, 0, (byte)0).toByteArray();
	}

	/**
	 * Fields are written in the same order and sizes that parsePortConfigResponse reads them: a
	 * 4-byte baud rate, then four 2-byte fields, 12 bytes in all.
	 */
	public static byte[] buildSetPortConfigurationCommand(MeterPortConfig config) {
		ByteArrayBuffer payload = new ByteArrayBuffer(SET_PORT_STATUS_PAYLOAD_LENGTH);
		SignalUtility.appendBytesForUInt(payload, config.getBaudRate());
		SignalUtility.appendBytesForUShort(payload, config.getPortConfigurationFlags());
		SignalUtility.appendBytesForUShort(payload, config.getReceiveForwardingTimeout());
		SignalUtility.appendBytesForUShort(payload, config.getReceiveForwardingThreshold());
		SignalUtility.appendBytesForUShort(payload, config.getSleepTimeout());
		// The payload checksum is taken over the finished 12 bytes before the header is built
		// around them.
		ByteArrayBuffer command = buildCommandHeader(COMMAND_SET_PORT_CONFIG, SET_PORT_STATUS_PAYLOAD_LENGTH,
				computeZeroChecksum(payload.toByteArray(), 0, payload.length()));
		command.append(payload.toByteArray(), 0, payload.length());
		return command.toByteArray();
	}

	/**
	 * Builds one 16-byte plaintext block of magic1, magic2, an encryption flag byte and 7 random
	 * bytes, encrypts it and sends it as the authentication response payload. It calls the
	 * encryption engine whatever enableEncryption is, so setEncryptionEngine has to come first.
	 * The payload checksum is taken over the encrypted bytes, as they are sent.
	 */
	public byte[] buildAuthenticationResponse() throws IllegalArgumentException {
		ByteArrayBuffer payload = new ByteArrayBuffer(DEVICE_AUTHENTICATION_LENGTH);
		SignalUtility.appendBytesForUInt(payload, METERSYNC_AUTHENTICATION_RESPONSE_MAGIC1);
		SignalUtility.appendBytesForUInt(payload, METERSYNC_AUTHENTICATION_RESPONSE_MAGIC2);
		// The flag byte tells the device whether this side runs encrypted serial traffic: 1 when
		// enabled, 0 otherwise.
		if (enableEncryption) {
			SignalUtility.appendBytesForUByte(payload, (byte)1);
		}
		else {
			SignalUtility.appendBytesForUByte(payload, (byte)0);
		}
		// The 7 random bytes fill the block out to 4 + 4 + 1 + 7 = 16 bytes, exactly one AES
		// block.
		SecureRandom rand = new SecureRandom();
		byte[] nonce = new byte[7];
		rand.nextBytes(nonce);
		payload.append(nonce, 0, 7);

		// Encrypt payload
		byte[] encryptedData = encryptEngine.update(payload.toByteArray());

		// Uses exactly the first 16 bytes returned by update, both for the payload checksum and
		// for the appended payload.
		ByteArrayBuffer command = buildCommandHeader(COMMAND_AUTHENTICATION_RESPONSE, DEVICE_AUTHENTICATION_LENGTH, computeZeroChecksum(encryptedData, 0, DEVICE_AUTHENTICATION_LENGTH));
		command.append(encryptedData, 0, DEVICE_AUTHENTICATION_LENGTH);
		return command.toByteArray();
	}

	
	/**
	 * Reads two status bytes after the header, each meaning true when nonzero; payloadLength is
	 * not used. Returns null if fewer than 10 bytes remain from offset.
	 */
	private static AuthenticationStatusResponse parseAuthenticationStatusResponse(byte[] data, int offset, int payloadLength) {
		if ((data.length - offset) < (HEADER_LENGTH_IN_BYTES + AUTHENTICATION_STATUS_PAYLOAD_LENGTH)) {
			return null;
		}
		short authenticationStatus = SignalUtility.parseUByte(data, offset + HEADER_LENGTH_IN_BYTES);
		short encryptionStatus = SignalUtility.parseUByte(data, offset + HEADER_LENGTH_IN_BYTES + 1);
		boolean authenticationSuccess = (authenticationStatus != 0);
		boolean encryptionEnabled = (encryptionStatus != 0);
		logger.d(Logging.Tags.COMM_RECEIVE, "Received authentication status response command");
		return new AuthenticationStatusResponse(authenticationSuccess, encryptionEnabled);
	}

	/**
	 * Result of the device's authentication status command: whether authentication succeeded and
	 * whether the device reports encryption as enabled.
	 */
	public static class AuthenticationStatusResponse extends MeterSyncResponse {
		private final boolean authenticationSuccessful;
		private final boolean encryptionEnabled;

		public AuthenticationStatusResponse(boolean authenticationSuccessful, boolean encryptionEnabled) {
			super(AuthenticationStatusResponse.class.getSimpleName());
			this.authenticationSuccessful = authenticationSuccessful;
			this.encryptionEnabled = encryptionEnabled;
		}

		/**
		 * Always 8 + 2 = 10, the fixed frame size of this response.
		 */
		@Override
		public int getResponseLength() {
			return HEADER_LENGTH_IN_BYTES + AUTHENTICATION_STATUS_PAYLOAD_LENGTH;
		}
		
		public boolean getAuthenticationSuccess() {
			return authenticationSuccessful;
		}

		public boolean getEncryptionEnabled() {
			return encryptionEnabled;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("Authentication success:\t").append(getAuthenticationSuccess());
			str.append("\nEncryption enabled:\t").append(getEncryptionEnabled());
			return str.toString();
		}
	}
	
	/**
	 * DeviceInformationResponse holds the protocol version, firmware version and battery voltage
	 * reported by the device.
	 */
	public static class DeviceInformationResponse extends MeterSyncResponse {
		private final int protocolVersion;
		private final short firmwareMajorVersion;
		private final short firmwareMinorVersion;
		private final long firmwareRevision;
		private final int batteryVoltage;

		public DeviceInformationResponse(int protocolVersion, short firmwareMajorVersion, short firmwareMinorVersion, long firmwareRevision, int batteryVoltage) {
			super(DeviceInformationResponse.class.getSimpleName());
			this.protocolVersion = protocolVersion;
			this.firmwareMajorVersion = firmwareMajorVersion;
			this.firmwareMinorVersion = firmwareMinorVersion;
			this.firmwareRevision = firmwareRevision;
			this.batteryVoltage = batteryVoltage;
		}

		/**
		 * Reports 16, the frame size without the optional battery voltage, even when the frame
		 * carried the 10-byte payload.
		 */
		@Override
		public int getResponseLength() {
			return HEADER_LENGTH_IN_BYTES + RETURN_DEVICE_INFO_PAYLOAD_LENGTH;
		}

		/**
		 * Formats as major.minor.revision, for example 1.0.224.
		 */
		public String getFirmwareVersion() {
			StringBuilder ret = new StringBuilder();
			ret.append(firmwareMajorVersion).append('.').append(firmwareMinorVersion).append('.').append(firmwareRevision);
			return ret.toString();
		}
		
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("Protocol Version:\t").append(getProtocolVersion());
			str.append("\nFirmware Version:\t").append(getFirmwareMajorVersion())
			.append('.').append(getFirmwareMinorVersion()).append('.').append(getFirmwareRevision());
			str.append("\nBattery Voltage:\t").append(getBatteryVoltage());
			return str.toString();
		}

		public int getBatteryVoltage() {
			return batteryVoltage;
		}

		public short getFirmwareMajorVersion() {
			return firmwareMajorVersion;
		}
		
		public short getFirmwareMinorVersion() {
			return firmwareMinorVersion;
		}
		
		public long getFirmwareRevision() {
			return firmwareRevision;
		}

		public int getProtocolVersion() {
			return protocolVersion;
		}
	}
	
	/**
	 * Seven two-byte counters, read in the order of the constructor parameters from a 14-byte
	 * payload.
	 */
	public static class ErrorCountersResponse extends MeterSyncResponse {
		private final int headerChecksumErrors;
		private final int dataChecksumErrors;
		private final int unknownCommandErrors;
		private final int transmitOverflowErrors;
		private final int receiveOverflowErrors;
		private final int framingErrors;
		private final int serialDataErrors;

		public ErrorCountersResponse(int headerChecksumErrors, int dataChecksumErrors, int unknownCommandErrors, int transmitOverflowErrors, int receiveOverflowErrors, int framingErrors, int serialDataErrors) {
			super(ErrorCountersResponse.class.getSimpleName());
			this.headerChecksumErrors = headerChecksumErrors;
			this.dataChecksumErrors = dataChecksumErrors;
			this.unknownCommandErrors = unknownCommandErrors;
			this.transmitOverflowErrors = transmitOverflowErrors;
			this.receiveOverflowErrors = receiveOverflowErrors;
			this.framingErrors = framingErrors;
			this.serialDataErrors = serialDataErrors;
		}

		public int getDataChecksumErrors() {
			return dataChecksumErrors;
		}

		public int getFramingErrors() {
			return framingErrors;
		}

		public int getHeaderChecksumErrors() {
			return headerChecksumErrors;
		}

		public int getReceiveOverflowErrors() {
			return receiveOverflowErrors;
		}

		@Override
		public int getResponseLength() {
			return (HEADER_LENGTH_IN_BYTES + RETURN_ERROR_COUNTERS_PAYLOAD_LENGTH);
		}

		public int getSerialDataErrors() {
			return serialDataErrors;
		}

		public int getTransmitOverflowErrors() {
			return transmitOverflowErrors;
		}
		
		public int getUnknownCommandErrors() {
			return unknownCommandErrors;
		}
		
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("Header checksum errors:\t").append(getHeaderChecksumErrors());
			str.append("\nData checksum errors:\t").append(getDataChecksumErrors());
			str.append("\nUnknown command errors:\t").append(getUnknownCommandErrors());
			str.append("\nTransmit overflow errors:\t").append(getTransmitOverflowErrors());
			str.append("\nReceive overflow errors:\t").append(getReceiveOverflowErrors());
			str.append("\nFraming errors:\t").append(getFramingErrors());
			str.append("\nSerial data errors:\t").append(getSerialDataErrors());
			return str.toString();
		}
	}
	
	/**
	 * MeterSyncResponse is the base class of all peripheral device responses.
	 */
	public abstract static class MeterSyncResponse {
		/**
		 * Created from the name passed to the constructor, one logger per response type.
		 */
		Logging logger;
		
		MeterSyncResponse(String name) {
			this.logger = Logging.getLogger(name);
		}
		
		/**
		 * Frame length in bytes that this response type stands for: header plus payload.
		 */
		public abstract int getResponseLength();
	}
	
	/**
	 * A class for received (parsed) serial data.
	 */
	public static class SerialDataReceivedResponse extends MeterSyncResponse {
		/**
		 * Holds the recovered serial bytes, with the inner serial header and block padding already
		 * removed.
		 */
		private final byte[] payload;

		/**
		 * Constructor for a SerialDataReceivedResponse object.
		 * 
		 * @param payload The serial data received from the device.
		 */
		public SerialDataReceivedResponse(byte[] payload) {
			super(SerialDataReceivedResponse.class.getSimpleName());
			this.payload = payload;
			logger = Logging.getLogger(getClass().getSimpleName());
		}
		
		/**
		 * Counts the unpadded data, so it can be smaller than the bytes parseResponse consumed.
		 * Example: for 20 data bytes the wire payload is 32 bytes and the frame 40, while this
		 * returns 28.
		 */
		@Override
		public int getResponseLength() {
			return payload.length + HEADER_LENGTH_IN_BYTES;
		}
		
		@Override
		public String toString() {
			return SignalUtility.byteArrayToString(payload);
		}

		public byte[] getPayload() {
			return payload;
		}
	}

	/**
	 * Authentication challenge sent by the device; the two arrays are fresh copies made by
	 * parseReturnAuthenticationChallenge.
	 */
	public static class ReturnAuthenticationChallenge extends MeterSyncResponse {
		private final int version;
		private final byte[] challenge;
		private final char reserved;
		private final byte[] deviceAuthentication;

		public ReturnAuthenticationChallenge(int version, byte[] challenge, char reserved, byte[] deviceAuthentication) {
			super(ReturnAuthenticationChallenge.class.getSimpleName());
			this.version = version;
			this.challenge = challenge;
			this.reserved = reserved;
			this.deviceAuthentication = deviceAuthentication;
		}

		@Override
		public int getResponseLength() {
			return (HEADER_LENGTH_IN_BYTES + RETURN_AUTHENTICATION_CHALLENGE_PAYLOAD_LENGTH);
		}
		
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("Version:\t").append(version);
			str.append("\nChallenge:\t").append(SignalUtility.byteArrayToString(challenge));
			str.append("\nReserved:\t").append(reserved);
			str.append("\nDevice Authentication:\t").append(SignalUtility.byteArrayToString(deviceAuthentication));
			return str.toString();
		}

		public byte[] getAuthenticationChallenge() {
			return challenge;
		}
		
		public int getAuthenticationVersion() {
			return version;
		}

		public byte[] getDeviceAuthentication() {
			return deviceAuthentication;
		}

		public char getReservedChar() {
			return reserved;
		}
	}

	/**
	 * Wraps the port settings read back from the device in a MeterPortConfig.
	 */
	public static class PortConfigurationResponse extends MeterSyncResponse {
		private final MeterPortConfig meterPortConfig;

		public PortConfigurationResponse(MeterPortConfig meterPortConfig) {
			super(PortConfigurationResponse.class.getSimpleName());
			this.meterPortConfig = meterPortConfig;
			logger = Logging.getLogger(getClass().getSimpleName());
		}
		
		@Override
		public int getResponseLength() {
			return HEADER_LENGTH_IN_BYTES + RETURN_PORT_CONFIG_PAYLOAD_LENGTH;
		}

		public MeterPortConfig getMeterPortConfig() {
			return meterPortConfig;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("Baud Rate:\t\t\t").append(meterPortConfig.getBaudRate());
			str.append("\nFlags:\t\t\t\t").append(meterPortConfig.getPortConfigurationFlags());
			str.append("\nReceive Timeout:\t").append(meterPortConfig.getReceiveForwardingTimeout());
			str.append("\nReceive Threshold:\t").append(meterPortConfig.getReceiveForwardingThreshold());
			str.append("\nSleep Timeout:\t\t").append(meterPortConfig.getSleepTimeout());
			return str.toString();
		}
	}
	
	/**
	 * Four error flags decoded from the port status word.
	 */
	public static class PortStatusResponse extends MeterSyncResponse {
		private final boolean transmitOverflowed;
		private final boolean receiveOverflowed;
		private final boolean framingError;
		private final boolean parityError;

		public PortStatusResponse(boolean transmitOverflowed, boolean receiveOverflowed, boolean framingError, boolean parityError) {
			super(PortStatusResponse.class.getSimpleName());
			this.transmitOverflowed = transmitOverflowed;
			this.receiveOverflowed = receiveOverflowed;
			this.framingError = framingError;
			this.parityError = parityError;
		}
		
		@Override
		public int getResponseLength() {
			return (HEADER_LENGTH_IN_BYTES + RETURN_PORT_STATUS_PAYLOAD_LENGTH);
		}

		public boolean isFramingError() {
			return framingError;
		}

		public boolean isParityError() {
			return parityError;
		}

		public boolean isReceiveOverflowed() {
			return receiveOverflowed;
		}

		public boolean isTransmitOverflowed() {
			return transmitOverflowed;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("Transmit Overflow:\t").append(isTransmitOverflowed());
			str.append("\nReceive Overflow:\t").append(isReceiveOverflowed());
			str.append("\nFraming Error:\t\t").append(isFramingError());
			str.append("\nParity Error:\t\t").append(isParityError());
			return str.toString();
		}
	}
	
	/**
	 * Single unsigned byte returned by the stock data command, held as a short so that values 128
	 * to 255 stay positive.
	 */
	public static class StockDataResponse extends MeterSyncResponse {
		private final short value;

		public StockDataResponse(short value) {
			super(StockDataResponse.class.getSimpleName());
			this.value = value;
		}
		
		@Override
		public int getResponseLength() {
			return (HEADER_LENGTH_IN_BYTES + RETURN_STOCK_DATA_PAYLOAD_LENGTH);
		}

		public short getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("Value:\t").append(getValue());
			return str.toString();
		}
	}
	
	/**
	 * Wraps data in the inner serial header, pads it to whole 16-byte blocks, optionally encrypts
	 * it block by block, then frames it with the given command. buildCommandHeader throws if the
	 * padded payload exceeds 65535 bytes.
	 */
	private byte[] buildSerialDataCommand(final short command, final byte[] data) throws IllegalArgumentException {
		ByteArrayBuffer payload;
		int dataLength = data.length;

		// The encrypted path runs only when encryption is enabled and an engine has been set; with
		// encryption enabled but no engine, the data goes out in the plain padded form.
		if (enableEncryption && encryptEngine != null) {
			// Add metersync serial message magic field and length field to calculate encrypted length
			int totalLength = dataLength + METERSYNC_SERIAL_DATA_LENGTH;
			// Blocks needed for the 3-byte inner header plus the data. Example: 20 data bytes make
			// 23 bytes, so 2 blocks and a 32-byte payload.
			int numBlocks = (int)Math.ceil(totalLength / (AES_BLOCK_SIZE * 1.0f));
			int dataPadSize = numBlocks * AES_BLOCK_SIZE;
			payload = new ByteArrayBuffer(dataPadSize);
			// Reused for every block and cleared after each one, so each block is refilled from
			// empty.
			ByteArrayBuffer dataBlock = new ByteArrayBuffer(AES_BLOCK_SIZE);
			byte[] encryptedBlock;

			for (int blockIndex = 0; blockIndex < numBlocks; blockIndex++) {
				// Insert metersync serial message header in first block
				if (blockIndex == 0) {
					// Only the first block carries the inner header, so it has room for 13 data
					// bytes rather than 16.
					appendMeterSyncHeader(dataBlock, dataLength);
				}

				// Create block of serial data
				int startIndex = Math.max((blockIndex * AES_BLOCK_SIZE) - METERSYNC_SERIAL_DATA_LENGTH, 0);
				// Later blocks start 3 bytes earlier in data than blockIndex * 16, because the
				// first block gave 3 bytes to the inner header: block 1 starts at data index 13,
				// block 2 at 29. The last block takes only what is left.
				if (blockIndex == numBlocks - 1) {
					int blockLength;

					// When all data fits in the first block, the last block is also the first and
					// takes all of it. Otherwise the remainder is the total length modulo 16, with
					// 0 meaning a full block. Example: 20 data bytes, total 23, last block takes 7
					// bytes from index 13; 29 data bytes, total 32, last block takes 16 bytes from
					// index 13.
					if (dataLength <= AES_BLOCK_SIZE - METERSYNC_SERIAL_DATA_LENGTH) {
						blockLength = dataLength;
					}
					else {
						blockLength = (totalLength % AES_BLOCK_SIZE);
						if (blockLength == 0) {
							blockLength = AES_BLOCK_SIZE;
						}
					}
					dataBlock.append(data, startIndex, blockLength);
				}
				else {
					// A first block that is not also the last takes 13 data bytes after the
					// header; any middle block is a full 16 bytes of data.
					if (blockIndex == 0) {
						dataBlock.append(data, 0, AES_BLOCK_SIZE - METERSYNC_SERIAL_DATA_LENGTH);
					}
					else {
						dataBlock.append(data, startIndex, AES_BLOCK_SIZE);
					}
				}

				// Zero pad the block if we need to do so
				int padSize = dataBlock.capacity() - dataBlock.length();
				// Only the last block can come up short; it is filled with zero bytes to 16 before
				// encryption. Example: the 7-byte last block above gets 9 zero bytes.
				if (padSize > 0) {
					byte[] padding = new byte[padSize];
					dataBlock.append(padding, 0, padding.length);
				}

				// Encrypt and copy block to buffer
				encryptedBlock = encryptEngine.update(dataBlock.toByteArray());
				// Each block goes through its own update call, and the output is appended in block
				// order.
				payload.append(encryptedBlock, 0, encryptedBlock.length);
				dataBlock.clear();
			}
		}
		else {
			// Calculate length of metersync serial data message rounded up to a whole block
			int messageSz = (int) Math.ceil((dataLength + METERSYNC_SERIAL_DATA_LENGTH) / ((float)AES_BLOCK_SIZE)) * AES_BLOCK_SIZE;
			// The plain path rounds the same way as the encrypted one. Example: 5 data bytes plus
			// the 3-byte inner header make 8 bytes, rounded up to a 16-byte payload.
			payload = new ByteArrayBuffer(messageSz);

			appendMeterSyncHeader(payload, dataLength);
			payload.append(data, 0, dataLength);
			// 0xFF pad the message to nearest aligned block size
			byte fillerArray[] = new byte[payload.capacity() - payload.length()];
			// Unlike the encrypted path, plain padding uses 0xFF; the 5-byte example gets 8 filler
			// bytes.
			byte filler = (byte) 0xFF;
			if (fillerArray.length > 0) {
				Arrays.fill(fillerArray, filler);
				payload.append(fillerArray, 0, fillerArray.length);
			}
		}

		// The payload checksum is taken over the final bytes as sent, encrypted or not.
		byte checksum = computeZeroChecksum(payload.toByteArray(), 0, payload.length());
		ByteArrayBuffer header = buildCommandHeader(command, payload.length(), checksum);
		header.append(payload.toByteArray(), 0, payload.length());
		return header.toByteArray();
	}
	
	/**
	 * Copies data[offset, offset + length) into a new array and builds the frame from that.
	 * Arrays.copyOfRange throws if offset lies outside data, and fills with zero bytes any part of
	 * the range that runs past the end.
	 */
	public byte[] buildSerialDataCommand(final short command, final byte[] data, int offset, int length) throws IllegalArgumentException {
		byte[] dataHack = Arrays.copyOfRange(data, offset, offset+length);
		return buildSerialDataCommand(command, dataHack);
	}
	
	
	/**
	 * computeZeroChecksum takes in byte data and computes a checksum such that if you sum up the
	 * checksum byte and the original byte data the result will be zero. This method is used to compute
	 * the checksum of the header and the checksum of the payload data.
	 * 
	 * @param data bytes to checksum
	 * @param byteOffset index of the first byte to include
	 * @param length number of bytes to include
	 * @return zeroChecksum
	 * @throws IndexOutOfBoundsException if the range extends past the end of data
	 */
	private static byte computeZeroChecksum(final byte[] data, int byteOffset, int length) throws IndexOutOfBoundsException {
		// An empty range returns 0. The sum is kept in a byte, so it wraps modulo 256. Example:
		// bytes 0x01 and 0x02 sum to 3, the result is 0xFD, and 3 + 0xFD wraps to 0. Running the
		// method over a range that already includes a correct checksum byte therefore returns 0.
		int endIndex = byteOffset + length;
		if (endIndex > data.length) {
			throw new IndexOutOfBoundsException("offset (" + byteOffset + ") + length (" + length + ") > data.length (" + data.length + ")");
		}
		byte byteSum = 0;
		for (int i = byteOffset; i < endIndex; i++) {
			byteSum += data[i];
		}
		return (byte)(0 - byteSum);
	}
	
	/**
	 * 
	 * @param data received bytes
	 * @param byteOffset index at which the header starts
	 * @return null if the data is too short or does not meet the header threshold; an invalid header
	 * if it meets the threshold but is not fully valid
	 */
	public static GarvelinProtocolHeader parseHeader(final byte[] data, final int byteOffset) {
		// Returns null when fewer than 8 bytes remain from byteOffset.
		if ((data.length - byteOffset) < HEADER_LENGTH_IN_BYTES) {
			return null;
		}
		// Score how closely the bytes resemble a valid header
		int points = 0;
		// Scoring: each correct magic byte gives 1 and both together a bonus 1; a zero high
		// command byte gives 1; a zero high length byte gives 1; a known response command gives 1;
		// a payload length that fits that command gives 1. The maximum is 7.
		if (SignalUtility.parseUByte(data, byteOffset)==0xEF) {
			points++;
		}
		if (SignalUtility.parseUByte(data, byteOffset+1)==0xBE) {
			points++;
		}
		if (points == 2) {
			points++; // All the magic bits are correct give the header 1 more pt.
		}
		if (SignalUtility.parseUByte(data, byteOffset+3)==0) {
			points++;
		}
		// Fewer than 2 points here means at most one of the first checks passed, so the bytes are
		// dropped as a header candidate before anything else is read. One matching magic byte plus
		// a zero byte 3 gives 2 and passes on.
		if (points < 2) {
			return null;
		}
		// Only the low byte is taken as the command; byte 3 is the high byte and is expected to be
		// 0.
		short command = SignalUtility.parseUByte(data, byteOffset+2);
		int payloadLength = SignalUtility.parseUShortLittleEndian(data, byteOffset+4);
		// Byte 5 is the high byte of the length, which is zero for any payload under 256.
		if (SignalUtility.parseUByte(data, byteOffset+5)==0) {
			points++;
		}
		// A known command earns a point, and another one if the payload length fits the command
		switch (command) {
		case COMMAND_RECEIVE_SERIAL_DATA:
			points++;
			// Serial data payloads must be whole 16-byte blocks of at most 504 bytes, so that the
			// frame fits the 512-byte receive buffer; the largest such length is 496.
			if (payloadLength > 0 && ((payloadLength % 0x10) == 0) && payloadLength <= RECEIVE_BUFFER_SIZE - HEADER_LENGTH_IN_BYTES) {
				points++;
				// A length above 255 makes byte 5 nonzero and loses that point, so this extra
				// point lets such frames still reach 7. Example: length 320 (0x0140) scores 3 + 1
				// + 0 + 1 + 1 + 1 = 7.
				if (payloadLength > 255) {
					points++; // give two points for a payload bigger than 1 byte
				}
			}
			break;
		case COMMAND_RETURN_DEVICE_INFO:
			points++;
			// Device info accepts either payload size, with or without the battery voltage.
			if (payloadLength == RETURN_DEVICE_INFO_PAYLOAD_LENGTH || payloadLength == RETURN_DEVICE_INFO_PAYLOAD_VOLTAGE_LENGTH) {
				points++;
			} 
			break;
		case COMMAND_RETURN_PORT_CONFIG:
			points++;
			if (payloadLength == RETURN_PORT_CONFIG_PAYLOAD_LENGTH) {
				points++;
			}
			break;
		case COMMAND_RETURN_PORT_STATUS:
			points++;
			if (payloadLength == RETURN_PORT_STATUS_PAYLOAD_LENGTH) {
				points++;
			}
			break;
		case COMMAND_RETURN_STOCK_DATA:
			points++;
			if (payloadLength == RETURN_STOCK_DATA_PAYLOAD_LENGTH) {
				points++;
			}
			break;
		case COMMAND_RETURN_ERROR_COUNTERS:
			points++;
			if (payloadLength == RETURN_ERROR_COUNTERS_PAYLOAD_LENGTH) {
				points++;
			}
			break;
		case COMMAND_RETURN_AUTHENTICATION_CHALLENGE:
			points++;
			if (payloadLength == RETURN_AUTHENTICATION_CHALLENGE_PAYLOAD_LENGTH) {
				points++;
			}
			break;
		case COMMAND_RETURN_AUTHENTICATION_STATUS:
			points++;
			if (payloadLength == AUTHENTICATION_STATUS_PAYLOAD_LENGTH) {
				points++;
			}
			break;
		}
		// Don't parse messages that don't strike a threshold of correctness
		if (points < HEADER_POINTS_MINIMUM) {
			// Example: correct magic and zero high bytes with an unknown command score 5, pass
			// this threshold and come back as an invalid header, not null.
			return null;
		}
		// Sums the seven header bytes, stored header checksum included; a correct header gives 0.
		byte headerChecksum = computeZeroChecksum(data, byteOffset, 7);
		if (headerChecksum != 0 && logger.isLoggable(Logging.Tags.COMM_RECEIVE, Log.WARN)) {
			logger.w(Logging.Tags.COMM_RECEIVE, "Header checksum does not equal zero");
		}
		// A header is valid only with a perfect score and a matching checksum. Any other header
		// that passed the threshold comes back invalid, with command 0 and length 0, and
		// parseResponse reports it as CORRUPT_HEADER.
		if (points == HEADER_POINTS_MAX && headerChecksum == 0) {
			return new GarvelinProtocolHeader(command, payloadLength, true);
		}
		else if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, Log.WARN)) {
			String headerStr = SignalUtility.byteArrayToString(data, byteOffset, HEADER_LENGTH_IN_BYTES);
		    logger.w(Logging.Tags.COMM_RECEIVE, "Invalid header meets valid threshold: " + headerStr);
		}
		// If we've met the header threshold but the header was not valid return an invalid header
		return new GarvelinProtocolHeader((short)0, 0, false);
	}
	
	/**
	 * parseDeviceInfoResponse parses a DeviceInfoResponse given an array of bytes returned by the
	 * device.
	 * 
	 * @param data received bytes
	 * @return DeviceInformationResponse, or null if there are not enough bytes
	 */
	private static DeviceInformationResponse parseDeviceInfoResponse(final byte[] data, final int byteOffset) {
		// Returns null unless at least the 8-byte payload is present after the header.
		int remainingBytes = data.length - byteOffset;
		if (remainingBytes < (HEADER_LENGTH_IN_BYTES + RETURN_DEVICE_INFO_PAYLOAD_LENGTH)) {
			return null;
		}
		int protocolVersion = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES);
		short firmwareMajorVersion = SignalUtility.parseUByte(data, byteOffset + HEADER_LENGTH_IN_BYTES + 2);
		short firmwareMinorVersion = SignalUtility.parseUByte(data, byteOffset + HEADER_LENGTH_IN_BYTES + 3);
		long firmwareRevision = SignalUtility.parseUIntLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 4);
		// Battery voltage is read only for firmware 1.0.224 or later, and only when the 10-byte
		// payload is present. Example: firmware 1.0.223 or 0.9.500 gives voltage 0, while 1.0.224
		// with a 10-byte payload reads payload bytes 8 and 9.
		boolean readBatteryLevel = ((firmwareMajorVersion > FIRMWARE_VOLTAGE_VERSION_MAJOR) || 
				(firmwareMajorVersion == FIRMWARE_VOLTAGE_VERSION_MAJOR && firmwareMinorVersion > FIRMWARE_VOLTAGE_VERSION_MINOR) || 
				(firmwareMajorVersion == FIRMWARE_VOLTAGE_VERSION_MAJOR && firmwareMinorVersion == FIRMWARE_VOLTAGE_VERSION_MINOR 
					&& firmwareRevision >= FIRMWARE_VOLTAGE_VERSION_REVISION)) && remainingBytes >= (HEADER_LENGTH_IN_BYTES + RETURN_DEVICE_INFO_PAYLOAD_VOLTAGE_LENGTH);
		int batteryVoltage = readBatteryLevel ? SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 8) : 0;
		logger.d(Logging.Tags.COMM_RECEIVE, "Received device info command");
		return new DeviceInformationResponse(protocolVersion, firmwareMajorVersion, firmwareMinorVersion, firmwareRevision, batteryVoltage);
	}
	
	/**
	 * Returns null unless the 14-byte payload is present; the counters are consecutive
	 * little-endian two-byte values.
	 */
	private static ErrorCountersResponse parseErrorCountersResponse(final byte[] data, final int byteOffset) {
		if ((data.length - byteOffset) < (HEADER_LENGTH_IN_BYTES + RETURN_ERROR_COUNTERS_PAYLOAD_LENGTH)) {
			return null;
		}
		int headerChecksumErrors = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES);
		int dataChecksumErrors = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 2);
		int unknownCommandErrors = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 4);
		int transmitOverflowErrors = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 6);
		int receiveOverflowErrors = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 8);
		int framingErrors = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 10);
		int serialDataErrors = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 12);
		logger.d(Logging.Tags.COMM_RECEIVE, "Received error counters command");
		return new ErrorCountersResponse(headerChecksumErrors, dataChecksumErrors, unknownCommandErrors, transmitOverflowErrors, receiveOverflowErrors, framingErrors, serialDataErrors);
	}
	
	private static PortConfigurationResponse parsePortConfigResponse(final byte[] data, final int byteOffset) {
		if ((data.length - byteOffset) < (HEADER_LENGTH_IN_BYTES + RETURN_PORT_CONFIG_PAYLOAD_LENGTH)) {
			return null;
		}
		// Field order mirrors buildSetPortConfigurationCommand; the baud rate is unsigned 32-bit,
		// hence a long.
		long baudRate = SignalUtility.parseUIntLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES);
		int flags = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 4);
		int receiveTimeout = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 6);
		int receiveThreshold = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 8);
		int sleepTimeout = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES + 10);
		MeterPortConfig config = new MeterPortConfig(baudRate, flags, receiveTimeout, receiveThreshold, sleepTimeout);
		logger.d(Logging.Tags.COMM_RECEIVE, "Received port config command");
		return new PortConfigurationResponse(config);
	}
	
	/**
	 * parsePortStatusResponse parses a PortStatusResponse given an array of bytes returned by the
	 * device.
	 * 
	 * @param data received bytes
	 * @return PortStatusResponse, or null if there are not enough bytes
	 */
	private static PortStatusResponse parsePortStatusResponse(final byte[] data, final int byteOffset) {
		if ((data.length - byteOffset) < (HEADER_LENGTH_IN_BYTES + RETURN_PORT_STATUS_PAYLOAD_LENGTH)) {
			return null;
		}
		// Only the four lowest flag bits are decoded and other bits are ignored. Every set flag is
		// listed in one warning; a clear status is logged at debug level.
		int flags = SignalUtility.parseUShortLittleEndian(data, byteOffset + HEADER_LENGTH_IN_BYTES);
		boolean transmitOverflow = SignalUtility.flagTest(flags, PORT_STATUS_ERROR_TRANSMIT_OVERFLOW);
		boolean receiveOverflow = SignalUtility.flagTest(flags, PORT_STATUS_ERROR_RECEIVE_OVERFLOW);
		boolean framingError = SignalUtility.flagTest(flags, PORT_STATUS_ERROR_FRAMING);
		boolean parityError = SignalUtility.flagTest(flags, PORT_STATUS_ERROR_PARITY);
		if (transmitOverflow || receiveOverflow || framingError || parityError) {
			if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, Log.WARN)) {
				StringBuilder sb = new StringBuilder();
				if (transmitOverflow) {
					sb.append("transmit overflow");
				}
				if (receiveOverflow) {
					sb.append(sb.length() > 0 ? ", " : "");
					sb.append("receive overflow");
				}
				if (framingError) {
					sb.append(sb.length() > 0 ? ", " : "");
					sb.append("framing error");
				}
				if (parityError) {
					sb.append(sb.length() > 0 ? ", " : "");
					sb.append("parity error");
				}
				sb.insert(0, "Received port status command: ");
				logger.w(Logging.Tags.COMM_RECEIVE, sb.toString());
			}
		} else {
			logger.d(Logging.Tags.COMM_RECEIVE, "Received port status command");
		}
		return new PortStatusResponse(transmitOverflow, receiveOverflow, framingError, parityError);
	}
	
	/**
	 * parseStockDataResponse parses StockDataResponse given an array of bytes returned by the
	 * device.
	 * 
	 * @param data received bytes
	 * @return StockDataResponse, or null if there are not enough bytes
	 */
	private static StockDataResponse parseStockDataResponse(final byte[] data, final int byteOffset) {
		if ((data.length - byteOffset) < (HEADER_LENGTH_IN_BYTES + RETURN_STOCK_DATA_PAYLOAD_LENGTH)) {
			return null;
		}
		// One unsigned byte right after the header.
		short value = SignalUtility.parseUByte(data, byteOffset + HEADER_LENGTH_IN_BYTES);
		logger.d(Logging.Tags.COMM_RECEIVE, "Received stock data command");
		return new StockDataResponse(value);
	}
	
	/**
	 * Parses a ReturnAuthenticationChallenge response given an array of bytes returned by the
	 * device.
	 * 
	 * @param data received bytes
	 * @return ReturnAuthenticationChallenge, or null if there are not enough bytes
	 * @throws IndexOutOfBoundsException if copying the challenge fields fails
	 */
	private static ReturnAuthenticationChallenge parseReturnAuthenticationChallenge(final byte[] data, final int byteOffset,
			int payloadLength) throws IndexOutOfBoundsException {
		// payloadLength is not used; the fixed 38-byte layout is read regardless.
		if ((data.length - byteOffset) < (HEADER_LENGTH_IN_BYTES + RETURN_AUTHENTICATION_CHALLENGE_PAYLOAD_LENGTH)) {
			return null;
		}
		// Payload offsets: version at 0, challenge at 1 to 20, reserved at 21, device
		// authentication at 22 to 37.
		int version = SignalUtility.parseUByte(data, byteOffset + HEADER_LENGTH_IN_BYTES);
		byte[] challenge = new byte[CHALLENGE_LENGTH];
		System.arraycopy(data, byteOffset + HEADER_LENGTH_IN_BYTES + 1, challenge, 0, CHALLENGE_LENGTH);
		char reserved = (char)SignalUtility.parseUByte(data, byteOffset + HEADER_LENGTH_IN_BYTES + 1 + CHALLENGE_LENGTH);
		byte[] deviceAuthentication = new byte[DEVICE_AUTHENTICATION_LENGTH];
		System.arraycopy(data, byteOffset + HEADER_LENGTH_IN_BYTES + 1 + CHALLENGE_LENGTH + 1, deviceAuthentication, 0, DEVICE_AUTHENTICATION_LENGTH);
		logger.d(Logging.Tags.COMM_RECEIVE, "Received authentication challenge command");
		return new ReturnAuthenticationChallenge(version, challenge, reserved, deviceAuthentication);
	}
	
	/**
	 * Recovers serial bytes from a receive serial data frame, decrypting when enableEncryption is
	 * set. Returns null if fewer than header plus payloadLength bytes remain or the inner magic is
	 * wrong, and parseResponse then reports CORRUPT_DATA.
	 */
	private SerialDataReceivedResponse parseSerialDataResponse(final byte[] data, final int offset, final int payloadLength) throws IndexOutOfBoundsException {
		TimeLog.decryptStart();
		// Check if there is enough data to parse
		if ((data.length - offset) < (HEADER_LENGTH_IN_BYTES + payloadLength)) {
			return null;
		}
		boolean err = false;
		byte payload[];

		if (enableEncryption) {
			// The payload is taken as whole blocks, and any bytes past the last multiple of 16 are
			// ignored. Each block is decrypted in order with decryptEngine, which must be set
			// beforehand.
			int numBlocks = payloadLength / AES_BLOCK_SIZE; 
			byte dataBlock[] = new byte[AES_BLOCK_SIZE];
			int dataIndex = 0;
			int dataLength = 0;
			// Placeholder until the first block reveals the real data length.
			ByteArrayBuffer dataBuffer = new ByteArrayBuffer(0);

			// Decrypt block by block
			for (int blockIndex = 0; blockIndex < numBlocks; blockIndex++) {
				// Copy block of encrypted data into buffer
				System.arraycopy(data, offset + HEADER_LENGTH_IN_BYTES + (blockIndex * AES_BLOCK_SIZE), dataBlock, 0, AES_BLOCK_SIZE);

				// Decrypt data block
				byte[] decryptedBlock = decryptEngine.update(dataBlock);
				// Block 0 carries the inner header: magic at byte 0, data length at bytes 1-2,
				// data from byte 3.
				if (blockIndex == 0) {
					// Verify metersync serial magic field
					short serialMagic = SignalUtility.parseUByte(decryptedBlock, dataIndex);
					// A bad magic marks an error, but the loop still decrypts the remaining blocks
					// before null is returned.
					if (serialMagic != METERSYNC_SERIAL_DATA_MAGIC) {
						err = true;
						if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, Log.WARN)) {
							logger.w(Logging.Tags.COMM_RECEIVE, "magic != Metersync_serial_data_magic. Magic == " + serialMagic);
						}
					}

					dataIndex++;
					dataLength = SignalUtility.parseUShortLittleEndian(decryptedBlock, dataIndex);
					dataBuffer = new ByteArrayBuffer(dataLength);
					dataIndex += 2;

					// Determine how many bytes of serial data this block contains
					int blockLength;
					// The first block holds at most 13 data bytes. Example: for 20 data bytes, 13
					// come from here.
					if (dataLength < AES_BLOCK_SIZE - METERSYNC_SERIAL_DATA_LENGTH) {
						blockLength = dataLength;
					}
					else {
						blockLength = AES_BLOCK_SIZE - METERSYNC_SERIAL_DATA_LENGTH;
					}
					dataBuffer.append(decryptedBlock, dataIndex, blockLength);
				}
				else if (blockIndex == numBlocks - 1) {
					// Last block of data, copy all remaining bytes
					int remainingBytes = (dataLength + METERSYNC_SERIAL_DATA_LENGTH) % AES_BLOCK_SIZE;
					// Mirrors the sender's split: the last block holds (length + 3) % 16 bytes,
					// with 0 meaning a full block. Example: 20 data bytes give 7 here, completing
					// 13 + 7 = 20.
					if (remainingBytes == 0) {
						remainingBytes = AES_BLOCK_SIZE;
					}
					dataBuffer.append(decryptedBlock, 0, remainingBytes);
				}
				else {
					// Middle blocks are all data.
					dataBuffer.append(decryptedBlock, 0, AES_BLOCK_SIZE);
				}
			}
			TimeLog.decryptEnd();
			if (err) {
				return null;
			}

			payload = dataBuffer.toByteArray();
			return new SerialDataReceivedResponse(payload);
		}

		// The plain path reads the inner header straight from the payload: magic at byte 0, length
		// at bytes 1-2, data from byte 3. The 0xFF padding after the data is left out of the copy.
		if (SignalUtility.parseUByte(data, offset + HEADER_LENGTH_IN_BYTES) != METERSYNC_SERIAL_DATA_MAGIC) {
			err = true;
		}
		int declaredPayloadLength = SignalUtility.parseUShortLittleEndian(data, offset + HEADER_LENGTH_IN_BYTES + 1);
		// Declared lengths above 501 return null.
		if (declaredPayloadLength > RECEIVE_PAYLOAD_SIZE) {
			return null;
		}
		payload = new byte[declaredPayloadLength];
		// Copies the declared length; a bad magic is only acted on after the copy.
		System.arraycopy(data, offset + HEADER_LENGTH_IN_BYTES + 3, payload, 0, declaredPayloadLength);
		TimeLog.decryptEnd();
	    if (err) {
	    	return null;
	    }
		return new SerialDataReceivedResponse(payload);
	}

	/**
	 * Tries to parse one frame at byteOffset and reports through result how to proceed.
	 * consumeByteCount is 0 with stopParsing set when more bytes are needed, 1 when no valid
	 * header starts at byteOffset, 8 when the header was good but the payload failed or gave no
	 * response, and 8 plus the payload length on success.
	 */
	public MeterSyncResponse parseResponse(byte[] data, int byteOffset, int byteLength, ParseResponseResult result) throws IllegalArgumentException {
        // Both fields are reset on each call; stopParsing is not reset here and is only ever set
        // to true.
        result.consumeByteCount = 0;
        result.protocolError = SyncProtocolError.NONE;

        MeterSyncResponse undResp = null;

		// byteLength minus byteOffset is taken as the number of bytes available.
		if ((byteLength - byteOffset) < HEADER_LENGTH_IN_BYTES) {
            result.stopParsing = true;
			return undResp;
		}

        // check if it is possible to form a valid header
        GarvelinProtocolHeader parsedHeader = parseHeader(data, byteOffset);
        // Null from parseHeader means these bytes are not a header; dropping a single byte moves
        // the next attempt to the following position.
        if (parsedHeader == null) {
            // definitely an invalid header, try cutting off the bytes and then parsing again
            result.consumeByteCount = 1;
            return undResp;
        } else if (!parsedHeader.isValid()) {
            // something is off with this header, it's not invalid enough to fall outside the
            // threshold of valid points but it's also not valid either.
            result.protocolError = SyncProtocolError.CORRUPT_HEADER;
            result.consumeByteCount = 1;
            return undResp;
        }

        // header appears valid, check if we have enough bytes to receive the full packet
        if (parsedHeader.getPayloadLength() > 0) {
            // The header is fine but the payload has not fully arrived; consumeByteCount stays 0,
            // so no bytes are dropped.
            if ((byteLength - byteOffset - HEADER_LENGTH_IN_BYTES) < parsedHeader.getPayloadLength()) {
                result.stopParsing = true;
                return undResp;
            }

            // successfully received header and payload, validate the checksum
            int verifyChecksum = computeZeroChecksum(data, byteOffset + HEADER_LENGTH_IN_BYTES - 1, parsedHeader.getPayloadLength()+1);
            // Starts at the payload checksum byte (header index 7) and covers the payload, so a
            // correct frame sums to 0.
            if (verifyChecksum!=0) {
                if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, Log.WARN)) {
                    logger.w(Logging.Tags.COMM_RECEIVE, "Data checksum does not equal zero");
                }
                result.protocolError = SyncProtocolError.CORRUPT_DATA;
                // On a data checksum failure only the 8 header bytes are dropped, not the payload.
                result.consumeByteCount = HEADER_LENGTH_IN_BYTES;
                return undResp;
            }

            // simulate data receive errors
            if (receiveErrorRate > 0 && (randomGenerator.nextInt(1000)+1) > (1000 - receiveErrorRate)) {
                // Simulated fault: nextInt(1000) + 1 ranges from 1 to 1000. With rate 10, only
                // values 991 to 1000 exceed 990, a 1-in-100 chance for each frame that reaches
                // this check.
                logger.e(Logging.Tags.COMM_RECEIVE, "Simulated corrupt data receive error");
                result.protocolError = SyncProtocolError.CORRUPT_DATA;
                result.consumeByteCount = HEADER_LENGTH_IN_BYTES;
                return undResp;
            }
        }

        // Default consumption if the payload parser below returns nothing: just the header.
        result.consumeByteCount = HEADER_LENGTH_IN_BYTES;
		short command = parsedHeader.getCommand();
		switch (command) {
		case COMMAND_RECEIVE_SERIAL_DATA:
			undResp = parseSerialDataResponse(data, byteOffset, parsedHeader.getPayloadLength());
            // Only serial data turns a null parse result into CORRUPT_DATA; the other parsers
            // returning null leave the error at NONE.
            if (undResp == null) {
                result.protocolError = SyncProtocolError.CORRUPT_DATA;
            }
			break;
		case COMMAND_RETURN_DEVICE_INFO:
			undResp = parseDeviceInfoResponse(data, byteOffset);
			break;
		case COMMAND_RETURN_ERROR_COUNTERS:
			undResp = parseErrorCountersResponse(data, byteOffset);
			break;
		case COMMAND_RETURN_STOCK_DATA:
			undResp = parseStockDataResponse(data, byteOffset);
			break;
		case COMMAND_RETURN_PORT_CONFIG:
			undResp = parsePortConfigResponse(data, byteOffset);
			break;
		case COMMAND_RETURN_PORT_STATUS:
			undResp = parsePortStatusResponse(data, byteOffset);
			break;
        case COMMAND_RETURN_AUTHENTICATION_CHALLENGE:
            undResp = parseReturnAuthenticationChallenge(data, byteOffset, parsedHeader.getPayloadLength());
            break;
        case COMMAND_RETURN_AUTHENTICATION_STATUS:
            undResp = parseAuthenticationStatusResponse(data, byteOffset, parsedHeader.getPayloadLength());
            break;
		default:
			logger.e(Logging.Tags.COMM_RECEIVE, "Unrecognized command received. Possible echo.");
			break;
		}
		// On success the whole frame is consumed using the header's length, so a 10-byte device
		// info payload is consumed in full even when the voltage is ignored.
		if (undResp != null) {
            result.consumeByteCount = parsedHeader.getPayloadLength() + HEADER_LENGTH_IN_BYTES;
        }

		return undResp;
	}
    
	/**
	 * receiveErrorsEnabled turns on the simulated 1-in-100 corrupt receive in parseResponse;
	 * enableEncryption cannot be changed later.
	 */
	public MeterSyncProtocol(boolean receiveErrorsEnabled, boolean enableEncryption) {
		this.enableEncryption = enableEncryption;

		if (receiveErrorsEnabled) {
			logger.i(Logging.Tags.NONE, "Receive errors are enabled.");
			receiveErrorRate = 10;
		}
	}

	/**
	 * Needed before any serial data frame is parsed while encryption is enabled.
	 */
	public void setDecryptionEngine(Cipher engine) {
		decryptEngine = engine;
	}

	/**
	 * Needed before buildAuthenticationResponse is called, and before serial data can be sent
	 * encrypted.
	 */
	public void setEncryptionEngine(Cipher engine) {
		encryptEngine = engine;
	}
}
