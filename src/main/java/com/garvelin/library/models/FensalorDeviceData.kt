/*
 * Holds one device's identity, version and sync details; the three show flags default to false and
 * the type defaults to NO_METER.
 */
package com.garvelin.library.models

import android.os.Parcel
import android.os.Parcelable
import com.garvelin.syncdevicetypes.SyncDeviceType
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcel write and read code from these constructor properties.
 */
@Parcelize
data class FensalorDeviceData(
    val guid: String,
    val penType: String?,
    val lastSync: String?,
    val serialNumber: String,
    val deviceVersion: String?,
    val showRemoveDevice: Boolean = false,
    val showInsulinSelection: Boolean = false,
    val showValidateClock: Boolean = false,
    val syncDeviceType: SyncDeviceType = SyncDeviceType.NO_METER
): Parcelable
