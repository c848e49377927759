/*
 * Builds the list of synced meters, pumps, CGMs and insulin pens that the app shows as uploaded
 * devices, and keeps the locally stored device, BLE address and inactive-device records in step
 * with the database. getInactiveDevices reads the inactive list from AppPreferences and prunes
 * entries for devices that synced again or whose serial appears under another guid. The
 * getFiltered* methods then query active rows outside that set and drop older duplicates.
 * processDevices passes the survivors to SyncDeviceStorageManager and maps them to
 * SyncDeviceListModel entries, and processRequestedDevices registers devices chosen through an
 * Intent before running processDevices in delete mode. The priority-map methods pick one synced or
 * selected device per category, and all state lives in preferences, the database and the storage
 * managers rather than in this object.
 */
package com.garvelin.library.utilities

import android.content.Context
import android.content.Intent
import android.os.Build
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKPumpOrCgmObject
import com.garvelin.data.gkmodels.GKSelectedDevice
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.gkmodels.pumps.GKPump
import com.garvelin.data.models.InactiveDevice
import com.garvelin.data.models.device.DeviceList
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.library.models.SyncDeviceListModel
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.StoredBleAddress
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import java.sql.SQLException
import java.util.ArrayList
import java.util.HashMap

object DeviceSyncUtil {

    private val logger = Logging.getLoggerForThisClass()

    private fun ascensiaHasCorrectSerial(meter: GKMeter): Boolean {
        return meter.serialNumber.length > 7
    }

    /**
     * With deleteDevice false, each meter, CGM and pen is handed to processSyncDeviceAfterSync;
     * with it true, meters and pens are removed from stored devices instead. Pumps and CGMs are
     * pruned from stored devices in both modes. The returned list is built from the filtered
     * database rows plus connected iGlucose meters, deduplicated by guid.
     */
    fun processDevices(ctx: Context, deleteDevice: Boolean): ArrayList<SyncDeviceListModel> {
        // Each getInactiveDevices call also deletes stale inactive entries for its class from
        // preferences before the guid set is used to exclude rows, so calling this method can
        // change the stored inactive list.
        var filteredMeters = getFilteredMeters(ctx, getInactiveDevices(ctx, GKMeter::class.java))
        var filteredPumps = getFilteredPumps(ctx, getInactiveDevices(ctx, GKPump::class.java))
        val filteredCgms = getFilteredCgms(ctx, getInactiveDevices(ctx, GKCgm::class.java))
        var filteredInsulinPens = getFilteredInsulinPens(ctx, getInactiveDevices(ctx, GKInsulinPen::class.java))

        for (meter in filteredMeters) {
            val identified = SyncDeviceStorageManager.identify(ctx, meter)
            if (!deleteDevice) {
                val device = StoredSyncDeviceType(
                    ctx,
                    identified,
                    meter.guid,
                )
                processSyncDeviceAfterSync(ctx, device, SyncDeviceStorageManager.getDevices(ctx))
            } else {
                SyncDeviceStorageManager.removeDevice(ctx, identified)
            }
        }

        // A CGM and a pump that share a referenceDeviceId are treated as one device, and the one
        // with the older sync time is collected here for removal from its filtered list.
        val devicesToRemove: MutableList<GKPumpOrCgmObject> = mutableListOf()
        for (cgm in filteredCgms) {
            for (pump in filteredPumps) {
                if (cgm.referenceDeviceId == pump.referenceDeviceId) {
                    // Example: CGM synced at t=100 and pump at t=200 gives the CGM; with equal
                    // times before() is false, so the pump is chosen.
                    val objectToRemove = if (cgm.lastSyncTimestamp.before(pump.lastSyncTimestamp)) cgm else pump

                    devicesToRemove.add(objectToRemove)
                }
            }

            // Unlike the meter and pen loops, delete mode has no branch here, because CGMs are
            // removed from storage further down in either mode.
            val identified = SyncDeviceStorageManager.identify(ctx, cgm)
            if (!deleteDevice) {
                val device = StoredSyncDeviceType(
                    ctx,
                    identified,
                    cgm.guid,
                )
                processSyncDeviceAfterSync(ctx, device, SyncDeviceStorageManager.getDevices(ctx))
            }
        }

        //remove dupes
        for (device in devicesToRemove) {
            // The collected objects are removed from the filtered list of their own type only; a
            // pump paired with several CGMs can appear more than once in devicesToRemove.
            if (device is GKPump) {
                filteredPumps.remove(device)
            } else if (device is GKCgm) {
                filteredCgms.remove(device)
            }
        }

        //the remaining pumps and CGMs are removed from the stored devices
        for (pump in filteredPumps) {
            // This runs whether or not deleteDevice is set, after the older member of each
            // pump/CGM pair has been taken out of the lists.
            SyncDeviceStorageManager.removeDevice(ctx, SyncDeviceStorageManager.identify(ctx, pump))
        }

        for (cgm in filteredCgms) {
            SyncDeviceStorageManager.removeDevice(ctx, SyncDeviceStorageManager.identify(ctx, cgm))
        }

        for (pen in filteredInsulinPens) {
            val identified = SyncDeviceStorageManager.identify(ctx, pen)
            if (!deleteDevice) {
                val device = StoredSyncDeviceType(
                    ctx,
                    identified,
                    pen.guid,
                )
                processSyncDeviceAfterSync(ctx, device, SyncDeviceStorageManager.getDevices(ctx))
            } else {
                SyncDeviceStorageManager.removeDevice(ctx, identified)
            }
        }

        // Every list is mapped the same way: the identified type and guid form the stored device,
        // the last sync time is formatted as an ISO 8601 GMT string, and entries identified as
        // NO_METER are dropped.
        val uploadedDevices = ArrayList<SyncDeviceListModel>()
        uploadedDevices.addAll(filteredMeters.map {
            val type = SyncDeviceStorageManager.identify(ctx, it)
            val device = StoredSyncDeviceType(ctx, type, it.guid)
            SyncDeviceListModel(device, DateUtil.formatDateAsISO8601GmtString(it.lastSyncTimestamp))
        }.filter { it.storedSyncDeviceType.syncDeviceType != SyncDeviceType.NO_METER })
        uploadedDevices.addAll(filteredPumps.map {
            val type = SyncDeviceStorageManager.identify(ctx, it)
            val device = StoredSyncDeviceType(ctx, type, it.guid)
            SyncDeviceListModel(device, DateUtil.formatDateAsISO8601GmtString(it.lastSyncTimestamp))
        }.filter { it.storedSyncDeviceType.syncDeviceType != SyncDeviceType.NO_METER })
        uploadedDevices.addAll(filteredCgms.map {
            val type = SyncDeviceStorageManager.identify(ctx, it)
            val device = StoredSyncDeviceType(ctx, type, it.guid)
            SyncDeviceListModel(device, DateUtil.formatDateAsISO8601GmtString(it.lastSyncTimestamp))
        }.filter { it.storedSyncDeviceType.syncDeviceType != SyncDeviceType.NO_METER })
        uploadedDevices.addAll(filteredInsulinPens.map {
            val type = SyncDeviceStorageManager.identify(ctx, it)
            val device = StoredSyncDeviceType(ctx, type, it.guid)
            SyncDeviceListModel(device, DateUtil.formatDateAsISO8601GmtString(it.lastSyncTimestamp))
        }.filter { it.storedSyncDeviceType.syncDeviceType != SyncDeviceType.NO_METER })
        //Add iGlucose devices into select sync list
        uploadedDevices.addAll(getIGlucoseDevices(ctx))
        // distinctBy keeps the first entry per guid, so a meter already listed under its
        // identified type wins over the iGlucose entry for the same guid, which is appended last.
        return ArrayList(uploadedDevices.distinctBy { it.storedSyncDeviceType.guid })
    }

