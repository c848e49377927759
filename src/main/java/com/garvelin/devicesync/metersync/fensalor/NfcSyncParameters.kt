/*
 * Carries an optional Fensalor DeviceInfo as read-only sync parameters.
 */
package com.garvelin.devicesync.metersync.fensalor

import com.fenlevio.fensalor.device.DeviceInfo
import com.garvelin.devicesync.metersync.DeviceSyncParameters

class NfcSyncParameters(deviceInfo: DeviceInfo?) : DeviceSyncParameters() {
    val deviceInfo = deviceInfo
}
