/*
 * Room data access for the device table, with every query keyed by guid or covering all rows.
 * Suspend reads return one snapshot, while the Flow reads re-run their query and emit again
 * whenever Room sees the table change.
 */
package com.fensalor.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceDao {
    @Transaction
    @Query("SELECT * FROM internal_device_entity")
    suspend fun getAllDevices(): List<InternalDeviceEntity>

    @Transaction
    @Query("SELECT * FROM internal_device_entity")
    fun getAllDevicesUpdates(): Flow<List<InternalDeviceEntity>>

    @Transaction
    @Query("SELECT * FROM internal_device_entity WHERE guid = :guid")
    suspend fun getDevice(guid: String): InternalDeviceEntity?

    @Transaction
    @Query("SELECT * FROM internal_device_entity WHERE guid = :guid")
    fun getDeviceUpdates(guid: String): Flow<InternalDeviceEntity?>

    @Query("SELECT EXISTS(SELECT 1 FROM internal_device_entity WHERE guid = :guid)")
    suspend fun hasDeviceWithGuid(guid: String): Boolean

    /**
     * ABORT makes inserting a guid that already exists fail with a constraint error instead of
     * replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertDevice(device: InternalDeviceEntity)

    /**
     * Matches the row by its guid primary key, and if no row has that guid nothing is written.
     */
    @Update
    suspend fun updateEntity(internalDeviceEntity: InternalDeviceEntity)

    @Query("DELETE FROM internal_device_entity WHERE guid = :guid")
    suspend fun deleteByGuid(guid: String)

    @Query("DELETE FROM internal_device_entity")
    fun deleteAll()

    @Query("UPDATE internal_device_entity SET insulinPen = :insulinPen WHERE guid = :guid")
    fun setInsulinPen(guid: String, insulinPen: String)
}
