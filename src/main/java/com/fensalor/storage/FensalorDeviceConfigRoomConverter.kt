/*
 * Maps the device column types to text for Room: enums are stored by constant name and the device
 * status as JSON.
 */
package com.fensalor.storage

import androidx.room.TypeConverter
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorConnectionType
import com.fensalor.device.FensalorDeviceStatus
import com.fensalor.device.FensalorDeviceType
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

internal class FensalorDeviceConfigRoomConverter : FensalorRoomConverter {
    @TypeConverter
    fun fromFensalorDeviceType(value: FensalorDeviceType): String = value.name

    /**
     * valueOf throws IllegalArgumentException for a name with no matching constant, so renaming an
     * enum constant breaks reading rows stored under the old name.
     */
    @TypeConverter
    fun toFensalorDeviceType(value: String): FensalorDeviceType = FensalorDeviceType.valueOf(value)

    /**
     * Stored as JSON text, so changing the fields of FensalorDeviceStatus changes how older rows
     * decode.
     */
    @TypeConverter
    fun fromFensalorDeviceStatus(deviceStatus: FensalorDeviceStatus): String =
        Json.encodeToString(serializer<FensalorDeviceStatus>(), deviceStatus)

    /**
     * The default Json instance rejects keys it does not know and fails on missing fields that
     * have no defaults, so an older row throws on read rather than decoding partially.
     */
    @TypeConverter
    fun toFensalorDeviceStatus(json: String): FensalorDeviceStatus =
        Json.decodeFromString(serializer<FensalorDeviceStatus>(), json)

    @TypeConverter
    fun fromFensalorConnectionState(value: FensalorConnectionState): String = value.name

    @TypeConverter
    fun toFensalorConnectionState(value: String): FensalorConnectionState =
        FensalorConnectionState.valueOf(
            value
        )

    @TypeConverter
    fun fromFensalorConnectionType(value: FensalorConnectionType): String = value.name

    @TypeConverter
    fun toFensalorConnectionType(value: String): FensalorConnectionType =
        FensalorConnectionType.valueOf(
            value
        )
}
