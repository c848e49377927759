/*
 * Tracks which sync devices a user has chosen and synced, splitting storage between string
 * preferences and the database's selected-device, meter and CGM tables. Preferences hold
 * pipe-delimited lists of recent and auto-time devices, per-device flags, per-transport first-sync
 * flags and per-type guid sets. Selected-device writes go through putDevice and
 * removeSelectedDevice, which notify Observable observers after a successful database change.
 * identify turns a synced record into a SyncDeviceType by trying the device list by reference id,
 * then a chain of model-string rules. migrateDevicesToServer copies preference-stored devices into
 * the database and then deletes those preference keys.
 */
package com.garvelin.localpersistence

import android.content.Context
import android.content.SharedPreferences
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKSelectedDevice
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.models.device.DeviceList
import com.garvelin.glookoble.FensalorDeviceManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.Logging
import com.fensalor.device.FensalorConnectionType
import java.sql.SQLException
import java.util.EnumMap
import java.util.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Singleton Observable whose observers are notified only after putDevice writes a selected device
 * or removeSelectedDevice marks one for deletion; putDevices writes rows without notifying.
 */
object SyncDeviceStorageManager : Observable() {

    private val logger = Logging.getLogger(SyncDeviceStorageManager::class.java.simpleName)

    private const val DEVICES_KEY = "devices"
    private const val RECENT_SYNC_DEVICES_KEY = "recent_sync_devices"
    private const val ALL_AUTO_TIME_DEVICES_KEY = "auto_time_devices"
    private const val FIRST_SYNC = "first_sync"
    private const val VALIDIC_STATUS = "validicStatus"
    /**
     * The recent list is trimmed only when it holds exactly this many entries before an add.
     */
    private const val MAX_RECENT_SYNC_DEVICES = 5
    /**
     * The pipe must be escaped because split uses it as a regex, where a bare pipe is an
     * alternation of empty patterns.
     */
    private const val TOKEN_DELIMITER_REGEX = "\\|"
    /**
     * The character form is used to build lists and to find the first entry boundary when
     * trimming.
     */
    private const val TOKEN_DELIMITER = '|'
    private const val CGM = "cgm"
    private const val MEDTRONIC = "medtronic"

    /**
     * Meter rows with these models are left out of the getSyncedMeters query.
     */
    private val IGNORED_DEVICES = listOf("SimuTron6000", "N", "N POP", "Dummy device")
    /**
     * Passed as the third StoredSyncDeviceType argument; that object's string form is the
     * preference key of a type's guid set.
     */
    private const val UNDERSCORE_GUID = "_guid"
    private const val DASH = "DASH"
    private const val OMNIPOD_SYSTEM = "Omnipod System"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Returns a map of the devices to whether we should auto set the meter time.
     * The stored keys are in the format SyncDeviceType.uniqueName + "_auto"
     */
    fun getAutoMeterTimeDevices(context: Context): MutableMap<SyncDeviceType, Boolean> {
        // EnumMap keeps keys in enum order, whatever order they were stored in.
        val map = EnumMap<SyncDeviceType, Boolean>(SyncDeviceType::class.java)
        val allAutoSetTimeDevices =
            AppPreferences.getStringPreference(context, ALL_AUTO_TIME_DEVICES_KEY, null)
        if (allAutoSetTimeDevices != null) {
            // Each token is a per-device key such as "X_auto", which also names the preference
            // holding that device's flag.
            for (deviceAndAuto in allAutoSetTimeDevices.split(TOKEN_DELIMITER_REGEX.toRegex())) {
                val shouldAutoSetTime =
                    AppPreferences.getStringPreference(context, deviceAndAuto, null).toBoolean()
                // Strips the "_auto" suffix, so "X_auto" becomes the unique name "X".
                val deviceCode = deviceAndAuto.substring(0, deviceAndAuto.length - "_auto".length)
                map[DeviceListManager.getByName(context, deviceCode)] = shouldAutoSetTime
            }
        }
        return map
    }

