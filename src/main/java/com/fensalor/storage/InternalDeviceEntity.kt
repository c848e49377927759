/*
 * One row per device, keyed by guid; column names come from the property names, and the migration
 * tables must declare the same columns and types for Room to accept them.
 */
package com.fensalor.storage

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceStatus
import com.fensalor.device.FensalorDeviceType

@Entity(tableName = FensalorDatabase.INTERNAL_DEVICE_TABLE_NAME)
data class InternalDeviceEntity(
    @PrimaryKey val guid: String,
    val fensalorDeviceType: FensalorDeviceType,
    val useBackground: Boolean,
    val lastReadRecord: Long,
    val insulinPen: String,
    val medication: String,
    val isBusy: Boolean,
    val deviceStatus: FensalorDeviceStatus,
    val connectionState: FensalorConnectionState
)
