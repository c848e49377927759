/*
 * Bundles everything a connection attempt needs. That covers the device address, transmitter and
 * sensor code details, the queued commands, the backfill, diagnostic and motion data criteria, and
 * the app authentication keys with their timestamp. All fields are final and set once in the
 * constructor. The list and criteria objects are held by reference, so later changes to the
 * command list passed in show through getCommandQueue.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.model.CgmCommand;
import com.garvelin.dexcomlibrary.model.SensorCodeInfo;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public class ConnectCriteria
{
	public ConnectCriteria(
			TransmitterInfo transmitterInfo,
			SensorCodeInfo sensorCodeInfo,
			List<CgmCommand> commands,
			BackfillCriteria backfillCriteria,
			DiagnosticDataCriteria diagnosticDataCriteria,
			MotionDataCriteria motionDataCriteria,
			String deviceAddress,
			String appAuthenticationPrimaryKey,
			String appAuthenticationSecondaryKey,
			SystemTime appAuthenticationTimestamp)
	{
		m_deviceAddress = deviceAddress;

		m_transmitterInfo = transmitterInfo;
		m_sensorCodeInfo = sensorCodeInfo;

		m_commands = commands;
		m_backfillCriteria = backfillCriteria;
		m_diagnosticDataCriteria = diagnosticDataCriteria;
        m_motionDataCriteria = motionDataCriteria;

		m_appAuthenticationPrimaryKey = appAuthenticationPrimaryKey;
		m_appAuthenticationSecondaryKey = appAuthenticationSecondaryKey;
		m_appAuthenticationTimestamp = appAuthenticationTimestamp;
	}

	/**
	 * Reads through m_transmitterInfo, so a null transmitterInfo makes this throw
	 * NullPointerException.
	 */
	public TransmitterId getTransmitterId() {
		return m_transmitterInfo.getTransmitterId();
	}

	/**
	 * Writes each non-null authentication key as '***' and each null one as null, so this method
	 * never prints the key values. Sensor code info and the backfill, diagnostic and motion
	 * criteria are left out of the text.
	 */
	@Override
	public String toString() {
		return "{" +
				"deviceAddress='" + m_deviceAddress + '\'' +
				", transmitterInfo=" + m_transmitterInfo +
				", commands=" + m_commands +
				", appAuthenticationPrimaryKey=" + (m_appAuthenticationPrimaryKey == null ? "null" : "'***'") +
				", appAuthenticationSecondaryKey=" + (m_appAuthenticationSecondaryKey == null ? "null" : "'***'") +
				", appAuthenticationTimestamp=" + m_appAuthenticationTimestamp +
				'}';
	}

	public String getAppAuthenticationPrimaryKey()
	{
		return m_appAuthenticationPrimaryKey;
	}
	
	public String getAppAuthenticationSecondaryKey()
	{
		return m_appAuthenticationSecondaryKey;
	}

	public SystemTime getAppAuthenticationTimestamp()
	{
		return m_appAuthenticationTimestamp;
	}
	
	public BackfillCriteria getBackfillCriteria() 
	{
		return m_backfillCriteria;
	}
	
	/**
	 * Returns the same list object given to the constructor, not a copy.
	 */
	public List<CgmCommand> getCommandQueue()
	{
		return m_commands;
	}
	
	public String getDeviceAddress()
	{
		return m_deviceAddress;
	}
	
	public DiagnosticDataCriteria getDiagnosticDataCriteria() 
	{
		return m_diagnosticDataCriteria;
	}

    public MotionDataCriteria getMotionDataCriteria() { return m_motionDataCriteria; }

	public SensorCodeInfo getSensorCodeInfo() 
	{
		return m_sensorCodeInfo;
	}
	
	public TransmitterInfo getTransmitterInfo() 
	{
		return m_transmitterInfo;
	}
	
	private final String m_deviceAddress;

	private final TransmitterInfo m_transmitterInfo;
	private final SensorCodeInfo m_sensorCodeInfo;
	
	private final List<CgmCommand> m_commands;
	private final BackfillCriteria m_backfillCriteria;
	private final DiagnosticDataCriteria m_diagnosticDataCriteria;
    private final MotionDataCriteria m_motionDataCriteria;
	
	/**
	 * Either key may be null; toString shows only whether each one is set.
	 */
	private final String m_appAuthenticationPrimaryKey;
	private final String m_appAuthenticationSecondaryKey;
	private final SystemTime m_appAuthenticationTimestamp;
}
