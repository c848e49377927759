/*
 * Enumerates four log data sources; Gson uses the short serialized names, while toString returns
 * separate snake_case labels.
 */
package com.garvelin.data.gkmodels;

import com.google.gson.annotations.SerializedName;

/**
 * SourceType describes the type of device providing log data.
 */
public enum SourceType {
	@SerializedName("meter")
	BG_METER,
	@SerializedName("pump")
	PUMP,
	@SerializedName("cgm")
	CGM_DEVICE,
	@SerializedName("insulinPen")
	INSULIN_PEN;

	@Override
	public String toString() {
		switch (this) {
			case BG_METER:
				return "bg_meter";

			case PUMP:
				return "pump";

			case CGM_DEVICE:
				return "cgm_device";

			case INSULIN_PEN:
				return "insulin_pen";
		}
		// Unreachable for the four constants, but javac requires a return after a switch that
		// lacks a default.
		return "";
	}

}
