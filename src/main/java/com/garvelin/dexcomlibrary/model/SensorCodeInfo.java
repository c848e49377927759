/*
 * Holds one sensor code plus a record id, mapped to database columns, and is created through a
 * small builder that leaves the record id null.
 */
package com.garvelin.dexcomlibrary.model;

public class SensorCodeInfo
{
	public static class Builder
	{
		private String m_sensorCode;

		/**
		 * No check is made, so a builder with no code set yields an object whose sensor code is
		 * null.
		 */
		public SensorCodeInfo build()
		{
			return new SensorCodeInfo(m_sensorCode);
		}

		public Builder setSensorCode(String sensorCode)
		{
			m_sensorCode = sensorCode;
			return this;
		}

		/**
		 * Copies the text out of the SensorCode; passing null throws NullPointerException.
		 */
		public Builder setSensorCode(SensorCode sensorCode)
		{
			m_sensorCode = sensorCode.getSensorCode();
			return this;
		}
	}

	@DatabasePrimaryKey
	@DatabaseColumn("record_id")		private Integer m_recordId;
	@DatabaseColumn("sensor_code")		private String m_sensorCode;

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof SensorCodeInfo))
		{
			return false;
		}

		SensorCodeInfo info = (SensorCodeInfo)o;

		// Both record ids and both codes are compared null-safely, so two objects with null ids
		// and the same code are equal.
		if(info.m_recordId == null)
		{
			return m_recordId == null && (info.m_sensorCode == null ? m_sensorCode == null : info.m_sensorCode.equals(m_sensorCode));
		}
		else
		{
			return info.m_recordId.equals(m_recordId) && (info.m_sensorCode == null ? m_sensorCode == null : info.m_sensorCode.equals(m_sensorCode));
		}
	}

	/**
	 * Creates a new wrapper on each call, so callers never share one instance.
	 */
	public SensorCode getSensorCode()
	{
		return new SensorCode(m_sensorCode);
	}

	@Override
	public int hashCode()
	{
		// A null record id hashes as 17, so an object with a null id and a null code gives 17 * 37
		// = 629.
		int recordIdHash = m_recordId != null ? m_recordId.hashCode() : 17;
		return (recordIdHash * 37) + (m_sensorCode != null ? m_sensorCode.hashCode() : 0);
	}

	@Override
	public String toString()
	{
		return "Record Id:" + m_recordId + "\nSensorCode: " + m_sensorCode;
	}

	private SensorCodeInfo() {}

	private SensorCodeInfo(String sensorCode)
	{
		m_sensorCode = sensorCode;
	}
}
