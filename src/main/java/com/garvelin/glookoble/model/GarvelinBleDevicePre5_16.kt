/*
 * Holds one name instead of a list, and lacks GarvelinBleDevice's useDiscoveryOnManualSync,
 * shouldPair, shouldReconnect, sleepForNormalSync and syncDelay settings.
 */
package com.garvelin.glookoble.model

import android.bluetooth.le.ScanFilter

data class GarvelinBleDevicePre5_16(
        val name: String,
        val needsPairing: Boolean = true,
        val pairingTimeout: Long = 0,
        val backgroundSyncable: Boolean = true,
        val blindSyncable: Boolean = false,
        var address: String = "",
        var bleScanFilters: List<ScanFilter>? = null)
