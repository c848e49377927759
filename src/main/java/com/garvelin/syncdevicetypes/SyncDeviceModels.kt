/*
 * Holds Dexcom model name strings as compile-time constants, which Kotlin inlines at every use
 * site.
 */
package com.garvelin.syncdevicetypes

object SyncDeviceModels {

    const val DEXCOM_G6_TOUCH_MODEL = "G6 Touchscreen Receiver"
    const val DEXCOM_G5_TOUCH_MODEL = "G5 Touchscreen Receiver"
    const val DEXCOM_TOUCH_MODEL = "Touchscreen Receiver"
    const val DEXCOM_RO433_MODEL = "RO-433"
    const val DEXCOM_G5_MODEL = "G5"
    const val DEXCOM_G4_MODEL = "G4"
}
