/*
 * Describes one Bluetooth device type as a list of accepted names plus settings for pairing,
 * timeouts, background and blind syncing, reconnection and sync delays. The companion object holds
 * name strings for known devices.
 */
package com.garvelin.glookoble.model

import android.bluetooth.le.ScanFilter

/**
 * address and bleScanFilters are var, so they can be filled in after construction. Because this is
 * a data class, equals and hashCode include them, so changing either after using an instance as a
 * map key or set member breaks lookup.
 */
data class GarvelinBleDevice(
        val names: List<String>,
        val needsPairing: Boolean = true,
        val pairingTimeout: Long = 0,
        val backgroundSyncable: Boolean = true,
        val blindSyncable: Boolean = false,
        var address: String = "",
        var bleScanFilters: List<ScanFilter>? = null,
        val useDiscoveryOnManualSync: Boolean = true,
        val shouldPair: Boolean = true,
        val shouldReconnect: Boolean = true,
        val sleepForNormalSync: Boolean = false,
        val syncDelay: Long = 0) {

    /**
     * DEVICE_NAME_ASCENSIA_CONTOUR and DEVICE_NAME_CONTOUR both hold "Contour", so comparing by
     * value cannot tell them apart.
     */
    companion object {
        const val DEVICE_NAME_ASCENSIA_CONTOUR = "Contour"
        const val DEVICE_NAME_CARE_SENS = "CareSens"
        const val DEVICE_NAME_CONTOUR = "Contour"
        const val DEVICE_NAME_DEXCOM = "DexcomXX"
        const val DEVICE_NAME_DIALOQ = "Dialoq"
        const val DEVICE_NAME_EMBRACE_WAVE_PLUS = "EMBRACE"
        const val DEVICE_NAME_FINETEST_LITE_SMART = "Finetest Lite"
        const val DEVICE_NAME_KETO_MOJO_GKI = "Keto-mojo GKI Meter"
        const val DEVICE_NAME_KETO_MOJO_GK_PLUS = "Keto-Mojo GK+ Meter"
        const val DEVICE_NAME_LILLY_TEMPO = "Lilly Tempo"
        const val DEVICE_NAME_NIPRO_4SURE_SMART = "4SURE SMART"
        const val DEVICE_NAME_NIPRO_4SURE_SMART_DUO = "4SURE SMART DUO"
        const val DEVICE_NAME_NO_CODING_1 = "NoCoding1"
        const val DEVICE_NAME_SURE_SYNC = "Sure Sync"
        const val DEVICE_NAME_VTRUST_TD_4279D = "TD4279"
        const val DEVICE_NAME_WAVESENSE_JAZZ_WIRELESS = "Wavesense Jazz Wireless"
    }
}
