/*
 * Holds the settings for registering a USB device, built either directly with defaults or copied
 * from a saved device config.
 */
package com.fensalor.event

import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceType

/**
 * By default, background use is on, reading starts at record zero, the pen is "Unknown" and
 * medication is empty.
 */
data class FensalorAddUsbDeviceRequest(
	override val guid: String,
	override val fensalorDeviceType: FensalorDeviceType,
	override val useBackground: Boolean = true,
	override val lastReadRecord: Long = 0,
	override val insulinPen: String = "Unknown",
	override val medication: String = "",
	val autoSetTime: Boolean = false
) : FensalorAddDeviceRequest {
	companion object {
		/**
		 * Copies each shared field from the config, but always sets autoSetTime to false.
		 */
		fun fromConfig(fensalorDeviceConfig: FensalorDeviceConfig): FensalorAddUsbDeviceRequest {
			return FensalorAddUsbDeviceRequest(guid = fensalorDeviceConfig.guid,
				fensalorDeviceType = fensalorDeviceConfig.fensalorDeviceType,
				useBackground = fensalorDeviceConfig.useBackground,
				lastReadRecord = fensalorDeviceConfig.lastReadRecord,
				insulinPen = fensalorDeviceConfig.insulinPen,
				medication = fensalorDeviceConfig.medication,
				autoSetTime = false)
		}
	}
}