    /**
     * Checks if the device the user is currently syncing supports auto time set AND
     * if they have not already been asked to turn it on, outside of kiosk mode.
     * If this returns true, we should ask to turn auto time set on.
     *
     * @param context
     * @param syncDeviceType The device the user just sync'd.
     * @return Whether the page should be shown.
     */
    @JvmStatic
    fun shouldShowAutoSetMeterTimePage(
        context: Context,
        syncDeviceType: SyncDeviceType?
    ): Boolean {
        val autoSetTimeDevices = getAutoMeterTimeDevices(context)
        // A null type is treated as NO_METER, so it is judged like any other type below.
        val syncDeviceTypeAfterNull = syncDeviceType ?: SyncDeviceType.NO_METER
        // An entry exists once the user has answered, whether true or false, so containsKey means
        // the question was already asked.
        return !autoSetTimeDevices.containsKey(syncDeviceTypeAfterNull) &&
                !AppPreferences.KioskPreferences.isKioskMode(context) &&
                SyncDeviceType.canSetMeterTimeAuto(syncDeviceTypeAfterNull)
    }

    /**
     * Adds the device to the list of auto time devices if it is not already there,
     * and saves the status for the device.
     *
     * @param context
     * @param syncDeviceType The device to save the status for
     * @param status Whether the time of the device will be set automatically.
     */
    @JvmStatic
    fun addToAutoMeterTimeDevices(
        context: Context?,
        syncDeviceType: SyncDeviceType,
        status: Boolean
    ) {
        val deviceKey = syncDeviceType.uniqueName
        val key = "_auto"
        var allAutoSetTimeDevices =
            AppPreferences.getStringPreference(context, ALL_AUTO_TIME_DEVICES_KEY, null)
        // The first entry is stored without a leading delimiter.
        if (allAutoSetTimeDevices == null) {
            allAutoSetTimeDevices = syncDeviceType.uniqueName + key
        } else {
            var inList = false
            // Exact token match prevents the same device key being listed twice.
            for (deviceAndAuto in allAutoSetTimeDevices.split(TOKEN_DELIMITER_REGEX.toRegex())) {
                if (deviceAndAuto == deviceKey + key) {
                    inList = true
                }
            }
            if (!inList) {
                // Example: stored "A_auto" plus device B gives "A_auto|B_auto".
                allAutoSetTimeDevices += "|$deviceKey$key"
            }
        }
        // The list is rewritten even when unchanged; the flag below is always overwritten with the
        // new status.
        AppPreferences.setStringPreference(context, ALL_AUTO_TIME_DEVICES_KEY, allAutoSetTimeDevices)
        // Stored as the string "true" or "false" and read back with toBoolean by
        // getAutoMeterTimeDevices and shouldAutoSetMeterTime.
        AppPreferences.setStringPreference(context, deviceKey + key, java.lang.Boolean.toString(status))
    }

    /**
     * Adds the device to the recently synced devices. Keeps at most [MAX_RECENT_SYNC_DEVICES]
     * entries, dropping the oldest one when the list is full.
     */
    @JvmStatic
    fun addToRecentSyncDevices(context: Context?, syncDeviceType: SyncDeviceType) {
        var recentSyncDevices = syncDeviceType.uniqueName
        var allRecentSyncDevices =
            AppPreferences.getStringPreference(context, RECENT_SYNC_DEVICES_KEY, null)
        if (allRecentSyncDevices != null) {
            val devices = allRecentSyncDevices.split(TOKEN_DELIMITER_REGEX.toRegex()).toTypedArray()
            // An already listed device returns without moving it, so the list stays in first-added
            // order.
            for (device in devices) {
                if (device == recentSyncDevices) {
                    return
                }
            }
            // Drops the oldest entry by cutting through the first delimiter: "A|B|C|D|E" plus F
            // becomes "B|C|D|E|F".
            if (devices.size == MAX_RECENT_SYNC_DEVICES) {
                allRecentSyncDevices =
                    allRecentSyncDevices.substring(allRecentSyncDevices.indexOf(TOKEN_DELIMITER) + 1)
            }
            // The newest device is always appended at the end.
            recentSyncDevices = allRecentSyncDevices + TOKEN_DELIMITER + recentSyncDevices
        }
        AppPreferences.setStringPreference(context, RECENT_SYNC_DEVICES_KEY, recentSyncDevices)
    }

