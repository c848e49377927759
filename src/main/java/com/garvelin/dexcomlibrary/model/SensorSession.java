/*
 * Represents one sensor session log entry tied to a transmitter. It stores system and transmitter
 * timestamps, a session start value used as the session signature, a log type, a calibration state
 * and the time the object was created. One constructor takes its timestamps from a
 * TransmitterSyncTime. The other is given only a system time, so it marks the transmitter time
 * Unknown and the signature as stopped. Equality and hashing both ignore the record id and
 * creation time, so two entries with the same content compare equal whatever those two values are.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.SensorCalibrationState;
import com.garvelin.dexcomlibrary.model.enums.SessionLogType;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

public class SensorSession
{
	/**
	 * Has all 32 low bits set (4294967295); the system-time constructor stores it as the session
	 * start value instead of a real start time.
	 */
	public final static long SessionStoppedSignature = 0xffffffffL;

	@DatabasePrimaryKey
	@DatabaseColumn("record_id")						private Integer m_recordID;
	@DatabaseColumn("transmitter_id")					private TransmitterId m_transmitterID;
	@DatabaseColumn("system_time_stamp")				private SystemTime m_systemTimeStamp;
	@DatabaseColumn("transmitter_time_stamp")			private TransmitterTime m_transmitterTimeStamp;
	@DatabaseColumn("transmitter_session_start_time")	private long m_transmitterSessionStartTime;
	@DatabaseColumn("log_type")							private SessionLogType m_logType;
	@DatabaseColumn("recorded_time_stamp")				private SystemTime m_recordedTimeStamp;
	@DatabaseColumn("cal_type")							private SensorCalibrationState m_calState;

	/**
	 * Leaves every field unset, including the log type that isSessionStarted switches on.
	 */
	private SensorSession() {}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SensorSession that = (SensorSession) o;

		// Record id and recorded time stamp are not compared here, and hashCode leaves out the
		// same two fields, which keeps the two methods consistent.
		if (m_transmitterSessionStartTime != that.m_transmitterSessionStartTime) return false;
		if (m_logType != that.m_logType) return false;
		if (m_systemTimeStamp != null ? !m_systemTimeStamp.equals(that.m_systemTimeStamp) : that.m_systemTimeStamp != null)
			return false;
		if (m_transmitterID != null ? !m_transmitterID.equals(that.m_transmitterID) : that.m_transmitterID != null)
			return false;
		if (m_transmitterTimeStamp != null ? !m_transmitterTimeStamp.equals(that.m_transmitterTimeStamp) : that.m_transmitterTimeStamp != null)
			return false;
		return m_calState == that.m_calState;
	}

	/**
	 * Unboxes the Integer id, so it throws NullPointerException while m_recordID is null, as it is
	 * after either public constructor.
	 */
	public int getRecordID()
	{
		return m_recordID;
	}

	/**
	 * Rebuilds a sync time from the stored system and transmitter timestamps and wraps the stored
	 * start value in a TransmitterTime. It then passes both to TransmitterSyncTime.create.
	 */
	public TransmitterSyncTime getSessionSignatureAsSyncTime()
	{
		return TransmitterSyncTime.create(new TransmitterSyncTime(m_systemTimeStamp,m_transmitterTimeStamp), new TransmitterTime(m_transmitterSessionStartTime));
	}

	@Override
	public int hashCode()
	{
		int result = m_transmitterID != null ? m_transmitterID.hashCode() : 0;
		result = 31 * result + (m_systemTimeStamp != null ? m_systemTimeStamp.hashCode() : 0);
		result = 31 * result + (m_transmitterTimeStamp != null ? m_transmitterTimeStamp.hashCode() : 0);
		// Folds the long into an int by XOR-ing its high half onto its low half; for
		// SessionStoppedSignature the high half is 0, so this yields 0xffffffff, which casts to
		// -1.
		result = 31 * result + (int) (m_transmitterSessionStartTime ^ (m_transmitterSessionStartTime >>> 32));
		result = 31 * result + (m_logType != null ? m_logType.hashCode() : 0);
		result = 31 * result + (m_calState != null ? m_calState.hashCode() : 0);
		return result;
	}

	/**
	 * A null log type makes the switch throw NullPointerException; any log type other than the
	 * three listed returns false.
	 */
	public boolean isSessionStarted()
	{
		switch(m_logType)
		{
			case CGMSessionStartedOnDisplay:
			case CGMSessionStartedOnTxFromThisDisplay:
			case CGMSessionJoinedOnTx:
				return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "SensorSession{" +
				"m_transmitterID=" + m_transmitterID +
				", m_systemTimeStamp=" + m_systemTimeStamp +
				", m_transmitterTimeStamp=" + m_transmitterTimeStamp +
				", m_transmitterSessionStartTime=" + m_transmitterSessionStartTime +
				", m_logType=" + m_logType +
				", m_recordedTimeStamp=" + m_recordedTimeStamp +
				", m_recordID=" + m_recordID +
				'}';
	}

	public SensorSession(TransmitterId transmitterID, TransmitterSyncTime transmitterSyncTime, TransmitterTime transmitterSessionStartTime, SessionLogType logType, SensorCalibrationState calState)
	{
		m_transmitterID = transmitterID;
		m_systemTimeStamp = transmitterSyncTime.getSystemTime();
		m_transmitterTimeStamp = transmitterSyncTime.getTransmitterTime();
		// Only the seconds value is kept, as a long, and getSessionSignature returns it as that
		// raw number.
		m_transmitterSessionStartTime = transmitterSessionStartTime.getTimeInSeconds();
		m_logType = logType;
		// Records when the object was created, not when the event happened; both constructors set
		// it from the current clock.
		m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
		m_calState = calState;
	}

	public SensorSession(TransmitterId transmitterID, SystemTime timeStamp, SessionLogType logType, SensorCalibrationState calState)
	{
		m_transmitterID = transmitterID;
		m_systemTimeStamp = timeStamp;
		// Without a sync time the transmitter side is unknown, so the stopped signature fills the
		// start value.
		m_transmitterTimeStamp = TransmitterTime.Unknown;
		m_transmitterSessionStartTime = SessionStoppedSignature;
		m_logType = logType;
		m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
		m_calState = calState;
	}

	public SessionLogType getLogType()
	{
		return m_logType;
	}

	public SystemTime getRecordedSystemTime()
	{
		return m_recordedTimeStamp;
	}

	public SensorCalibrationState getSensorCalibrationState()
	{
		return m_calState;
	}

	public long getSessionSignature()
	{
		return m_transmitterSessionStartTime;
	}

	public SystemTime getSystemTimeStamp()
	{
		return m_systemTimeStamp;
	}

	public TransmitterId getTransmitterID()
	{
		return m_transmitterID;
	}

	public TransmitterTime getTransmitterTimeStamp()
	{
		return m_transmitterTimeStamp;
	}
}
