/*
 * Upgrades stored device rows from schema versions 1 and 2 to 3. Each step creates a temporary
 * table with the target columns, copies the rows into it, drops the old table and renames the
 * temporary one into its place. The 1 to 2 step also reads each row's attachedDevice JSON to
 * derive an insulin pen name, and the 2 to 3 step adds isBusy and leaves out duidErrors and
 * duidInjections.
 */
package com.fensalor.storage

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.fensalor.FensalorLogger
import com.fensalor.ble.FensalorAttachDevice
import com.fensalor.ble.pen.FensalorInsulinPenType
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

// Copies the old table into a temp table, fills insulinPen from the stored attached device JSON,
// then replaces the old table with the temp one.
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The 2 to 3 step reuses this name, which is free again once the rename below has run.
        val firstTableVersion = "internal_device_entity_temp"
        db.execSQL("CREATE TABLE IF NOT EXISTS `$firstTableVersion` (`guid` TEXT NOT NULL, `fensalorDeviceType` TEXT NOT NULL, `useBackground` INTEGER NOT NULL, `lastReadRecord` INTEGER NOT NULL, `duidErrors` INTEGER NOT NULL, `duidInjections` INTEGER NOT NULL, `insulinPen` TEXT NOT NULL, `medication` TEXT NOT NULL, `deviceStatus` TEXT NOT NULL, `connectionState` TEXT NOT NULL, PRIMARY KEY(`guid`))")
        // Every copied row starts with insulinPen 'Unknown' and an empty medication;
        // attachedDevice is not carried over, so the loop below fills insulinPen before the old
        // table is dropped.
        db.execSQL("INSERT INTO $firstTableVersion(guid, fensalorDeviceType, useBackground, lastReadRecord, duidErrors, duidInjections, deviceStatus, connectionState, insulinPen, medication) SELECT guid, fensalorDeviceType, useBackground, lastReadRecord, duidErrors, duidInjections, deviceStatus, connectionState, 'Unknown', '' FROM ${FensalorDatabase.INTERNAL_DEVICE_TABLE_NAME}")

        db.query("SELECT guid, attachedDevice FROM internal_device_entity").use { cursor ->
            // Loop through the result set
            while (cursor.moveToNext()) {
                // Retrieve values by column name
                val attachedDeviceIndex = cursor.getColumnIndex("attachedDevice")
                val guidIndex = cursor.getColumnIndex("guid")

                // getColumnIndex returns -1 for a column absent from the old table, and in that
                // case every row keeps 'Unknown'.
                if (attachedDeviceIndex >= 0 && guidIndex >= 0) {
                    val attachedDevice =
                        cursor.getString(attachedDeviceIndex) // Get the value, can be null
                    // A null attachedDevice leaves the row's defaults as they are.
                    if (attachedDevice != null) {
                        db.execSQL(
                            "UPDATE $firstTableVersion SET insulinPen = ?, medication = '' WHERE guid = ?",
                            arrayOf(
                                extractAttachedDeviceFromJsonToInsulinPenId(
                                    attachedDevice
                                ),
                                cursor.getString(guidIndex)
                            )
                        )
                    }
                } // else: column doesn't exist, handle as needed
            }
        }

        // Must come after the cursor is closed, since the loop reads from this table.
        db.execSQL("DROP TABLE ${FensalorDatabase.INTERNAL_DEVICE_TABLE_NAME}")
        db.execSQL("ALTER TABLE $firstTableVersion RENAME TO ${FensalorDatabase.INTERNAL_DEVICE_TABLE_NAME}")
    }
}

/**
 * Returns the lowercased penVariant name when the JSON decodes to an InsulinPen with a Sanofi pen
 * type, and 'Unknown' for any other device, any other pen type or a SerializationException; other
 * exception types are not caught.
 */
private fun extractAttachedDeviceFromJsonToInsulinPenId(json: String): String {
    return try {
        val device = Json.decodeFromString(serializer<FensalorAttachDevice>(), json)
        when (device) {
            is FensalorAttachDevice.InsulinPen -> {
                when (device.penType) {
                    is FensalorInsulinPenType.SanofiInsulinPenType -> {
                        (device.penType as FensalorInsulinPenType.SanofiInsulinPenType).penVariant.name.lowercase()
                    }
                    else -> "Unknown"
                }
            }
            else -> "Unknown"
        }
    } catch (e: SerializationException) {
        // The raw JSON is logged, and the migration goes on with 'Unknown' for this row.
        FensalorLogger.e("Failed to serialize attachedDevice: $json")
        "Unknown"
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        val secondTableVersion = "internal_device_entity_temp"
        // There is no IF NOT EXISTS here, so a leftover table with this name makes the step fail.
        val createNewTableQuery =
            """
                 CREATE TABLE $secondTableVersion
                 (
                   guid TEXT NOT NULL, 
                   fensalorDeviceType TEXT NOT NULL, 
                   useBackground INTEGER NOT NULL, 
                   lastReadRecord INTEGER NOT NULL, 
                   insulinPen TEXT NOT NULL, 
                   medication TEXT NOT NULL, 
                   isBusy INTEGER NOT NULL, 
                   deviceStatus TEXT NOT NULL, 
                   connectionState TEXT NOT NULL, 
                   PRIMARY KEY(guid)
                )
            """.trimIndent()

        db.execSQL(createNewTableQuery)

        // The constant 0 sets isBusy to false for every existing row; duidErrors and
        // duidInjections are not listed, so their values are lost.
        val migrateDataQuery =
            """
                INSERT INTO $secondTableVersion
                (
                    guid, 
                    fensalorDeviceType, 
                    useBackground, 
                    lastReadRecord, 
                    insulinPen, 
                    medication, 
                    isBusy, 
                    deviceStatus, 
                    connectionState
                )   
                SELECT
                    guid, 
                    fensalorDeviceType, 
                    useBackground, 
                    lastReadRecord, 
                    insulinPen, 
                    medication, 
                    0, 
                    deviceStatus, 
                    connectionState 
                FROM ${FensalorDatabase.INTERNAL_DEVICE_TABLE_NAME}
            """.trimIndent()

        db.execSQL(migrateDataQuery)

        // The new table must match InternalDeviceEntity column for column, as Room checks the
        // schema after migrating.
        db.execSQL("DROP TABLE ${FensalorDatabase.INTERNAL_DEVICE_TABLE_NAME}")
        db.execSQL("ALTER TABLE $secondTableVersion RENAME TO ${FensalorDatabase.INTERNAL_DEVICE_TABLE_NAME}")
    }
}

/**
 * Room chains these by their start and end versions, so a version 1 database runs both steps in
 * turn.
 */
val allMigrations = arrayOf(MIGRATION_1_2, MIGRATION_2_3)
