package com.garvelin.devicesync.util

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.models.InactiveDevice

object InactiveDeviceUtil {

    /**
     * Convert the old inactive devices (serial number only) to an InactiveDevice(deviceSerialNumber, null)
     */
    fun migrateInactiveDevices(context: Context) {
        // Every old serial is copied before the old list is cleared. The second field is null
        // because old entries held only a serial.
        AppPreferences.getOldInactiveDevices(context).forEach { deviceSerialNumber ->
            AppPreferences.setInactiveDevice(
                context,
                InactiveDevice(deviceSerialNumber, null)
            )
        }
        // Clear the old inactive devices from the AppPreferences
        AppPreferences.clearOldInactiveDevices(context)
    }
}
