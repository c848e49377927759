/*
 * An immutable snapshot of one glucose reading: its time, value, predicted value, trend arrow and
 * transmitter. It is built either by copying a Glucose or from separate values.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.TrendArrow;
import com.garvelin.dexcomlibrary.time.SystemTime;

public class SmoothGlucose
{
	private final SystemTime m_systemTime;
	private final int m_egvValue;
	private final TransmitterId m_transmitterId;
	private final int m_predictiveEgv;
	private final TrendArrow m_trendArrow;
	private final long m_transmitterTime;

	public SmoothGlucose(Glucose glucose)
	{
		m_systemTime = glucose.getSystemTimeStamp();
		m_egvValue = glucose.getGlucoseValue();
		m_transmitterId = glucose.getTransmitterID();
		m_predictiveEgv = glucose.getPredictedGlucoseValue();
		m_trendArrow = glucose.getTrendArrow();
		// Only the seconds count is kept, so the transmitter time is held as a plain long rather
		// than a TransmitterTime.
		m_transmitterTime = glucose.getTransmitterTimeStamp().getTimeInSeconds();
	}

	public SmoothGlucose(SystemTime systemTime, int egvValue, TransmitterId transmitterId, int predictiveEgv, TrendArrow trendArrow, long transmitterTime)
	{
		m_systemTime = systemTime;
		m_egvValue = egvValue;
		m_transmitterId = transmitterId;
		m_predictiveEgv = predictiveEgv;
		m_trendArrow = trendArrow;
		m_transmitterTime = transmitterTime;
	}

	/**
	 * Returns the primitive boxed as an Integer; the result is never null because the field is an
	 * int.
	 */
	public Integer getEgvValue() {
		return m_egvValue;
	}

	public int getPredictiveEgv()
	{
		return m_predictiveEgv;
	}

	public SystemTime getSystemTime()
	{
		return m_systemTime;
	}

	public long getTransmitterTime()
	{
		return m_transmitterTime;
	}

	public TransmitterId getTransmitterid()
	{
		return m_transmitterId;
	}

	public TrendArrow getTrendArrow()
	{
		return m_trendArrow;
	}

}