    /**
     * Reactivates an inactive device when a stored BLE entry with the same serial number points to
     * a different guid. The removal goes through removeDeviceFromInactiveList, so both preferences
     * and the caller's in-memory list change. With no stored BLE entries, nothing is checked.
     */
    private fun checkInactiveDeviceBySerialNumber(context: Context, inactiveDeviceObj: InactiveDevice, serialNumber: String, inactiveDevices: MutableList<InactiveDevice>) {
        val storedAddresses = AppPreferences.getBleMeters(context)
        val ascensiaAddressObjects = HashMap<String, Pair<String, String>>()

        if (storedAddresses.isNotEmpty()) {
            for (address in storedAddresses) {
                // Stored entries have the form "<address>__garvelin__<guid>". An entry without the
                // separator has no second part and is only logged. When several entries map to the
                // same serial, the last one wins.
                val parts = Regex("[_][_]garvelin[_][_]").split(address, 0).toTypedArray()
                // parts[0] is the BLE address; entries whose address has no stored serial number
                // are skipped and never reach the map.
                val storedAddressSerial = BleMeterStorageManager.getSerialNumberForAddress(context, parts[0])

                if (storedAddressSerial != null) {
                    try {
                        ascensiaAddressObjects[storedAddressSerial] = Pair(parts[0], parts[1])
                    } catch (e: IndexOutOfBoundsException) {
                        logger.e("IndexOutOfBoundsException, stored ble address was : $address")
                    }
                }
            }

            //an address with the same serial number but a different guid means the device is active
            val destAddress = ascensiaAddressObjects[serialNumber]
            // If no stored entry carries this serial, or its guid matches the inactive device's
            // guid, the device stays inactive.
            if (destAddress != null && inactiveDeviceObj.guid != destAddress.second) {
                removeDeviceFromInactiveList(context, inactiveDeviceObj, inactiveDevices)
            }
        }
    }

