/*
 * Buffers bytes arriving from the transport, parses them into protocol messages with
 * MeterSyncProtocol, and routes each message according to the current State, which moves through
 * device information, port configuration, port status and authentication until the link is
 * established and serial payloads go to the sync device. onBytesReceived appends to one reusable
 * buffer, parses from its start, handles each message under the microcontroller lock, and moves
 * any unconsumed tail to the front for the next call. Outgoing data passes through
 * microcontrollerCommunicator. cleanUpSync enters SYNC_COMPLETE, after which incoming bytes are
 * ignored.
 */
package com.garvelin.devicesync.metersync;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.garvelin.devicesync.meter.AccuChekMeter;
import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.AuthenticationStatusResponse;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.DeviceInformationResponse;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.ErrorCountersResponse;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.MeterSyncResponse;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.PortConfigurationResponse;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.PortStatusResponse;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.ReturnAuthenticationChallenge;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.SerialDataReceivedResponse;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.SyncProtocolError;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.devicesync.util.TimeLog;
import com.garvelin.util.Logging;
import com.garvelin.util.Logging.Tags;
import com.garvelin.util.exception.GarvelinProtocolException;
import com.garvelin.util.exception.MeterParserException;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.SyncDeviceError;

public abstract class GarvelinProtocolMeterSyncManager extends SyncManager implements DeviceCommunicationListener
{
	private static final Logging logger = Logging.getLoggerForThisClass();

	/**
	 * Phases of a sync; handleResponse uses the current value to choose which response type it
	 * passes on, and SYNC_COMPLETE makes onBytesReceived return at once.
	 */
	public static enum State
	{
		NOT_STARTED,
		LINK_ESTABLISHED,
		SYNC_COMPLETE,

		PARAMETER_DETECTION,
		CHECK_DEVICE_INFO,
		CONFIGURE_METER_PORT,
		CHECK_PORT_STATUS,
		BEGIN_AUTHENTICATION,
		AUTHENTICATION_RESPONSE,
	}
	/**
	 * Set to true by startSync when the adopted device is an AccuChekMeter.
	 */
	private boolean mIsAccuCheckMeter = false;
	
	private byte[] unprocessedBytes; // sized 2 * maxParsedByteCount + 512
	/**
	 * Number of valid bytes at the start of unprocessedBytes; anything after this count is stale.
	 */
	private int unprocessedByteCount = 0;

	protected MicrocontrollerCommunicator microcontrollerCommunicator;

	protected final MeterSyncProtocol syncProtocol;

	protected State state = State.NOT_STARTED;

	protected GarvelinProtocolMeterSyncManager(Context context, MeterSyncManager meterSyncManager)
	{
		super(context, meterSyncManager);
		// The encryption setting is read from meterSyncManager once, at construction.
		syncProtocol = new MeterSyncProtocol(false, meterSyncManager.isEncryptionEnabled());
	}

	public void enterState(State newState)
	{
		if (logger.isLoggable(Tags.NONE, 3))
		{
			logger.d(Tags.NONE, "------ GarvelinProtocolMeterSyncManager.state = " + newState + " ------");
		}
		state = newState;
	}
		
