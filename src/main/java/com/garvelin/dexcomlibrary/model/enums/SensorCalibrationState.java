package com.garvelin.dexcomlibrary.model.enums;

/**
 * The states of sensor calibration.
 */

public enum SensorCalibrationState
{
	G4CalMode,
	G6CalMode,
	SensorCodeCalMode,
	OncePerDayCalMode,
	/**
	 * Unknown is a separate constant from FactoryCalMode, with no attached code.
	 */
	FactoryCalMode, Unknown
}
