/*
 * Implements the app's upgrade steps, one migration task per override: re-encrypting the local
 * database, moving stored devices into the Fensalor device library, converting paired Bluetooth
 * meters, resetting goals, and clearing server sync markers. Most overrides hand off straight to
 * preference or utility singletons. The Fensalor path does the most work: it reads the stored
 * device list, resolves each device's type and connection, clears its old Bluetooth cache, and
 * passes one batch of add requests to the injected migration service. The private helpers read and
 * rewrite the meters and selected_devices tables through DatabaseHelper with the injected context,
 * and the Contour Next One steps must run in a fixed order.
 */
package com.garvelin.library.database

import android.content.Context

import app.preferences.AppPreferences

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.DatabasePasswordProvider
import com.garvelin.data.database.UpgradeHandler
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.models.device.DeviceList
import com.garvelin.devicesync.ble.BleSyncUtility
import com.garvelin.devicesync.fensalor.FensalorDeviceMigration
import com.garvelin.devicesync.util.InactiveDeviceUtil
import com.garvelin.eventlogging.EventLogging
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.storage.GarvelinBleDeviceStorage
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.DefaultUnpairBleHandler
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.models.SyncDeviceListModel
import com.garvelin.library.utilities.DeviceSyncUtil
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.SharedPreferencesUtility
import com.garvelin.localpersistence.StoredBleAddress
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.localpersistence.UnpairBleHandler
import com.garvelin.localpersistence.util.FileUtility
import com.garvelin.networking.ApiListener
import com.garvelin.serversync.GetParamManager
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.isContourNextOne
import com.garvelin.util.Logging
import com.fensalor.device.FensalorConnectionType
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.FensalorAddBluetoothDeviceRequest
import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorAddUsbDeviceRequest

import java.io.File
import java.sql.SQLException
import java.util.ArrayList

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteException

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Because this is an object, the `by inject()` fields are resolved lazily on first access, so Koin
 * must be started before any method that touches them runs.
 */
object GarvelinUpgradeHandler :UpgradeHandler, KoinComponent {
    private val logger = Logging.getLoggerForThisClass()


    private val fensalorDeviceMigration: FensalorDeviceMigration by inject()

    /**
     * The private helpers use this injected context rather than the context passed to the
     * overrides, so both must refer to the same application for the database and preference
     * lookups to agree.
     */
    internal val context: Context by inject()
    private val bleDeviceStorage: GarvelinBleDeviceStorage by inject()
    /**
     * Forgets a Bluetooth device in three places: the library's device storage, the per-type
     * address list, and the stored meter address. The unpair handler passed here has an empty
     * removePairing, so no system-level unpairing is triggered from this path.
     */
    private fun clearBluetoothCache(type: SyncDeviceType, address: String) {
        bleDeviceStorage.removeBleDevice(address)
        BleMeterStorageManager.removeBleAddressFromList(context, type, address)
        BleMeterStorageManager.removeBleMeterAddress(context,  address, object : UnpairBleHandler {
            override fun removePairing(address: String?) {
            }
        })
    }

    /**
     * Catches every Exception, reports it to crash logging and returns normally. A failed database
     * step therefore never aborts the caller; for example, a failing migrateContourNextOne still
     * lets migrateFensalorDevices go on to submit its requests.
     */
    private fun doDatabaseOperation(action: () -> Unit) {
        try {
            action.invoke()
        } catch (ex: Exception) {
            EventLogging.logCrashlyticsException(ex)
            logger.e("Database operation failed: " + ex.message)
        }
    }