	@Override
	public void onBytesReceived(final byte[] receivedBytes)
	{
		if (inState(State.SYNC_COMPLETE))
		{
			return;
		}
		
		// The buffer is allocated on the first received chunk, so deviceCommunication must be set
		// by then; a max parsed count of 256 gives 256 * 2 + 512 = 1024 bytes.
		if (this.unprocessedBytes == null)
		{
			this.unprocessedBytes = new byte[this.deviceCommunication.getMaxParsedByteCount() * 2 + 512];
			this.unprocessedByteCount = 0;
		}

		int bytesToCopy = receivedBytes.length;
		// On overflow only the part that fits is copied and the rest of the chunk is lost: with
		// 1024 bytes of room, 1000 held and 40 received, 24 are copied.
		if (unprocessedByteCount + bytesToCopy > unprocessedBytes.length)
		{
			bytesToCopy = unprocessedBytes.length - unprocessedByteCount;

			logger.e("Receive buffer overflow." +
					"\nbuffer size = " + unprocessedBytes.length +
					"\nreceivedBytes[" + receivedBytes.length + "] " + SignalUtility.byteArrayToString(receivedBytes, 0, receivedBytes.length) +
					"\nunprocessed[" + unprocessedByteCount + "] " + SignalUtility.byteArrayToString(unprocessedBytes, 0, unprocessedByteCount));
		}
		System.arraycopy(receivedBytes, 0, unprocessedBytes, unprocessedByteCount, bytesToCopy);
		unprocessedByteCount += bytesToCopy;
		TimeLog.addTotalBytes(bytesToCopy);

		try
		{
			final ParseResponseResult parseResult = new ParseResponseResult();

			if (logger.isLoggable(Tags.COMM_RECEIVE, 2))
			{
				logger.v(Tags.COMM_RECEIVE, "Complete buffer [" + unprocessedByteCount + "]: " + SignalUtility.byteArrayToString(unprocessedBytes, 0, unprocessedByteCount));
			}

			int index = 0;
			// Parsing continues only while at least eight bytes remain past index; a shorter tail
			// stays buffered until more bytes arrive.
			while (index < unprocessedByteCount - 7 && !parseResult.stopParsing && notInState(State.SYNC_COMPLETE))
			{
				final MeterSyncResponse response = syncProtocol.parseResponse(unprocessedBytes, index, unprocessedByteCount, parseResult);
				// Parsing runs outside the lock, and only the handling of each parsed message is
				// serialized.
				synchronized (getMicrocontroller().MICROCONTROLLER_LOCK) // Serializes processing of messages.
				{
					if (getMicrocontroller().timedOut)
					{
						logger.d(Tags.COMM_RECEIVE, "Microcontoller timed out");
						return; // Response arrived after the timeout; ignore it.
					}

					if (response == null && (parseResult.protocolError == SyncProtocolError.CORRUPT_DATA || parseResult.protocolError == SyncProtocolError.CORRUPT_HEADER))
					{
						inState(State.LINK_ESTABLISHED);
					}

					if (response != null)
					{
						inState(State.LINK_ESTABLISHED);
						// TimeLog counts the consumed bytes as valid only after handleResponse
						// returns without throwing.
						handleResponse(response);
						TimeLog.addValidBytes(parseResult.consumeByteCount);
					}
					else if (inState(State.AUTHENTICATION_RESPONSE) && (parseResult.protocolError == SyncProtocolError.CORRUPT_DATA || parseResult.protocolError == SyncProtocolError.CORRUPT_HEADER))
					{
						// A corrupted authentication acknowledgement is treated as accepted.
						onMangledAuthResponseACK();
					}
					else // Parse not successful
					{
						// A failed parse is reported to the sync device only once the link is
						// established; if the device does not handle a corrupt header or corrupt
						// data, the MeterParserException thrown here reaches
						// handleMeterSyncException through the catch below.
						if (inState(State.LINK_ESTABLISHED) && parseResult.protocolError != SyncProtocolError.NONE)
						{
							byte[] copyBytes = new byte[unprocessedByteCount - index];
							System.arraycopy(unprocessedBytes, index, copyBytes, 0, copyBytes.length);

							if (!syncDevice.onSyncError(parseResult.protocolError))
							{
								if(parseResult.protocolError == SyncProtocolError.CORRUPT_HEADER || parseResult.protocolError == SyncProtocolError.CORRUPT_DATA)
								{
									throw new MeterParserException(SyncDeviceError.CHECKSUM, syncDevice.syncDeviceType);
								}
							}
						}
					}

					// Index advances by the parser's consumed count whether or not a message was
					// produced.
					index += parseResult.consumeByteCount;
				}
			}

			// Compaction: with 30 buffered bytes and index 24, the last 6 bytes move to the front
			// and the count becomes 6.
			if (index == unprocessedByteCount)
			{
				unprocessedByteCount = 0;
			}
			else
			{
				System.arraycopy(unprocessedBytes, index, unprocessedBytes, 0, unprocessedByteCount - index);
				unprocessedByteCount -= index;
			}
		}
		catch (final MeterSyncException mse)
		{
			handleMeterSyncException(mse);
		}
		catch (final Exception e)
		{
			logger.e(e.toString());

			// Any other exception is wrapped so that handleMeterSyncException always receives a
			// MeterSyncException.
			handleMeterSyncException(new GarvelinProtocolException("Unhandled exception in onBytesReceived", e));
		}
	}

