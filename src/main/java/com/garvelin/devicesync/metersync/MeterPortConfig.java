/*
 * Immutable serial port settings for a meter: baud rate, a bit set of port flags, receive
 * forwarding timeout and threshold, and sleep timeout. equals compares all five fields and, at
 * debug level, logs which ones differ; hashCode combines the same five fields, so equal
 * configurations hash alike. The no-argument constructor gives 9600 baud, transmit on tip, and the
 * default timeouts and threshold.
 */
package com.garvelin.devicesync.metersync;

import com.garvelin.util.Logging;
import com.garvelin.util.Logging.Tags;

public class MeterPortConfig
{
	/**
	 * Flags are combined with bitwise OR; TIP is zero, so it simply means the RING bit is absent.
	 * For example, RING | INVERT_RECEIVE is 0x50.
	 */
	public static final int PORT_TRANSMIT_TIP = 0x00;
	public static final int PORT_TRANSMIT_RING = 0x10;

	public static final int PORT_INVERT_TRANSMIT = 0x20;
	public static final int PORT_INVERT_RECEIVE = 0x40;

	public static final int PORT_ENABLE_INFRARED = 0x80;

	public static final int PORT_ENABLE_RING_PULLUP = 0x200;

	public static final int PORT_ENABLE_5V_MODE = 0x400;
	
	public static final int DEFAULT_FORWARDING_THRESHOLD = 16;
	public static final int DEFAULT_FORWARDING_TIMEOUT = 50;
	public static final int DEFAULT_SLEEP_TIMEOUT = 60;

	/**
	 * Each instance has its own logger, named after the runtime class's simple name.
	 */
	private final Logging logger = Logging.getLogger(this.getClass().getSimpleName());

	private final long baudRate;
	private final int portConfigurationFlags;
	private final int receiveForwardingTimeout;
	private final int receiveForwardingThreshold;
	private final int sleepTimeout;

	public MeterPortConfig()
	{
		// The five-argument constructor takes the timeout before the threshold, so the defaults
		// are passed in that order.
		this(9600L, 
			 PORT_TRANSMIT_TIP, 
			 DEFAULT_FORWARDING_TIMEOUT,
			 DEFAULT_FORWARDING_THRESHOLD,
			 DEFAULT_SLEEP_TIMEOUT);
	}
	
	@Override
	public boolean equals(Object other)
	{
		// A null or a differently classed object is logged as a warning and is unequal; because
		// getClass is compared, a subclass instance never equals a base instance.
		if(other == null)
		{
			logger.w(Tags.NONE, "Comparison object is null");
			return false;
		}
		else if(other == this)
		{
			return true;
		}
		else if(other.getClass() != this.getClass())
		{
			logger.w(Tags.NONE, "Comparison classes are not equal (source: " + this.getClass().getSimpleName() + " other: " + other.getClass().getSimpleName() + ")");
			return false;
		}

		final MeterPortConfig otherMPC = (MeterPortConfig) other;
		final boolean retVal =
			this.baudRate == otherMPC.baudRate &&
			this.portConfigurationFlags == otherMPC.portConfigurationFlags &&
			this.receiveForwardingTimeout == otherMPC.receiveForwardingTimeout &&
			this.receiveForwardingThreshold == otherMPC.receiveForwardingThreshold &&
			this.sleepTimeout == otherMPC.sleepTimeout;
		if (!retVal)
		{
			if (logger.isLoggable(Tags.NONE, 3))
			{
				// Lists only the differing fields, separated by commas, and inserts the prefix at
				// the end: for baud rates 9600 and 19200 and sleep timeouts 60 and 30 the result
				// is "MeterPortConfig comparison failed: baudRate 9600 != 19200, sleepTimeout 60
				// != 30".
				final StringBuilder b = new StringBuilder();

				if (this.baudRate != otherMPC.baudRate)
				{
					b.append("baudRate ");
					b.append(this.baudRate);
					b.append(" != ");
					b.append(otherMPC.baudRate);
				}
				if (this.portConfigurationFlags != otherMPC.portConfigurationFlags)
				{
					b.append(b.length() > 0 ? ", " : "");
					b.append("portConfigurationFlags ");
					b.append(this.portConfigurationFlags);
					b.append(" != ");
					b.append(otherMPC.portConfigurationFlags);
				}
				if (this.receiveForwardingTimeout != otherMPC.receiveForwardingTimeout)
				{
					b.append(b.length() > 0 ? ", " : "");
					b.append("receiveForwardingTimeout ");
					b.append(this.receiveForwardingTimeout);
					b.append(" != ");
					b.append(otherMPC.receiveForwardingTimeout);
				}
				if (this.receiveForwardingThreshold != otherMPC.receiveForwardingThreshold)
				{
					b.append(b.length() > 0 ? ", " : "");
					b.append("receiveForwardingThreshold ");
					b.append(this.receiveForwardingThreshold);
					b.append(" != ");
					b.append(otherMPC.receiveForwardingThreshold);
				}
				if (this.sleepTimeout != otherMPC.sleepTimeout)
				{
					b.append(b.length() > 0 ? ", " : "");
					b.append("sleepTimeout ");
					b.append(this.sleepTimeout);
					b.append(" != ");
					b.append(otherMPC.sleepTimeout);
				}

				b.insert(0, "MeterPortConfig comparison failed: ");
				logger.d(Tags.NONE, b.toString());
			}
		}

		return retVal;
	}

	@Override
	public int hashCode()
	{
		// Folds the high 32 bits of the long baud rate into the low bits, as Long.hashCode does,
		// then chains each int field with multiplier 31.
		int result = (int) (baudRate ^ (baudRate >>> 32));
		result = 31 * result + portConfigurationFlags;
		result = 31 * result + receiveForwardingTimeout;
		result = 31 * result + receiveForwardingThreshold;
		result = 31 * result + sleepTimeout;
		return result;
	}
	
	public MeterPortConfig(long baudRate,
						   int portConfigurationFlags,
						   int receiveForwardingTimeout,
						   int receiveForwardingThreshold,
						   int sleepTimeout)
	{
		this.baudRate = baudRate;
		this.portConfigurationFlags = portConfigurationFlags;
		this.receiveForwardingTimeout = receiveForwardingTimeout;
		this.receiveForwardingThreshold = receiveForwardingThreshold;
		this.sleepTimeout = sleepTimeout;
	}

	public long getBaudRate()
	{
		return baudRate;
	}
	
	public int getPortConfigurationFlags()
	{
		return portConfigurationFlags;
	}
	
	public int getReceiveForwardingThreshold()
	{
		return receiveForwardingThreshold;
	}
	
	public int getReceiveForwardingTimeout()
	{
		return receiveForwardingTimeout;
	}
	
	public int getSleepTimeout()
	{
		return sleepTimeout;
	}
}
