/*
 * Room database for the single device table at schema version 3, using the converter class for
 * non-primitive columns and the migrations from versions 1 and 2.
 */
package com.fensalor.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [InternalDeviceEntity::class],
    version = 3,
    exportSchema = false
)
@TypeConverters(FensalorDeviceConfigRoomConverter::class)
abstract class FensalorDatabase : RoomDatabase() {
    companion object {
        const val INTERNAL_DEVICE_TABLE_NAME = "internal_device_entity"

        /**
         * Builds a new database object on each call, on the application context so no
         * shorter-lived context is held.
         */
        fun getInstance(context: Context): FensalorDatabase {
            return Room
                .databaseBuilder(
                    context.applicationContext,
                    FensalorDatabase::class.java,
                    "fensalor_db"
                )
                .addMigrations(*allMigrations)
                .build()
        }
    }

    abstract fun deviceDao(): DeviceDao
}
