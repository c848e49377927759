/*
 * Declares the migration and cleanup steps an implementation carries out against app data,
 * covering the database, preferences, stored BLE and other devices, server sync parameters and
 * goals. Most steps take only a Context and return nothing, so any outcome is a side effect of the
 * implementation. The interface fixes no order among the steps.
 */
package com.garvelin.data.database

import android.content.Context
import com.garvelin.syncdevicetypes.SyncDeviceType
import java.io.IOException
import java.sql.SQLException

/**
 * migrateDb declares IOException. clearPreferences, migrateFensalorDevices and migrateToGoalsV2
 * declare SQLException, so Java callers must catch them.
 */
interface UpgradeHandler {
    @Throws(IOException::class)
    fun migrateDb(context: Context, isFensalor: Boolean, passwordProvider: DatabasePasswordProvider)
    @Throws(SQLException::class)
    fun clearPreferences(context: Context)
    fun migratePairedDeviceToGarvelinBleLibrary(context: Context)
    fun migrateStoredBleDevicesTo5_16(context: Context)
    @Throws(SQLException::class)
    fun migrateFensalorDevices(syncDeviceTypes: Set<SyncDeviceType>)
    fun clearMedicationPreferencesUpgraded(context: Context)
    fun migrateDevicesToServer(context: Context)
    fun removeServerSyncParams(context: Context, type: Class<*>)
    fun createPendingGoals(context: Context)
    @Throws(SQLException::class)
    fun migrateToGoalsV2(context: Context)
    fun migrateInactiveDevices(context: Context)
    fun identifyUser(context: Context)
    fun migrateNfcConnectionType(context: Context)
}