    /**
     * @param context
     * @return Whether the meter should be asked to update it's time on sync.
     */
    @JvmStatic
    fun shouldAutoSetMeterTime(context: Context, syncDeviceType: SyncDeviceType): Boolean {
        // The "false" default makes devices that were never asked read as not auto-setting.
        val autoStatus = AppPreferences.getStringPreference(
            context,
            syncDeviceType.uniqueName + "_auto",
            java.lang.Boolean.toString(false)
        ).toBoolean()
        // Kiosk mode overrides a stored true.
        return autoStatus && !AppPreferences.KioskPreferences.isKioskMode(context)
    }

    @Throws(SQLException::class)
    fun getGuidsForCgm(
        databaseHelper: DatabaseHelper,
        syncDeviceType: SyncDeviceType
    ): List<String> {
        // Matches on the enum name, not uniqueName; a null result yields an empty list.
        val gkCgms: List<GKCgm>? = databaseHelper.cgmDao.queryBuilder().where()
            .eq("referenceDeviceId", syncDeviceType.name).query()
        return gkCgms?.map { it.guid } ?: emptyList()
    }

    /**
     * @param context
     * @param syncDeviceType device to get guids for
     * @return List of all the individual devices for the given sync device type. This list may be
     * out of date if devices have been paired/unpaired without being synced.
     */
    @JvmStatic
    fun getGuidsForDevice(context: Context?, syncDeviceType: SyncDeviceType?): MutableSet<String> {
        // Guid sets are keyed per type; a missing key yields a new empty HashSet, which
        // storeGuidForDevice adds to and writes back.
        val guidsKey =
            StoredSyncDeviceType(context, syncDeviceType, UNDERSCORE_GUID).toString()
        return AppPreferences.getStringSetPreference(
            context,
            guidsKey,
            HashSet()
        )
    }

    private fun canHaveMultiple(type: SyncDeviceType?): Boolean {
        // Multiple selected rows per type are allowed only for Bluetooth types for which
        // isAccuChek is false; a null type throws here.
        return type!!.usesBluetooth() && !SyncDeviceType.isAccuChek(type)
    }

    /**
     * Completely removes the record of any saved devices.
     */
    @JvmStatic
    fun clear(editor: SharedPreferences.Editor) {
        editor.remove(DEVICES_KEY)
        editor.remove(RECENT_SYNC_DEVICES_KEY)
        editor.remove(ALL_AUTO_TIME_DEVICES_KEY)
        editor.remove(FIRST_SYNC)
        // Removes each per-transport first-sync flag written by putFirstSync; per-device "_auto"
        // flags and guid sets are not touched.
        for (transportType in TransportType.values()) {
            editor.remove(FIRST_SYNC + transportType)
        }
    }

    @JvmStatic
    fun clearValidicStatusPreference(editor: SharedPreferences.Editor) {
        // Only types with the VALIDIC transport have status keys removed.
        for (syncDeviceType in SyncDeviceType.values()) {
            if (syncDeviceType.transportType == TransportType.VALIDIC) {
                editor.remove(VALIDIC_STATUS + syncDeviceType.uniqueName)
            }
        }
    }

    /**
     * @param context
     * @param syncDeviceType device to check
     * @return Whether this is the first time the user has synced a device with this transport type.
     */
    @JvmStatic
    fun getFirstSync(context: Context?, syncDeviceType: SyncDeviceType): Boolean {
        // Defaults to true, so a transport never recorded counts as a first sync; all types
        // sharing a transport share one flag.
        return AppPreferences.getBooleanPreference(
            context,
            FIRST_SYNC + syncDeviceType.transportType,
            true
        )
    }

