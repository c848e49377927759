/*
 * Contract for handing legacy device add requests to the Fensalor device manager.
 */
package com.garvelin.devicesync.fensalor

import com.fensalor.event.FensalorAddDeviceRequest

interface FensalorDeviceMigration {
    fun migrateLegacyDevices(vararg addDeviceRequests: FensalorAddDeviceRequest)
}