	@Override
	public void onDeviceReady()
	{
		connectionEstablished();
	}

	/**
	 * Port status and error counter responses are logged in any state when they report problems;
	 * the state switch then passes on only the response type that the current phase expects and
	 * ignores the others. Throws GarvelinProtocolException when authentication is rejected.
	 */
	private void handleResponse(final MeterSyncResponse response) throws MeterSyncException
	{
		if (response instanceof PortStatusResponse)
		{
			final PortStatusResponse portStatusResponse = (PortStatusResponse) response;
			if (portStatusResponse.isFramingError()
				|| portStatusResponse.isParityError()
				|| portStatusResponse.isReceiveOverflowed()
				|| portStatusResponse.isTransmitOverflowed())
			{
				logger.e(Logging.Tags.COMM_RECEIVE, portStatusResponse.toString());
			}
		}
		else if (response instanceof ErrorCountersResponse)
		{
			final ErrorCountersResponse errorCountersResponse = (ErrorCountersResponse) response;

			logger.w(Logging.Tags.COMM_RECEIVE, errorCountersResponse.toString());
		}

		switch (state)
		{
		case PARAMETER_DETECTION:

			logger.e(Tags.NONE, "Sync Manager State == PARAMETER_DETECTION");
			break;
		case CHECK_DEVICE_INFO:
			if (response instanceof DeviceInformationResponse)
			{
				microcontrollerCommunicator.onResponse((DeviceInformationResponse) response, syncDevice);
				final int batteryVoltage = ((DeviceInformationResponse) response).getBatteryVoltage();
				meterSyncManager.setBatteryVoltage(batteryVoltage);
				final String firmwareVersion = ((DeviceInformationResponse)response).getFirmwareVersion();
				meterSyncManager.setFirmwareVersion(firmwareVersion);
			}
			break;
		case CONFIGURE_METER_PORT:
			if (response instanceof PortConfigurationResponse)
			{
				microcontrollerCommunicator.onResponse((PortConfigurationResponse) response, syncDevice);
			}
			break;

		case CHECK_PORT_STATUS:
			if (response instanceof PortStatusResponse)
			{
				microcontrollerCommunicator.onResponse((PortStatusResponse) response, syncDevice);
			}
			break;

		case BEGIN_AUTHENTICATION:
			if (response instanceof ReturnAuthenticationChallenge)
			{
				microcontrollerCommunicator.onResponse((ReturnAuthenticationChallenge) response);
			}
			break;

		case AUTHENTICATION_RESPONSE:
			if (response instanceof AuthenticationStatusResponse)
			{
				// The retry timer is cancelled before the result is checked, so a rejected
				// authentication is not retried.
				microcontrollerCommunicator.cancelRetryTimer();
				final AuthenticationStatusResponse authenticationStatusResponse = (AuthenticationStatusResponse) response;
				// The encryption flag reported back must match the local protocol's setting, or
				// authentication counts as failed.
				if (authenticationStatusResponse.getEncryptionEnabled() != microcontrollerCommunicator.getMeterSyncProtocol().isEncryptionEnabled())
				{
					throw new GarvelinProtocolException("Authentication error.");
				}
				else if (!authenticationStatusResponse.getAuthenticationSuccess())
				{
					throw new GarvelinProtocolException("Authentication error");
				}
				else
				{
					microcontrollerCommunicator.establishLink(syncDevice); // Authentication succeeded; establish the link.
				}
			}
			break;

		case LINK_ESTABLISHED:
			if (response instanceof SerialDataReceivedResponse)
			{
				final byte[] serialBuffer = ((SerialDataReceivedResponse) response).getPayload();

				// Empty payloads are not forwarded to the device.
				if (serialBuffer.length > 0)
				{
					syncDevice.onBytesReceived(serialBuffer);
				}
			}
			break;

		case SYNC_COMPLETE:
			logger.w("Received response after sync complete: " + response);
			break;

		default:

			logger.e("Invalid MeterSyncManager state - " + state);
		}
	}

	/**
	 * Sometimes the AuthenticationStatusResponse (its ACK) will get corrupted on its way in.
	 * The authentication is then treated as accepted and the link is established.
	 */
	private void onMangledAuthResponseACK()
	{
		microcontrollerCommunicator.cancelRetryTimer();
		microcontrollerCommunicator.establishLink(syncDevice);
	}