    /**
     * If processDevices throws SQLException, nothing is added and the result is empty, so no
     * devices are migrated. Otherwise only entries whose stored type is in the given set are kept,
     * and the wrapper model is stripped down to its StoredSyncDeviceType.
     */
    private fun getAllDevices(migrationDeviceSet: Set<SyncDeviceType>): List<StoredSyncDeviceType> {
        val devices: MutableList<SyncDeviceListModel> = ArrayList()
        try {
            devices.addAll(DeviceSyncUtil.processDevices(context, false))
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return devices
            .filter { it.storedSyncDeviceType.syncDeviceType in migrationDeviceSet }
            .map { it.storedSyncDeviceType }
    }

    /**
     * Looks up the meter row whose _id equals the guid. A stored model equal to the Bluetooth
     * unique name maps to the BT type, and any other model maps to the plain type. When no row is
     * found, the result defaults to the BT type.
     */
    private fun getCorrectContourNextOneDevice(
        guid: String,
    ): SyncDeviceType {

        // This lookup has to happen before migrateContourNextOne rewrites BT model values,
        // otherwise every meter would resolve to the plain type.
        val contourNextDao = DatabaseHelper.getHelper(context).meterDao
        val meter = contourNextDao.queryBuilder().where()
            .eq("_id", guid)
            .queryForFirst()

        return meter?.let {
            when (it.model) {
                SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.uniqueName -> SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT
                else -> SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE
            }
        } ?: SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT
    }

    /**
     * Only SOLOSMART devices read the insulin selection cache, keyed by guid and lowercased. For
     * example, a cached "Lantus" becomes "lantus". A missing entry or any other device type yields
     * "Unknown".
     */
    private fun getInsulinPen(guid: String, syncDeviceType: SyncDeviceType): String {
        return when (syncDeviceType) {
            SyncDeviceType.SANOFI_SOLOSMART ->  AppPreferences.getSoloSmartInsulinSelectionCache(context)[guid]?.lowercase() ?: "Unknown"
            else -> return "Unknown"
        }
    }

    // True when the stored meter model is the Bluetooth variant of the Contour Next One
    internal fun  isContourNextOneBluetooth(meter: GKMeter?): Boolean {
        if(meter == null) {
            return false
        }
        return meter.model == SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.uniqueName
    }

    /**
     * Returns null when no address is stored for the guid, and the caller then silently drops that
     * device. Background sync is taken from the library's template for the type and defaults to
     * false when the type has no template. The old cache is cleared before the request is built,
     * so the returned request holds the only remaining copy of the address.
     */
    private fun migrateBluetooth(guid: String, syncDeviceType: SyncDeviceType, fensalorDeviceType: FensalorDeviceType, insulinPen: String): FensalorAddBluetoothDeviceRequest? {
        val address = BleMeterStorageManager.getAddressFromGuid(context, guid).takeIf { !it.isNullOrEmpty() } ?: return null
        val backgroundSyncable = BleSyncUtility.garvelinBleDeviceMap[syncDeviceType]?.backgroundSyncable ?: false
        clearBluetoothCache(syncDeviceType, address)
        return FensalorAddBluetoothDeviceRequest(guid = guid, fensalorDeviceType = fensalorDeviceType, useBackground = backgroundSyncable, insulinPen = insulinPen, macAddress = address)
    }

    private fun migrateContourNextOne() {
        doDatabaseOperation {
            val contourNextDao = DatabaseHelper.getHelper(context).meterDao
            // Selects meters by referenceDeviceId rather than by model, so BT and non-BT meters
            // are both returned here.
            val ActiveContourNextMeters = contourNextDao.queryBuilder().where()
                .eq("referenceDeviceId", "ASCENSIA_CONTOUR_NEXT_ONE")
                .query()

            // Each meter's transfer type is recorded before the UPDATE below runs. The UPDATE
            // erases the BT model value, so reversing this order would mark every meter as USB.
            // Meters with a null or empty guid are skipped.
            ActiveContourNextMeters.forEach {
                if (it.guid.isNullOrEmpty().not()) {
                    if (isContourNextOneBluetooth(it)) {
                        AppPreferences.setMultiDeviceTransferType(
                            context,
                            FensalorConnectionType.BLE,
                            it.guid!!
                        )
                    } else {
                        AppPreferences.setMultiDeviceTransferType(
                            context,
                            FensalorConnectionType.USB,
                            it.guid!!
                        )
                    }
                }
            }

            // Rewrites every meter whose model is the BT unique name to the plain unique name, and
            // sets its name to the plain reference id. After this, BLE versus USB is known only
            // from the transfer type saved above.
            contourNextDao.executeRaw(
                """
                        UPDATE meters 
                        SET model = ?, 
                            name = ? 
                        WHERE model = ?
                    """,
                SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE.uniqueName,
                "ASCENSIA_CONTOUR_NEXT_ONE",
                SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.uniqueName,
            )

            // Points selected devices that referenced the BT id at the plain id, matching the
            // meter rows merged above.
            DatabaseHelper.getHelper(context).selectedDevicesDao.executeRaw(
                """
                        UPDATE selected_devices 
                        SET referenceDeviceId = ?
                        WHERE referenceDeviceId = ?
                    """,
                "ASCENSIA_CONTOUR_NEXT_ONE",
                "ASCENSIA_CONTOUR_NEXT_ONE_BT"
            )
        }
    }

    private fun migrateUsb(guid: String, fensalorDeviceType: FensalorDeviceType, insulinPen: String): FensalorAddUsbDeviceRequest {
        val addDeviceRequest =
            FensalorAddUsbDeviceRequest(guid = guid, fensalorDeviceType = fensalorDeviceType, insulinPen = insulinPen)
        return addDeviceRequest
    }

    private fun removeFromSelectedDevices(referenceDeviceId: String) {
        doDatabaseOperation {
            DatabaseHelper.getHelper(context).selectedDevicesDao.executeRaw(
                """
                    DELETE FROM selected_devices 
                    WHERE referenceDeviceId = ?
                """,
                referenceDeviceId
            )
        }
    }


    /**
     * Resets the upgraded flag to false, so the medication reference upgrade is treated as not yet
     * done.
     */
    override fun clearMedicationPreferencesUpgraded(context: Context) {
        AppPreferences.setMedicationReferencesUpgraded(context, false)
    }

    override fun clearPreferences(context: Context) {
        AppPreferences.clearAllLogbook(context, DefaultUnpairBleHandler)
    }

    /**
     * Creates the pending goals first, then runs the migration check with true against the shared
     * database helper.
     */
    override fun createPendingGoals(context: Context) {
        GoalsUtil.createPendingGoals(context)
        val helper = DatabaseHelper.getHelper(context)
        GoalsUtil.runGoalMigrationCheck(context, helper, true)
    }

    override fun identifyUser(context: Context) {
        EventLogging.initSegmentLoggingAndIdentify(context, AppPreferences.getGKUser(context))
    }

    override fun migrateDb(
        context: Context,
        migrateToSqlCipher4: Boolean,
        passwordProvider: DatabasePasswordProvider,
    ) {
        // A legacy garvelin.db is converted once into garvelin_secure.db; the old file is then
        // deleted, so this branch is skipped on later runs.
        val databaseFile = context.getDatabasePath("garvelin.db")
        if (databaseFile.exists()) {
            logger.d("Old DB exists, starting DB migration")
            // The temp file is created in the cache directory and only reaches the database
            // directory through renameTo below. Its result is logged but not checked.
            val newDbFile = File.createTempFile("sqlcipher", "tmp", context.cacheDir)
            val db: SQLiteDatabase = SQLiteDatabase.openDatabase(
                databaseFile.absolutePath,
                "",
                null,
                SQLiteDatabase.OPEN_READWRITE
            )
            val sqlCommand = String.format(
                "ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                newDbFile.getAbsolutePath(),
                "LEGACY_DB_PASSWORD_PLACEHOLDER"
            )

            // Export the plain database into the attached encrypted one
            db.rawExecSQL(sqlCommand)
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')")
            db.rawExecSQL("DETACH DATABASE encrypted;")
            // The schema version is read from the old database and written onto the new file, so
            // the helper's version-based upgrades continue from the same number after the swap.
            val version = db.getVersion()
            db.close()
            val encrypted: SQLiteDatabase = SQLiteDatabase.openDatabase(
                newDbFile.getAbsolutePath(),
                "LEGACY_DB_PASSWORD_PLACEHOLDER",
                null,
                SQLiteDatabase.OPEN_READWRITE
            )
            encrypted.version = version
            encrypted.close()
            logger.d(
                "DB migration completed, old DB file deleted: " + databaseFile.delete() + ", new DB stored: " + newDbFile.renameTo(
                    context.getDatabasePath("garvelin_secure.db")
                )
            )
        }

        // Phase two opens the secure file with the provider's password. A file that was just
        // converted in phase one still carries the legacy key, so this open fails and the catch
        // block re-keys it to the provider's password.
        val newDatabaseFile = context.getDatabasePath("garvelin_secure.db")
        if (newDatabaseFile.exists()) {
            // The cipher 4 upgrade is attempted only when the caller asks for it and the
            // preference flag is not yet set. The flag is set only after the open succeeds, so a
            // failed attempt is retried on the next run.
            val upgradeToSqlCipher4 =
                migrateToSqlCipher4 && (!AppPreferences.hasMigratedToSqlCipher4(context))
            try {
                val db: SQLiteDatabase
                if (upgradeToSqlCipher4) {
                    db = SQLiteDatabase.openOrCreateDatabase(newDatabaseFile.absolutePath, passwordProvider.getPassword(context), null, object : SQLiteDatabaseHook {
                        override fun postKey(database: SQLiteDatabase?) {
                            val cursor = database?.rawQuery("PRAGMA cipher_migrate", null)
                            cursor?.close()
                        }

                        override fun preKey(database: SQLiteDatabase?) {
                        }
                    })
                } else {
                    db = SQLiteDatabase.openDatabase(
                        newDatabaseFile.absolutePath,
                        passwordProvider.getPassword(context),
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                    )
                }
                if (upgradeToSqlCipher4) {
                    logger.d("Cipher 4 upgrade complete!")
                    AppPreferences.setHasMigratedToSqlCipher4(context, true)
                }
                db.close()
            } catch (e: SQLiteException) {
                logger.d("Database uses old password, attempting password update")
                try {
                    val db: SQLiteDatabase = SQLiteDatabase.openDatabase(
                        newDatabaseFile.absolutePath,
                        "LEGACY_DB_PASSWORD_PLACEHOLDER",
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                    )
                    db.changePassword(passwordProvider.getPassword(context))
                    db.close()
                    logger.d("Database password updated")
                } catch (e: SQLiteException) {
                    val databaseDeleted = newDatabaseFile.delete()
                    logger.d("Database file is a remnant of an old installation, deleted: $databaseDeleted")
                    val dbPasswordFromPreferences = FileUtility.readSaltFromFile(context)
                    if (dbPasswordFromPreferences.isEmpty()) {
                        // We couldn't open the database and we don't have a password to update. Something has gone wrong, so just log
                        // out.
                        logger.e("Database password from preferences is not valid. Performing full logout")
                        SharedPreferencesUtility.getSecureInstance(context).edit().clear()
                            .commit()
                        FileUtility.deleteFilesAsynchronously(context)
                    }
                }
            }
        }
    }

    override fun migrateDevicesToServer(context: Context) {
        SyncDeviceStorageManager.migrateDevicesToServer(context)
    }

    /**
     * For each stored device in the set, a guid is required. A Contour Next One is resolved to its
     * BT or plain variant from the meters table, and devices without a Fensalor type are skipped.
     * USB devices always produce a request. BLE devices produce one only when an address is
     * stored. An NFC device throws IllegalStateException, which aborts the whole migration before
     * anything is submitted.
     */
    override fun migrateFensalorDevices(devices: Set<SyncDeviceType>) {
        val allDevices = getAllDevices(devices)
        val addDeviceRequests = mutableListOf<FensalorAddDeviceRequest>()
        allDevices.forEach {
            val guid = it.guid ?: return@forEach
            val syncDeviceType = if (it.syncDeviceType == SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE) {
                getCorrectContourNextOneDevice(guid)
            } else {
                it.syncDeviceType
            }?: return@forEach

            val fensalorDeviceType: FensalorDeviceType? = syncDeviceType.fensalorDeviceType
            if (fensalorDeviceType === null) {
                return@forEach
            }

            val insulinPen = getInsulinPen(guid, syncDeviceType)


            when (fensalorDeviceType.connectionType) {
                FensalorConnectionType.USB ->
                    // Uses the default lastSync, it is not accurately known here
                    addDeviceRequests.add(migrateUsb(guid, fensalorDeviceType, insulinPen))

                FensalorConnectionType.BLE ->
                  migrateBluetooth(guid, syncDeviceType, fensalorDeviceType, insulinPen)?.let(addDeviceRequests::add)

                FensalorConnectionType.NFC -> {
                    throw IllegalStateException("Fensalor NFC migration not supported yet")
                }
            }
        }
        // Runs after the loop, because the loop's getCorrectContourNextOneDevice calls depend on
        // the BT model values this step overwrites.
        if (devices.any{it.isContourNextOne()}) {
            migrateContourNextOne()
        }
        // All requests are handed over in one call, spread as varargs. An empty list still calls
        // the service, with no arguments.
        fensalorDeviceMigration.migrateLegacyDevices(*addDeviceRequests.toTypedArray())
    }

    override fun migrateInactiveDevices(context: Context) {
        InactiveDeviceUtil.migrateInactiveDevices(context)
    }

    override fun migrateNfcConnectionType(context: Context) {
        DeviceListManager.download(context, object : ApiListener<DeviceList>() {
            override fun onError(ex: Throwable?) {
            }

            override fun onSuccess(deviceList: DeviceList) {
            }

            override fun onPreExecute() {
                // nop
            }
        })
    }

    /**
     * Does nothing when no BLE meters are stored. Otherwise it builds library devices by copying
     * the library template for each meter's type and setting the stored address. Meters whose
     * address resolves to NO_METER get no meter entry.
     */
    override fun migratePairedDeviceToGarvelinBleLibrary(context: Context) {
        val ble_meters = AppPreferences.getBleMeters(context)

        if (ble_meters.size > 0) {
            val libBleMap = BleSyncUtility.garvelinBleDeviceMap
            val garvelinBleDevices:  MutableList<GarvelinBleDevice> = mutableListOf()
            ble_meters.forEach { deviceGuidAndType ->

                val storedBleAddress = StoredBleAddress(context, deviceGuidAndType)

                val syncDeviceType = BleMeterStorageManager.getSyncDeviceTypeFromAddress(
                    context,
                    storedBleAddress.address
                )

                if (syncDeviceType != SyncDeviceType.NO_METER) {
                    val garvelinBleDevice = libBleMap[syncDeviceType]!!.copy()
                    garvelinBleDevice.address = storedBleAddress.address
                    garvelinBleDevices.add(garvelinBleDevice)
                }

                // Inside the loop, a NO_METER device carrying the phone-level Bluetooth address is
                // added once per stored meter whenever that address is set.
                if (AppPreferences.getBluetoothAddress(context) != null) {
                    val garvelinBleDevice = libBleMap[SyncDeviceType.NO_METER]!!.copy()
                    garvelinBleDevice.address = AppPreferences.getBluetoothAddress(context)
                    garvelinBleDevices.add(garvelinBleDevice)
                }
            }
            // The result is delivered through the application callback. If the shared config or
            // its application is null, the collected devices are dropped.
            val callbackMethod = GarvelinAndroidConfig.sharedInstance()?.garvelinApplication
            callbackMethod?.onBleDeviceMigration(devices = garvelinBleDevices)
        }
    }

    override fun migrateStoredBleDevicesTo5_16(context: Context) {
        GarvelinBleDeviceStorage.migrateDevicesFrom5_15To5_16(context)
    }
    /**
     * Forces FULL diagnostics in both the stored preference and the live logging setting. It then
     * clears the goal-migration-executed flag, so the check below runs with false as if it had
     * never run.
     */
    override fun migrateToGoalsV2(context: Context) {
        val fullMode = Logging.DiagnosticsMode.FULL
        AppPreferences.setDiagnosticsModePreference(context, fullMode)
        Logging.setDiagnosticsMode(context, fullMode)
        AppPreferences.setGoalMigrationExecuted(context, false)
        if(LocaleUtility.phoneLanguageSupportsFoodSearch()){
            // Mark the ALL_GOALS_COMPLETED goal as pending when the phone language supports food search
            GoalsUtil.markGoalAsPending(context, GKGoal.GoalType.ALL_GOALS_COMPLETED)
        }
        val helper = DatabaseHelper.getHelper(context)
        GoalsUtil.runGoalMigrationCheck(context, helper, false)
    }

    /**
     * Clears both sync markers, last updated time and last guid, for the given model class, then
     * starts a sync with true. The listener is null when the shared config is missing.
     */
    override fun removeServerSyncParams(context: Context, key: Class<*>) {
        GetParamManager.lastUpdatedAt().remove(
            context,
            key
        )
        GetParamManager.lastGuid().remove(
            context,
            key
        )
        ServerSyncUtility.sync(
            context,
            GarvelinAndroidConfig.sharedInstance()?.serverSyncListener,
            true
        )
    }
}