    fun addValidicDevices(context: Context?, gkUser: GKUser?) {
        if (gkUser != null) {
            val validicSyncedApps = gkUser.validicSyncedApps
            if (validicSyncedApps != null) {
                val previousSynced: List<SyncDeviceType> = getDevices(context)

                for (syncApp in validicSyncedApps) {
                    val syncDeviceType: SyncDeviceType? = SyncDeviceType.fromString(syncApp)
                    // Apps are added only when the user already has at least one selected device,
                    // so with none, nothing is added.
                    if (!previousSynced.contains(syncDeviceType) && !previousSynced.isEmpty()) {
                        putDevice(context, StoredSyncDeviceType(context, syncDeviceType, null))
                    }
                }
            }
        }
    }

    /**
     * Gets both the list of selected devices that have not been deleted
     * and the list of synced meters stored locally.
     *
     * @param context
     * @return All the devices associated to the current user (those that have not been
     * deleted yet and the synced meters)
     */
    fun getAllDevices(context: Context): List<SyncDeviceType> {
        val all = getDevices(context).toMutableList()
        try {
            // A failed meter query is logged and the selected devices are still returned; a type
            // may appear in both parts.
            all.addAll(getSyncedMeters(context))
        } catch (e: SQLException) {
            logger.e(e.message)
        }
        return all
    }

    /**
     * @param context
     * @return Saved devices, excluding those that have been already deleted locally.
     */
    fun getDevices(context: Context?): List<SyncDeviceType> {
        // getSelectedDevices returns null on a database error, which gives an empty list here.
        val selected: List<GKSelectedDevice>? = getSelectedDevices(context)
        val devices: MutableList<SyncDeviceType> = ArrayList()
        if (selected != null) {
            if (selected.isNotEmpty()) {
                for (selectedDevice in selected) {
                    devices.add(SyncDeviceType.fromString(selectedDevice.referenceDeviceId))
                }
            }
        }
        return devices
    }

    fun getDevicesWithGuids(context: Context?): List<StoredSyncDeviceType> {
        val devices: MutableList<StoredSyncDeviceType> =
            ArrayList()
        val selected: List<GKSelectedDevice>? = getSelectedDevices(context)

        for (selectedDevice in selected!!) {
            val syncDeviceType: SyncDeviceType? = SyncDeviceType.fromString(selectedDevice.referenceDeviceId)
            val stored = StoredSyncDeviceType(context, syncDeviceType, selectedDevice.guid)
            // Rows whose reference id parses to NO_METER are logged and skipped instead of
            // returned.
            if (stored.syncDeviceType !== SyncDeviceType.NO_METER) {
                devices.add(stored)
            } else {
                logger.e(
                    String.format(
                        "Couldn't parse the device with referenceDevice: %s; guid %s)",
                        selectedDevice.referenceDeviceId, selectedDevice.guid
                    )
                )
            }
        }
        return devices
    }

    @JvmStatic
    fun getRecentSyncDevices(context: Context?): MutableList<SyncDeviceType> {

        val recentSyncTypes: MutableList<SyncDeviceType> =
            ArrayList()

        val allRecentSyncDevices =
            AppPreferences.getStringPreference(context, RECENT_SYNC_DEVICES_KEY, null)
        if (allRecentSyncDevices != null) {
            for (device in allRecentSyncDevices.split(TOKEN_DELIMITER_REGEX.toRegex())) {
                // Types are resolved by name in stored order, oldest first.
                recentSyncTypes.add(DeviceListManager.getByName(context!!, device))
            }
        }

        return recentSyncTypes
    }

    fun identify(context: Context, syncDevice: GKSyncDevice?): SyncDeviceType {
        // Meters are resolved by their name; other records derive a unique name from reference id,
        // brand and model.
        val uniqueName =
            if (syncDevice is GKMeter) syncDevice.name else getSyncDeviceUniqueName(
                context,
                syncDevice?.referenceDeviceId,
                syncDevice?.brand,
                syncDevice?.model
            )
        return DeviceListManager.getByName(context, uniqueName)
    }