    /**
     * Queries active meters outside the inactive guid set and the listed models, then narrows the
     * result in two passes: a newest-only pass across Accu-Chek BLE types while one is paired, and
     * a per-model pass that drops older entries of single-meter types.
     */
    fun getFilteredMeters(ctx: Context, inactiveDeviceGuids: Set<String>): List<GKMeter> {
        //exclude the listed meter models
        var filteredMeters = DatabaseHelper.getHelper(ctx).meterDao.queryBuilder()
            .where()
            .notIn("_id", inactiveDeviceGuids)
            .and().notIn("model", listOf("SimuTron6000", "N", "N POP", "Dummy device"))
            .and().eq("activelyUploaded", true).query()

        // The Accu-Chek pass runs once for each stored BLE address that maps to one of the five
        // Accu-Chek types and has a stored serial number.
        if(BlePairingUtility.isAccuChekPaired(ctx)) {
            for (address in AppPreferences.getBleMeters(ctx)) {
                if (
                    (BleMeterStorageManager.getSyncDeviceForAddress(
                        ctx,
                        address
                    ) == SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT ||
                    BleMeterStorageManager.getSyncDeviceForAddress(
                        ctx,
                        address
                    ) == SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT ||
                    BleMeterStorageManager.getSyncDeviceForAddress(
                        ctx,
                        address
                    ) == SyncDeviceType.ACCU_CHEK_GUIDE ||
                    BleMeterStorageManager.getSyncDeviceForAddress(
                        ctx,
                        address
                    ) == SyncDeviceType.ACCU_CHEK_GUIDE_ME ||
                    BleMeterStorageManager.getSyncDeviceForAddress(
                        ctx,
                        address
                    ) == SyncDeviceType.ACCU_CHEK_INSTANT) &&
                    BleMeterStorageManager.getSerialNumberForAddress(ctx, address) != null
                )
                {
                    // Only when the filtered list holds more than one meter of those five types is
                    // it reduced to the single most recently synced one.
                    if (getNumberOfSyncedAvivaConnects(filteredMeters) > 1) {
                        var newestMeterList = mutableListOf<GKMeter>()
                        var oldestMeterList = mutableListOf<GKMeter>()
                        var avivaConnectMeterList = mutableListOf<GKMeter>()
                        //sort aviva connect objects into their own list
                        for (meter in filteredMeters) {
                            if (meter.type == SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT.meterTypeId ||
                                meter.type == SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT.meterTypeId ||
                                meter.type == SyncDeviceType.ACCU_CHEK_GUIDE.meterTypeId ||
                                meter.type == SyncDeviceType.ACCU_CHEK_GUIDE_ME.meterTypeId ||
                                meter.type == SyncDeviceType.ACCU_CHEK_INSTANT.meterTypeId
                            ) {
                                avivaConnectMeterList.add(meter)
                            }
                        }

                        //filter down to the newest appearing object and push older objects to another list
                        for (meter in avivaConnectMeterList) {
                            // Trace: meters A(t=5), B(t=9), C(t=3) give newest A, then B replaces
                            // A (A to oldest), then C goes to oldest; only B survives. On equal
                            // times after() is false, so the earlier entry in the list is kept.
                            val checkMeter = newestMeterList.firstOrNull()
                            if (newestMeterList.isEmpty()) {
                                newestMeterList.add(meter)
                            } else if (meter.lastSyncTimestamp.after(checkMeter?.lastSyncTimestamp)) {
                                if (checkMeter != null) {
                                    oldestMeterList.add(checkMeter)
                                }
                                newestMeterList[0] = meter
                            } else {
                                oldestMeterList.add(meter)
                            }
                        }

                        //remove objects from filteredMeters that are in oldestMeterList, so only the newest object stays in the list
                        for (meter in oldestMeterList) {
                            filteredMeters.remove(meter)
                        }
                    }
                }
            }
        }

        // Removals go to a copy while the nested loops iterate the original list, which avoids
        // modifying a list during its own iteration.
        val filteredMetersNoDupes = ArrayList<GKMeter>()
        filteredMetersNoDupes.addAll(filteredMeters)

        for (meter in filteredMeters) {
            for (secondMeter in filteredMeters) {
                // Each meter is also compared with itself, which never removes anything because
                // before() is false for equal timestamps.
                if (secondMeter.model == meter.model) {
                    val multiMeters = ArrayList<SyncDeviceType>()
                    multiMeters.addAll(listOf(*SyncDeviceType.BLE_MULTI_METER_SUPPORT))
                    multiMeters.addAll(listOf(*SyncDeviceType.NFC_MULTI_METER_SUPPORT))
                    multiMeters.addAll(listOf(*SyncDeviceType.USB_MULTI_METER_SUPPORT))

                    val type = SyncDeviceType.fromString(secondMeter.referenceDeviceId)

                    // Example: two meters of the same model synced at t=10 and t=20 leave only the
                    // t=20 one, unless the older one's type is in a multi-meter support list, it
                    // has the Contour Next One BT model name, or it is an iGlucose meter. A null
                    // sync time on either side skips removal.
                    if (meter.lastSyncTimestamp != null && secondMeter.lastSyncTimestamp?.before(meter.lastSyncTimestamp) == true
                        && !multiMeters.contains(type)
                        && secondMeter.model != SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.uniqueName
                        && type != SyncDeviceType.SMART_METER_IGLUCOSE
                    ) {
                        filteredMetersNoDupes.remove(secondMeter)
                    }
                }
            }
        }

        filteredMeters = filteredMetersNoDupes
        return filteredMeters
    }