	@Override
	public void outputAsCommand(final byte[] bytes, final int offset, final int length)
	{
		// Wraps meter-bound bytes in a serial data command frame and sends it through the
		// microcontroller.
		outputDirect(microcontrollerCommunicator.getMeterSyncProtocol().buildSerialDataCommand((short) 6, bytes, offset, length));
	}

	@Override
	public void outputDirect(final byte[] bytes)
	{
		microcontrollerCommunicator.sendMessage(bytes);
	}

	@Override
	public void outputDirect(final byte[] bytes, final BluetoothGattCharacteristic characteristic)
	{
		// Not used by this manager.
	}
	
	@Override
	public void startSync(SyncDevice syncMeter)
	{	
		// Only the first call on an unstarted manager adopts the device, and this manager becomes
		// its handler only if it has none yet.
		if (this.syncDevice == null && inState(State.NOT_STARTED))
		{
			this.syncDevice = syncMeter;

			if (syncDevice.getSyncHandler() == null)
				syncDevice.setSyncHandler(this);

			logger.i("-- Meter Sync started --");
		}
		// This check runs on every call and tests the adopted device, not the argument.
		if(this.syncDevice instanceof AccuChekMeter)
		{
			syncDevice.setMeterSyncListener(meterSyncManager.getMeterSyncListener());
			mIsAccuCheckMeter = true;
		}
	}

	/**
	 * Uses a 2500 ms timeout when slowBleFlag is set and 1500 ms otherwise, and enters
	 * CHECK_DEVICE_INFO before sending the request so that handleResponse accepts the reply.
	 */
	protected void checkDeviceInfo(boolean slowBleFlag)
	{
		int timeOutMs;
		if (slowBleFlag)
		{
			timeOutMs = 2500;
		}
		else
		{
			timeOutMs = 1500;
		}

		enterState(State.CHECK_DEVICE_INFO);
		microcontrollerCommunicator.requestDeviceInformation(timeOutMs); // check device information
	}

	public boolean inState(State state)
	{
		return this.state == state;
	}

	private boolean notInState(State state)
	{
		return this.state != state;
	}
	
	private MicrocontrollerCommunicator getMicrocontroller()
	{
		return microcontrollerCommunicator;
	}
	
	@Override
	public DeviceCommunication getDeviceCommunication()
	{
		return this.deviceCommunication;
	}

	@Override
	public android.content.Context getContext()
	{
		return meterSyncManager.getContext();
	}
	
	/**
	 * Tries every offset that still has at least eight bytes after it and returns true as soon as
	 * one parses as a header; returns false when no buffer exists yet.
	 */
	private boolean searchUnprocessedBytesForIncompleteMessage()
	{
		boolean ret = false;
		if(unprocessedBytes == null)
		{
			return false;
		}
		synchronized(unprocessedBytes)
		{
			for (int index = 0; index < unprocessedByteCount - 7; index += 1)
			{
				if (MeterSyncProtocol.parseHeader(unprocessedBytes, index) != null)
				{
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	protected SyncProtocolError validateTimeoutError(SyncDeviceError error)
	{	
		// A timeout with a recognisable header still buffered is reported as INCOMPLETE_MESSAGE;
		// otherwise it is TIMEOUT.
		if(searchUnprocessedBytesForIncompleteMessage())
		{
			return SyncProtocolError.INCOMPLETE_MESSAGE;
		}
		return SyncProtocolError.TIMEOUT;
	}

	@Override
	protected void cleanUpSync()
	{
		// SYNC_COMPLETE is entered first so that bytes arriving during the pause below are
		// ignored.
		enterState(State.SYNC_COMPLETE);
		microcontrollerCommunicator.cancelRetryTimer();
		if(syncDevice.getPutTransportDeviceToSleep())
		{
			if (isConnectionEstablished()) // If the connection has been dropped, there is no point in sending this
			{
				try
				{
					// Pauses 750 ms before the sleep command; if interrupted, the interrupt flag
					// is restored and the command is still sent.
					Thread.sleep(750L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				logger.d(Tags.COMM_SEND, "Sending sleep command");
				outputDirect(MeterSyncProtocol.buildAdapterSleepCommand());
			}
		}
		// Base cleanup runs last, after the optional sleep command.
		super.cleanUpSync();
	}
}