    private fun getSyncDeviceUniqueName(
        context: Context,
        referenceDeviceId: String?,
        brand: String?,
        model: String?
    ): String? {
        // The plain "Touchscreen Receiver" model skips the device-list lookup so the G5/G6 choice
        // below decides it.
        if (referenceDeviceId != null && model != "Touchscreen Receiver") {
            val device: DeviceList.Device? = DeviceListManager.getOrEmpty(context).getForId(referenceDeviceId)
            if (device != null) {
                return device.nameAndroid
            }
        }

        // Model rules are tried in order, and the first match wins.
        if (brand == MEDTRONIC && model == CGM) {
            return SyncDeviceType.MINIMED_CONNECT.uniqueName
        } else if ("G4" == model || "RO-433" == model) {
            return SyncDeviceType.DEXCOM_G4.uniqueName
        } else if ("G5" == model) {
            return SyncDeviceType.DEXCOM_G5.uniqueName
        } else if ("G5 Touchscreen Receiver" == model) {
            return SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER.uniqueName
        } else if ("G6 Touchscreen Receiver" == model) {
            return SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER.uniqueName
        } else if ("Touchscreen Receiver" == model) {
            val selectedDevices = getSelectedDevices(context)
            if (selectedDevices != null) {
                // Sorted by updatedAt ascending, so the earliest-updated selected G5 or G6
                // touchscreen receiver decides the type.
                for (selectedDevice in selectedDevices.sortedBy { it.updatedAt }) {
                    if (selectedDevice.referenceDeviceId == "DEXCOM_G6_TOUCHSCREEN_RECEIVER") {
                        return SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER.uniqueName
                    } else if (selectedDevice.referenceDeviceId == "DEXCOM_G5_TOUCHSCREEN_RECEIVER") {
                        return SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER.uniqueName
                    }
                }
            }
            // With no matching selected device, the G5 touchscreen receiver is the default.
            return SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER.uniqueName
        } else if (OMNIPOD_SYSTEM == model) {
            return SyncDeviceType.INSULET_OMNIPOD.uniqueName
        } else if (model != null && model.startsWith(DASH, ignoreCase = true)) {
            return SyncDeviceType.INSULET_DASH.uniqueName
        } else {
            // Falls back to comparing the model with each enum constant's toString.
            for (type in SyncDeviceType.values()) {
                if (type.toString() == model) {
                    return type.uniqueName
                }
            }
        }
        // With no rule matched, the raw model (possibly null) is handed to
        // DeviceListManager.getByName.
        return model
    }

    fun getSelectedDevices(context: Context?): List<GKSelectedDevice>? {
        var devices: List<GKSelectedDevice>? = null
        try {
            // Only rows not soft-deleted are returned; a database error is logged and yields null.
            devices = DatabaseHelper.getHelper(context!!).selectedDevicesDao.queryBuilder().where()
                .eq("softDeleted", false).query()
        } catch (se: SQLException) {
            logger.e(se.message)
        }
        return devices
    }

    @Throws(SQLException::class)
    private fun getSyncedMeters(context: Context): List<SyncDeviceType> {
        // Excludes ignored models and soft-deleted meters; SQL errors propagate to the caller.
        val meters = DatabaseHelper.getHelper(context).meterDao.queryBuilder().where()
            .notIn("model", IGNORED_DEVICES).and().eq("softDeleted", false).query()
        return meters.asSequence().map { this.identify(context, it) }.toList()
    }

    fun getValidicStatus(context: Context?, syncDeviceType: SyncDeviceType): Boolean {
        val validicSyncedApps = SharedPreferencesUtility.getGKUser(context).validicSyncedApps
        // Compares by uniqueName after parsing each app name; a null app list gives false.
        return validicSyncedApps?.any { SyncDeviceType.fromString(it).uniqueName == syncDeviceType.uniqueName } ?: false
    }

