/*
 * An immutable set of five integer transmitter battery readings, exposed by getters and serialized
 * by Gson under short keys.
 */
package com.garvelin.dexcomlibrary.model;

import com.google.gson.annotations.SerializedName;

public class TransmitterBattery
{
	/**
	 * The serialized names, such as SV and DV, are the JSON keys; changing them changes the
	 * serialized form, while renaming the Java fields does not.
	 */
	@SerializedName("SV")			private final int m_staticVoltage;
	@SerializedName("DV")			private final int m_dynamicVoltage;
	@SerializedName("Temp")			private final int m_temperature;
	@SerializedName("Res")			private final int m_resistance;
	@SerializedName("Runtime")		private final int m_runTimeDays;

	public TransmitterBattery(int staticVoltage, int dynamicVoltage, int temperature, int resistance, int runTimeDays)
	{
		m_staticVoltage = staticVoltage;
		m_dynamicVoltage = dynamicVoltage;
		m_temperature = temperature;
		m_resistance = resistance;
		m_runTimeDays = runTimeDays;
	}

	public int getDynamicVoltage() {
		return m_dynamicVoltage;
	}

	public int getResistance()
	{
		return m_resistance;
	}

	public int getRunTimeDays()
	{
		return m_runTimeDays;
	}

	public int getStaticVoltage() {
		return m_staticVoltage;
	}

	public int getTemperature() {
		return m_temperature;
	}
}