    /**
     * Returns active pumps outside the inactive set, with older duplicates of single-pump types
     * removed by dedupePumps.
     */
    private fun getFilteredPumps(ctx: Context, inactiveDevices: Set<String>): MutableList<GKPump> {
        val filteredPumps = DatabaseHelper.getHelper(ctx).pumpDao.queryBuilder()
            .where()
            .notIn("_id", inactiveDevices)
            .and().eq("activelyUploaded", true).query()

        filteredPumps.removeAll(dedupePumps(filteredPumps))

        return filteredPumps
    }

    /**
     * CGMs are filtered on softDeleted in the query and on isActivelyUploaded in memory, and then
     * every older entry sharing a referenceDeviceId is removed, with no multi-device exemption as
     * pumps and pens have.
     */
    private fun getFilteredCgms(ctx: Context, inactiveDevices: Set<String>): MutableList<GKCgm> {
        val filteredCgms = DatabaseHelper.getHelper(ctx).cgmDao.queryBuilder()
            .where()
            .notIn("_id", inactiveDevices)
            .and().eq("softDeleted", false).query()
            .filter { cgm -> cgm.isActivelyUploaded }.toMutableList()

        filteredCgms.removeAll(dedupe(filteredCgms))

        return filteredCgms
    }

    /**
     * Returns active pens outside the inactive set, with older duplicates of pen types that
     * support neither multiple BLE meters nor multiple NFC pens removed.
     */
    private fun getFilteredInsulinPens(ctx: Context, inactiveDevices: Set<String>): MutableList<GKInsulinPen> {
        val filteredPens = DatabaseHelper.getHelper(ctx).penDao.queryBuilder()
            .where()
            .notIn("_id", inactiveDevices)
            .and().eq("activelyUploaded", true).query()

        filteredPens.removeAll(dedupePens(filteredPens))

        return filteredPens
    }

    /**
     * Every non-deleted meter whose serial number is among the connected iGlucose serials is
     * reported as SMART_METER_IGLUCOSE, whatever type the row itself would identify as.
     */
    private fun getIGlucoseDevices(ctx: Context): List<SyncDeviceListModel> {
        val iGlucoseSerialNumbers = AppPreferences.getConnectedIGlucoseDevices(ctx)
        val iGlucoseDevice = DatabaseHelper.getHelper(ctx).meterDao.queryBuilder()
            .where()
            .eq("softDeleted", false).and()
            .`in`("serialNumber", iGlucoseSerialNumbers)
            .query().map {
                SyncDeviceListModel(
                    StoredSyncDeviceType(
                        ctx,
                        SyncDeviceType.SMART_METER_IGLUCOSE,
                        it.guid
                    ),
                    DateUtil.formatDateAsISO8601GmtString(it.lastSyncTimestamp)
                )
            }
        return iGlucoseDevice
    }

    /**
     * Returns the pens to drop; pens of multi-BLE-meter or multi-NFC-pen types are never included,
     * so all of their entries are kept.
     */
    private fun dedupePens(pens: Collection<GKInsulinPen>) : List<GKInsulinPen> {
        val dupes = ArrayList<GKInsulinPen>()
        val noMultipleSupportPens = ArrayList<GKInsulinPen>()

        for (pen in pens) {
            if (!SyncDeviceType.fromString(pen.referenceDeviceId_).supportsMultipleBleMeter() &&
                !SyncDeviceType.fromString(pen.referenceDeviceId_).supportsMultipleNfcInsulinPen()) {
                noMultipleSupportPens.add(pen)
            }
        }

        dupes.addAll(dedupe(noMultipleSupportPens))
        return dupes
    }

    //pumps without multiple NFC pump support only keep the most recently synced entry
    private fun dedupePumps(pumps: Collection<GKPump>) : List<GKPump> {
        val dupes = ArrayList<GKPump>()
        val noMultipleSupportPumps = ArrayList<GKPump>()

        for (pump in pumps) {
            if (!SyncDeviceType.fromString(pump.referenceDeviceId).supportsMultipleNfcPump()) {
                noMultipleSupportPumps.add(pump)
            }
        }

        dupes.addAll(dedupe(noMultipleSupportPumps))
        return dupes
    }

    /**
     * Returns every entry that has a newer entry with the same referenceDeviceId. Example: ids
     * X(t=1), X(t=5), X(t=3) return X(t=1) twice and X(t=3) once, so removeAll leaves X(t=5).
     * Entries with equal times are both kept, and a null time on either side never marks a
     * duplicate.
     */
    private fun <T : GKSyncDevice> dedupe(source: Collection<T>) : List<T> {
        val dupes = ArrayList<T>()
        for (device in source) {
            for (secondDevice in source) {
                if (secondDevice.referenceDeviceId == device.referenceDeviceId
                    && device.lastSyncTimestamp != null
                    && secondDevice.lastSyncTimestamp?.before(device.lastSyncTimestamp) ?: false
                ) {
                    dupes.add(secondDevice)
                }
            }
        }

        return dupes
    }