    /**
     * Moves the devices saved in the preferences to the selected devices in the database.
     */
    fun migrateDevicesToServer(context: Context?) {
        val savedDevices = AppPreferences.getStringSetPreference(context, DEVICES_KEY, HashSet())
        val devices: MutableList<StoredSyncDeviceType> = ArrayList(savedDevices.size)
        for (savedDevice in savedDevices) {
            // The first SPLITTER-separated segment is the type name; entries that parse to
            // NO_METER are dropped.
            if (SyncDeviceType.fromString(savedDevice!!.split(Regex(StoredSyncDeviceType.SPLITTER)).toTypedArray()[0])
                !== SyncDeviceType.NO_METER
            ) {
                devices.add(StoredSyncDeviceType(context, savedDevice))
            }
        }
        for (device in devices) {
            // putDevice skips types already selected unless multiples are allowed, so rerunning
            // does not duplicate single-device types.
            putDevice(context, device)
        }
        // Deletes the old preference storage, including guid sets for BLE_MULTI_METER_SUPPORT
        // types, after the copy.
        removeDevices(context)
    }

    private fun matchByGuidOrType(
        storedSyncDeviceType: StoredSyncDeviceType,
        selectedDevice: GKSelectedDevice
    ): Boolean {
        // A guid, when present, is matched exactly; otherwise any row of the same type matches.
        return if (storedSyncDeviceType.guid != null) {
            selectedDevice.guid == storedSyncDeviceType.guid
        } else {
            SyncDeviceType.fromString(selectedDevice.referenceDeviceId) === storedSyncDeviceType.syncDeviceType
        }
    }

    private fun removeSelectedDevice(context: Context?, storedSyncDeviceType: StoredSyncDeviceType) {
        if (context == null) {
            return
        }
        val selectedDevices = getSelectedDevices(context)
        // Only the first matching selected device is handled, because of the break below.
        for (selectedDevice in selectedDevices!!) {
            if (matchByGuidOrType(storedSyncDeviceType, selectedDevice)) {
                try {
                    // Rows are marked for deletion, not removed; observers hear of it only if no
                    // SQLException is thrown.
                    DatabaseHelper.getHelper(context).markForDeletion(context, selectedDevice)
                    this.setChanged()
                    this.notifyObservers()
                } catch (se: SQLException) {
                    logger.e(se.message)
                }
                break
            }
        }
    }

    fun removeDevice(context: Context?, device: StoredSyncDeviceType) {
        removeSelectedDevice(context, device)
    }

    /**
     * Removes this guid from the type's guid-set value.
     */
    fun removeDeviceGuid(context: Context?, storedSyncDeviceType: StoredSyncDeviceType) {
        AppPreferences.removePartValue(
            context,
            StoredSyncDeviceType(context, storedSyncDeviceType.syncDeviceType, UNDERSCORE_GUID).toString(),
            storedSyncDeviceType.guid
        )
    }

    @JvmStatic
    fun removeDevices(context: Context?) {
        for (device in SyncDeviceType.BLE_MULTI_METER_SUPPORT) {
            val guidsKey = StoredSyncDeviceType(context, device, UNDERSCORE_GUID)
            AppPreferences.removePreference(context, guidsKey.toString())
        }
        AppPreferences.removePreference(context, DEVICES_KEY)
    }

    fun removeDevice(context: Context?, type: SyncDeviceType?) {
        // With a null guid, the match falls back to type, so the first selected row of that type
        // is removed.
        removeSelectedDevice(context, StoredSyncDeviceType(context, type, null, false))
    }

    @JvmStatic
    fun putDevice(context: Context?, storedSyncDeviceType: StoredSyncDeviceType) {
        val entry: GKSelectedDevice = storedSyncDeviceType.toGKSelectedDevice()
        // A type already selected is not added again unless canHaveMultiple allows it.
        if (getDevices(context).contains(storedSyncDeviceType.syncDeviceType) &&
            !canHaveMultiple(storedSyncDeviceType.syncDeviceType)
        ) return
        try {
            // createOrUpdate inserts a new row or updates one that already exists.
            DatabaseHelper.getHelper(context!!).createOrUpdate(entry)
            this.setChanged()
            this.notifyObservers()
        } catch (se: SQLException) {
            logger.e(se.message)
        }
    }

    @JvmStatic
    fun putDevices(context: Context?, devices: List<SyncDeviceType>) {
        // Existing types are read once before the loop, and only types missing from that snapshot
        // get rows.
        val oldList: List<SyncDeviceType> = getDevices(context)
        for (device in devices) {
            if (!oldList.contains(device)) {
                val selectedDevice = GKSelectedDevice()
                // Each new row gets a fresh guid; referenceDeviceId holds the enum's toString.
                selectedDevice.guid = DatabaseHelper.getNewGuid()
                selectedDevice.referenceDeviceId = device.toString()
                // The connection type is derived from the device's transport type.
                selectedDevice.connectionType =
                    GKSelectedDevice.ConnectionType.fromTransportType(device.transportType)

                try {
                    DatabaseHelper.getHelper(context!!).createOrUpdate(selectedDevice)
                } catch (se: SQLException) {
                    logger.e(se.message)
                }
            }
        }
    }

    fun putValidicStatus(context: Context?, syncDeviceType: SyncDeviceType, status: String?) {
        AppPreferences.setStringPreference(context, VALIDIC_STATUS + syncDeviceType.uniqueName, status)
    }

    @JvmStatic
    fun putFirstSync(context: Context?, syncDeviceType: SyncDeviceType?, status: Boolean) {
        // A null type records the flag under the MICROCONTROLLER transport.
        val transportType = syncDeviceType?.transportType ?: TransportType.MICROCONTROLLER

        AppPreferences.setBooleanPreference(context, FIRST_SYNC + transportType, status)
    }

    @JvmStatic
    fun storeGuidForDevice(context: Context?, storedSyncDeviceType: StoredSyncDeviceType) {
        val syncDeviceType = storedSyncDeviceType.syncDeviceType
        val guid = storedSyncDeviceType.guid
        // The guid joins the type's existing set, so adding the same guid twice keeps one copy.
        val guids = getGuidsForDevice(context, syncDeviceType)
        guids.add(guid!!)
        AppPreferences.setStringSetPreference(
            context,
            StoredSyncDeviceType(context, syncDeviceType, UNDERSCORE_GUID).toString(),
            guids
        )
    }

    /**
     * Unpairs the BLE devices managed by the Fensalor engine and removes all the stored BLE meters.
     *
     * @param context
     * @param unpairBleHandler Handler that will perform the unpairing from the Android BLE database
     */
    fun unpairAllDevices(context: Context?, unpairBleHandler: UnpairBleHandler) {
        // Engine removal runs in a launched coroutine, so it may still be running while stored BLE
        // addresses are removed below.
        unpairFensalorEngineDevices()
        for (address in AppPreferences.getBleMeters(context)) {
            BleMeterStorageManager.removeBleMeterAddress(context, address, unpairBleHandler)
        }
    }

    private fun unpairFensalorEngineDevices() {
        val fensalorManager = getKoinInstance<FensalorDeviceManager>()
        scope.launch {
            if (fensalorManager.hasBleDevices) {
                // Only devices with a BLE connection type are removed, each by guid.
                fensalorManager.devices.value.filter {
                    it.fensalorDeviceType.connectionType == FensalorConnectionType.BLE
                }.forEach {
                    fensalorManager.removeDevice(it.guid)
                }
            }
        }
    }

    /**
     * An anonymous KoinComponent resolves T through the lazy inject, and value is read at once.
     */
    inline fun <reified T : Any> getKoinInstance() = object : KoinComponent {
        val value by inject<T>()
    }.value
}