    @Suppress("UNCHECKED_CAST")
    private fun getSyncedDevicesForClass(ctx: Context, clazz: Class<out GKObject>) : List<GKObject> {

        // isAssignableFrom is true for GKInsulinPen itself and for any of its supertypes, and
        // those get the pen's differently named timestamp column.
        val lastSyncTimeStampColumnName = if (clazz.isAssignableFrom(GKInsulinPen::class.java)) {
            "lastSyncTimestamp_"
        } else {
            "lastSyncTimestamp"
        }
        // Results come newest first by last sync time and exclude soft-deleted rows and inactive
        // guids; the getInactiveDevices call here also prunes stale inactive entries for clazz.
        val objs = DatabaseHelper.getHelper(ctx).getDaoForClass(clazz as Class<GKObject>).queryBuilder()
            .orderBy(lastSyncTimeStampColumnName, false)
            .where()
            .notIn("_id", getInactiveDevices(ctx, clazz))
            .and()
            .eq("softDeleted", false)
            .query()
        return objs
    }

    /**
     * Counts meters whose type id belongs to any of the five Accu-Chek BLE types grouped under the
     * Aviva Connect name.
     */
    fun getNumberOfSyncedAvivaConnects(meters: List<GKMeter>) : Int {
        var avivaConnectMeterList = mutableListOf<GKMeter>()
        //sort aviva connect objects into their own list
        for (meter in meters) {
            if (meter.type == SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT.meterTypeId ||
                meter.type == SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT.meterTypeId ||
                meter.type == SyncDeviceType.ACCU_CHEK_GUIDE.meterTypeId ||
                meter.type == SyncDeviceType.ACCU_CHEK_GUIDE_ME.meterTypeId ||
                meter.type == SyncDeviceType.ACCU_CHEK_INSTANT.meterTypeId
            ) {
                avivaConnectMeterList.add(meter)
            }
        }
        return avivaConnectMeterList.size
    }

    /**
     * Returns the guids of all devices stored as inactive. When a device class is given, active
     * rows of that class are checked first, and inactive entries that no longer hold are removed
     * from preferences and from the returned set. Any other class, or null, skips the checks and
     * returns the stored list as is.
     */
    fun getInactiveDevices(ctx: Context, checkIfInactiveClass: Class<*>? = null) : Set<String> {
        val inactiveDevices = AppPreferences.getAllInactiveDevices(ctx)
        val inactiveDevicesList = inactiveDevices.toMutableList()

        if (checkIfInactiveClass != null) {
            val devicesToCheck: List<CheckInactiveDevice>?

            when (checkIfInactiveClass) {
                GKMeter::class.java -> {
                    devicesToCheck = DatabaseHelper.getHelper(ctx).meterDao.queryBuilder().where()
                        .notIn("model", listOf("SimuTron6000", "N", "N POP", "Dummy device"))
                        .and().eq("activelyUploaded", true).query().map { CheckInactiveDevice(it.guid, it.lastSyncTimestamp?.time
                        ?: -1, it.serialNumber ?: "") }
                }
                GKInsulinPen::class.java -> {
                    devicesToCheck = DatabaseHelper.getHelper(ctx).penDao.queryBuilder().where()
                        .eq("activelyUploaded", true).query().map { CheckInactiveDevice(it.guid, it.lastSyncTimestamp?.time
                        ?: -1, it.serialNumber ?: "") }
                }
                GKPump::class.java -> {
                    devicesToCheck = DatabaseHelper.getHelper(ctx).pumpDao.queryBuilder().where()
                        .eq("activelyUploaded", true).query().map { CheckInactiveDevice(it.guid, it.lastSyncTimestamp?.time
                        ?: -1, it.serialNumber ?: "") }
                }
                GKCgm::class.java -> {
                    devicesToCheck = DatabaseHelper.getHelper(ctx).cgmDao.queryBuilder().where()
                        .eq("activelyUploaded", true).query().map { CheckInactiveDevice(it.guid, it.lastSyncTimestamp?.time
                        ?: -1, it.serialNumber ?: "") }
                }
                else -> devicesToCheck = null
            }

            // Only active rows that already appear in the inactive list are examined.
            devicesToCheck?.forEach { gkObject ->
                val existingInactiveDevice = inactiveDevicesList.find { it.guid == gkObject.guid }
                existingInactiveDevice?.let {
                    val inactiveTimestamp = it.timestamp
                    // A device that synced after it was marked inactive is reactivated. Example:
                    // marked inactive at 1000 and last synced at 2000 gives removal; a row with no
                    // sync time maps to -1 and falls through to the serial check.
                    if (inactiveTimestamp != null && gkObject.timestamp > 0
                        && inactiveTimestamp.toLong() < gkObject.timestamp) {
                        removeDeviceFromInactiveList(ctx, it, inactiveDevicesList)
                    } else {
                        // Rows that are not reactivated by time get the serial-number check, which
                        // reactivates them when another guid owns the same serial in the stored
                        // BLE entries.
                        checkInactiveDeviceBySerialNumber(ctx, it, gkObject.serialNumber, inactiveDevicesList)
                    }
                }
            }
        }

        return inactiveDevicesList.map { it.guid }.toSet()
    }

    /**
     * Minimal view of a database row for the inactive checks: the sync time is in epoch
     * milliseconds or -1 when absent, and a missing serial becomes an empty string.
     */
    data class CheckInactiveDevice(
            val guid: String,
            val timestamp: Long,
            val serialNumber: String
    )

    /**
     * Keeps preferences and the caller's working list consistent, so later checks in the same pass
     * no longer see the removed entry.
     */
    private fun removeDeviceFromInactiveList(context: Context,
                                             inactiveDeviceObj: InactiveDevice,
                                             inactiveDevices: MutableList<InactiveDevice>) {
        AppPreferences.removeInactiveDevice(context, inactiveDeviceObj.guid)
        inactiveDevices.remove(inactiveDeviceObj)
    }

    /**
     * Arrays use identity equality in generated data-class methods, so equals and hashCode are
     * written out to compare array contents.
     */
    data class ProcessDevicesResult(
        val types: Array<String>,
        val guids: ArrayList<String>,
        val alreadyPairedDialog: Boolean,
        val selectedDeviceTypes: Array<SelectedDeviceType>
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ProcessDevicesResult

            if (!types.contentEquals(other.types)) return false
            if (guids != other.guids) return false
            if (alreadyPairedDialog != other.alreadyPairedDialog) return false
            if (!selectedDeviceTypes.contentEquals(other.selectedDeviceTypes)) return false

            return true
        }

        /**
         * Combines the content hash of types, the hash of guids and the flag with the usual factor
         * of 31.
         */
        override fun hashCode(): Int {
            var result = types.contentHashCode()
            result = 31 * result + guids.hashCode()
            result = 31 * result + alreadyPairedDialog.hashCode()
            return result
        }
    }

    @Suppress("DEPRECATION")
    fun processRequestedDevices(context: Context, data: Intent, performProcessing: Boolean): ProcessDevicesResult {
        val types = data.getStringArrayExtra("deviceList") ?: arrayOf()

        val guids = data.getStringArrayExtra("guids") ?: arrayOf()

        // From API 33 (TIRAMISU) the typed getSerializableExtra overload is used; older versions
        // use the untyped call with a safe cast, which yields null for a wrong type.
        val selectedDeviceTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data.getSerializableExtra("selectedDeviceTypeList", Array<SelectedDeviceType>::class.java)
        } else {
            data.getSerializableExtra("selectedDeviceTypeList") as? Array<SelectedDeviceType>
        }

        var alreadyPairedDialog = false
        var bleFensalorGuids = ArrayList<String>()

        if (performProcessing) {
            for ((i, type) in types.withIndex()) {
                // guids is matched to types by position; a shorter guids array gives null and
                // skips the transfer-type move.
                val guid = guids.getOrNull(i)

                // A BLE Accu-Chek type is skipped when one is already paired, and the caller is
                // told to show the already-paired dialog instead.
                if (SyncDeviceType.isBleAccuChek(SyncDeviceType.fromString(type)) && BlePairingUtility.isAccuChekPaired(context)) {
                    alreadyPairedDialog = true
                    continue
                } else {
                    val newGuid = DatabaseHelper.getNewGuid()
                    guid?.let {
                        // Any multi-device transfer type stored under the guid from the Intent is
                        // moved to the new guid.
                        val transferType = AppPreferences.getMultiDeviceTransferType(context, it)
                        if (transferType != null) {
                            AppPreferences.setMultiDeviceTransferType(context, transferType, newGuid)

                            // clear the entry stored under the old guid
                            AppPreferences.setMultiDeviceTransferType(context, null, it)
                        }
                    }

                    val syncDeviceType = SyncDeviceType.fromString(type)
                    // Only types that ask for a selected-device record are stored as devices.
                    if (syncDeviceType.shouldCreateGKSelectedDevice()) {
                        val storedSyncDevice = StoredSyncDeviceType(context, syncDeviceType, newGuid)
                        SyncDeviceStorageManager.putDevice(context, storedSyncDevice)
                    }

                    // Only guids for multi-BLE-meter or Fensalor types are returned. These are the
                    // new guids, not the ones from the intent.
                    if (syncDeviceType.supportsMultipleBleMeter() || syncDeviceType.fensalorDeviceType != null) {
                        bleFensalorGuids.add(newGuid)
                    }
                }
            }

            try {
                // Delete mode removes the filtered meters and pens from stored devices and prunes
                // pumps and CGMs; a database SQLException is printed and the result is still
                // returned.
                processDevices(context, true)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        return ProcessDevicesResult(types, bleFensalorGuids, alreadyPairedDialog, selectedDeviceTypes ?: arrayOf())
    }

    /**
     * For known Bluetooth types that are neither Fensalor nor Accu-Chek, binds the stored BLE
     * entry of the last-used address to this guid. Every other known type except NO_METER is
     * removed from stored devices. The storedDevices argument is not read here.
     */
    fun processSyncDeviceAfterSync(ctx: Context, storedSyncDeviceType: StoredSyncDeviceType, storedDevices: List<SyncDeviceType>) {
        val syncDeviceType = storedSyncDeviceType.syncDeviceType
        val guid = storedSyncDeviceType.guid
        if (syncDeviceType == null) {
            logger.e("Found unknown device type: ")
        } else if (syncDeviceType == SyncDeviceType.NO_METER) {
            logger.w("Got NO_METER")
        } else if (syncDeviceType.fensalorDeviceType == null && syncDeviceType.doesUseBluetooth(ctx, guid ?: "") && !SyncDeviceType.isAccuChek(syncDeviceType)) {
            val lastBleAddresses = AppPreferences.getBleMeters(ctx)
            // The stored entries are copied with toList before iterating, because the loop body
            // rewrites those same preference entries.
            lastBleAddresses.toList().forEach {
                val storedBleAddress = StoredBleAddress(ctx, it)
                val storedAddress = storedBleAddress.address
                // An entry qualifies only when its address is the last BLE address for this type,
                // is not yet marked deleted, maps to this type, and this guid is not already
                // recorded as synced for the type.
                if (storedAddress == BleMeterStorageManager.getLastBleAddress(ctx, syncDeviceType) &&
                    !BleMeterStorageManager.isAddressDeleted(ctx, storedAddress) &&
                    !BleMeterStorageManager.getSyncedGuid(ctx, syncDeviceType).contains(guid) &&
                    BleMeterStorageManager.getSyncDeviceForAddress(ctx, it) == syncDeviceType
                ) {
                    SyncDeviceStorageManager.removeDevice(ctx, storedSyncDeviceType.syncDeviceType)
                    val storedSyncDevice = StoredSyncDeviceType(ctx, syncDeviceType, guid)
                    BleMeterStorageManager.putAddressToDeleted(ctx, storedAddress)
                    // Clearing the last address and marking it deleted keep the same address from
                    // being rebound on a later entry or a later call.
                    BleMeterStorageManager.putLastBleAddress(ctx, syncDeviceType, "")
                    BleMeterStorageManager.putGuidToSynced(ctx, storedSyncDevice)
                    BleMeterStorageManager.replaceBleMeterGuid(ctx, storedBleAddress, guid)
                    SyncDeviceStorageManager.storeGuidForDevice(ctx, storedSyncDevice)
                    // The guid that the StoredBleAddress carried is unlinked from the type once
                    // the new guid has been stored.
                    SyncDeviceStorageManager.removeDeviceGuid(ctx, StoredSyncDeviceType(ctx, syncDeviceType, storedBleAddress.guid))
                    storedSyncDeviceType.serialNumber?.apply {
                        BleMeterStorageManager.putSerialNumberForAddress(ctx, storedAddress, this)
                    }
                }
            }
        } else {
            // Reached for Fensalor, non-Bluetooth and Accu-Chek types.
            SyncDeviceStorageManager.removeDevice(ctx, syncDeviceType)
        }
    }

    fun shouldShowUploaderTutorial(ctx: Context, syncDeviceType: SyncDeviceType): Boolean {
        // shown for non-test uploaders, and for microcontrollers when the user can't order hardware
        return !syncDeviceType.isTestDevice()
                && (syncDeviceType.transportType == TransportType.UPLOADER
                || (!UserUtil.canOrderHardware(ctx) && syncDeviceType.transportType == TransportType.MICROCONTROLLER))
    }

    /**
     * Finds the device-list entry for a sync type; the Contour Next One BT goes by a fixed name,
     * while other types are looked up by the selected device's reference id and fall back to the
     * type name when there is no selected device or no match.
     */
    fun getDeviceFromSyncDeviceType(deviceList: DeviceList, selectedDevice: GKSelectedDevice?, syncDeviceType: SyncDeviceType): DeviceList.Device? {
        return if (syncDeviceType == SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT) {
            // the BT variant is looked up under the Contour Next One entry
            deviceList.getForName(SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE.toString())
        } else {
            selectedDevice?.let {
                deviceList.getForId(it.referenceDeviceId)
            } ?: deviceList.getForName(syncDeviceType.toString())
        }
    }

    /**
     * Returns, for each category, one synced device with its resolved type. Entries are sorted by
     * transport type; if the first is not CLOUD, the most recently synced entry of the whole list
     * wins, cloud entries included, and otherwise the most recent CLOUD entry. Any category other
     * than cgm, pump, meter or insulin_pen throws.
     */
    @Suppress("UNCHECKED_CAST")
    fun getLatestSyncedDeviceMapByPriority(
        context: Context,
        categoryList: List<String>
    ): Map<String, Pair<GKSyncDevice, SyncDeviceType>> {
        val map = HashMap<String, List<Pair<GKSyncDevice, SyncDeviceType>>>(categoryList.size)
        val category2SyncDevicesMap = HashMap<String, Pair<GKSyncDevice, SyncDeviceType>>(categoryList.size)
        categoryList.forEach { category ->
            val clazz: Class<out GKObject> = when(category) {
                "cgm" -> GKCgm::class.java
                "pump" -> GKPump::class.java
                "meter" -> GKMeter::class.java
                "insulin_pen" -> GKInsulinPen::class.java
                else -> throw Exception("Unknown category provided!!")
            }
            // Rows of unknown reference id get a second try through the device-list entry's name;
            // rows still NO_METER are dropped.
            val allSyncedDevices = (getSyncedDevicesForClass(context, clazz) as List<GKSyncDevice>).mapNotNull {
                var syncDeviceType = SyncDeviceType.fromString(it.referenceDeviceId)

                if (syncDeviceType == SyncDeviceType.NO_METER) {
                    val deviceListDevice = it.referenceDeviceId?.let { referenceDeviceId ->
                        DeviceListManager.getOrEmpty(context).getForId(referenceDeviceId)
                    }
                    if (deviceListDevice != null) {
                        syncDeviceType = SyncDeviceType.fromString(deviceListDevice.name)
                    }
                }

                if (syncDeviceType != SyncDeviceType.NO_METER) Pair(it, syncDeviceType) else null
            }

            // Sorting by transportType puts the highest-priority transport first, and only that
            // first element decides which branch below applies.
            map[category] = allSyncedDevices.sortedBy { it.second.transportType }
        }

        categoryList.forEach { category ->
            val list = map[category]

            if (list != null) {
                val first = list.firstOrNull()
                if (first != null && first.second.transportType != TransportType.CLOUD) {
                    // In descending order, rows with a null last sync time sort after all dated
                    // rows, so they are picked only when no row has a time.
                    category2SyncDevicesMap[category] = list.sortedByDescending { it.first.lastSyncTimestamp }.first()
                } else if (list.isNotEmpty()) {
                    category2SyncDevicesMap[category] = list.filter { it.second.transportType == TransportType.CLOUD }
                        .sortedByDescending { it.first.lastSyncTimestamp }.first()
                }
            }
        }

        return category2SyncDevicesMap
    }

    /**
     * Same selection as getLatestSyncedDeviceMapByPriority, but over stored selected devices
     * ordered by updatedAt, with the category taken from the matching device-list entry's
     * primaryType rather than from a database class.
     */
    fun getLatestSelectedDeviceMapByPriority(
        context: Context,
        categoryList: List<String>
    ): Map<String, Pair<GKSelectedDevice, SyncDeviceType>> {
        val map = HashMap<String, List<Pair<GKSelectedDevice, SyncDeviceType>>>(categoryList.size)
        val category2SyncDevicesMap = HashMap<String, Pair<GKSelectedDevice, SyncDeviceType>>(categoryList.size)
        val deviceList = DeviceListManager.getOrEmpty(context)

        // Selected devices whose type is NO_METER or that have no device-list entry are dropped; a
        // null result from storage gives an empty list.
        val selectedDevices =
            SyncDeviceStorageManager.getSelectedDevices(context)?.mapNotNull {
                val syncDeviceType = SyncDeviceType.fromString(it.referenceDeviceId)

                if (syncDeviceType != SyncDeviceType.NO_METER) {
                    val device = getDeviceFromSyncDeviceType(deviceList, it, syncDeviceType)

                    device?.let { d -> Pair(it, d) }
                } else {
                    null
                }
            } ?: emptyList()

        // A category with no matching selected devices gets an empty list and so no entry in the
        // result.
        categoryList.forEach { category ->
            val allSelectedDevices = selectedDevices
                .filter { it.second.primaryType == category }
                .sortedBy { SyncDeviceType.fromString(it.first.referenceDeviceId).transportType }
                .map { Pair(it.first, SyncDeviceType.fromString(it.first.referenceDeviceId)) }

            map[category] = allSelectedDevices
        }

        // cloud devices are only returned when the highest priority entry is a cloud device
        categoryList.forEach { category ->
            val list = map[category]

            if (list != null) {
                val first = list.firstOrNull()
                if (first != null && first.second.transportType != TransportType.CLOUD) {
                    category2SyncDevicesMap[category] = list.sortedByDescending { it.first.updatedAt }.first()
                } else if (list.isNotEmpty()) {
                    category2SyncDevicesMap[category] = list.filter { it.second.transportType == TransportType.CLOUD }
                        .sortedByDescending { it.first.updatedAt }.first()
                }
            }
        }

        return category2SyncDevicesMap
    }

    /**
     * Category lists for the glucose and insulin device groups, in the string form that both
     * priority-map methods accept as categoryList.
     */
    val GLUCOSE_DEVICE_CATEGORIES = listOf("cgm", "meter")

    val INSULIN_DEVICE_CATEGORIES = listOf("pump", "insulin_pen")
}
