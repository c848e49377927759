/*
 * Represents a chosen sync device type with an optional GUID and serial number, and converts it to
 * and from a stored string and to a GKSelectedDevice. The first constructor uses the given GUID or
 * makes a new one, registers it with SyncDeviceStorageManager, and then looks up the serial in the
 * device tables. The string constructor parses the stored form. For a bare Bluetooth type that is
 * not Accu-Chek, it searches the meter table by name or model to recover an earlier GUID and
 * serial, or it creates and stores a new GUID. toString writes the form that the string
 * constructor reads back.
 */
package com.garvelin.localpersistence

import android.content.Context

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKSelectedDevice
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.gkmodels.pumps.GKPump
import com.garvelin.syncdevicetypes.SyncDeviceType

import java.sql.SQLException

/**
 * Serialises as "<type>__garvelin__<guid>" when the type supports multiple BLE meters, otherwise as
 * the bare type string; the string constructor reads both forms back.
 */
class StoredSyncDeviceType {
    private var mContext: Context? = null
    var syncDeviceType: SyncDeviceType? = null
    var serialNumber: String? = null
    var guid: String? = null

    /**
     * When no GUID is given, a new one is generated unless the type is Accu-Chek or generateGuid
     * is false. Context must be non-null whenever a GUID ends up set, because the serial lookup
     * dereferences it.
     */
    @JvmOverloads
    constructor(context: Context?, syncDeviceType: SyncDeviceType?, guid: String?, generateGuid: Boolean = true) {
        mContext = context
        this.syncDeviceType = syncDeviceType

        var newGuid = guid
        if (newGuid == null && !SyncDeviceType.isAccuChek(syncDeviceType) && generateGuid) {
            newGuid = DatabaseHelper.getNewGuid()
            // The nested instance receives the new GUID, so it does not generate another one and
            // the recursion stops after one level.
            SyncDeviceStorageManager.storeGuidForDevice(mContext, StoredSyncDeviceType(context, this.syncDeviceType, newGuid))
        }

        if (newGuid != null) {
            serialNumber = getSerialForGuid(context!!, newGuid)
        }
        this.guid = newGuid
    }

    constructor(context: Context?, bulkedString: String) {
        // SPLITTER is a regex matching this same literal, so "X__garvelin__abc" splits into type "X"
        // and GUID "abc".
        if (bulkedString.contains("__garvelin__")) {
            mContext = context
            syncDeviceType = SyncDeviceType.fromString(bulkedString.split(SPLITTER.toRegex()).toTypedArray()[0])
            guid = bulkedString.split(SPLITTER.toRegex()).toTypedArray()[1]
        } else {
            // Without the separator, split returns the whole string, so element 0 is the bare type
            // name.
            val syncDeviceType = SyncDeviceType.fromString(bulkedString.split(SPLITTER.toRegex()).toTypedArray()[0])
            mContext = context
            this.syncDeviceType = syncDeviceType
            guid = null

            // now, we need to check the meter table to see if we had a previous GUID
            if (syncDeviceType !== SyncDeviceType.NO_METER &&
                    syncDeviceType.usesBluetooth() &&
                    !SyncDeviceType.isAccuChek(syncDeviceType)) {
                var meter: GKMeter? = null
                var queryFailed = false
                try {
                    // Compares the type's uniqueName against either the name or the model column
                    // and takes the first matching row.
                    meter = DatabaseHelper.getHelper(context!!).meterDao.queryBuilder().where().eq("name", syncDeviceType.uniqueName).or().eq("model", syncDeviceType.uniqueName).queryForFirst()
                } catch (e: SQLException) {
                    e.printStackTrace()
                    queryFailed = true
                }

                if (meter != null) { // found the previous device and last serial number
                    guid = meter.guid
                    serialNumber = meter.serialNumber
                }

                // A failed query leaves guid null but skips generation, so a database error does
                // not lead to a new GUID here.
                if (guid == null && !queryFailed) { // create a new GUID for this thing
                    val newGuid = DatabaseHelper.getNewGuid()
                    val newStoredSyncDeviceType = StoredSyncDeviceType(context, syncDeviceType, newGuid)
                    SyncDeviceStorageManager.storeGuidForDevice(context, newStoredSyncDeviceType)
                    // The device is removed and then put back as the instance that holds the new
                    // GUID.
                    SyncDeviceStorageManager.removeDevice(context, syncDeviceType)
                    SyncDeviceStorageManager.putDevice(context, newStoredSyncDeviceType)
                    guid = newGuid
                } else if (guid != null) {
                    SyncDeviceStorageManager.storeGuidForDevice(context, StoredSyncDeviceType(context, syncDeviceType, guid))
                }
            }
        }
    }

    /**
     * Searches the meter, CGM, pump and pen tables in that order by _id and returns the first
     * non-null serial. An SQLException in one table is printed and the search moves on to the
     * next. Returns null when no table has a serial.
     */
    fun getSerialForGuid(context: Context, guid: String): String? {
        var serial: String? = null

        val meter: GKMeter?
        try {
            meter = DatabaseHelper.getHelper(context).meterDao.queryBuilder().where().eq("_id", guid).queryForFirst()
            serial = meter?.serialNumber
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        if (serial == null) {
            val cgm: GKCgm?
            try {
                cgm = DatabaseHelper.getHelper(context).cgmDao.queryBuilder().where().eq("_id", guid).queryForFirst()
                serial = cgm?.serialNumber
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

        if (serial == null) {
            val pump: GKPump?
            try {
                pump = DatabaseHelper.getHelper(context).pumpDao.queryBuilder().where().eq("_id", guid).queryForFirst()
                serial = pump?.serialNumber
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

        if (serial == null) {
            val pen: GKInsulinPen?
            try {
                pen = DatabaseHelper.getHelper(context).penDao.queryBuilder().where().eq("_id", guid).queryForFirst()
                serial = pen?.serialNumber
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

        return serial
    }

    fun toGKSelectedDevice(): GKSelectedDevice {
        val device = GKSelectedDevice()
        device.referenceDeviceId = syncDeviceType.toString()
        device.guid = guid
        device.serialNumber = serialNumber
        // Requires syncDeviceType to be set; the connection type comes from its transport type.
        device.connectionType = GKSelectedDevice.ConnectionType.fromTransportType(syncDeviceType!!.transportType)
        return device
    }

    override fun toString(): String {
        // For example, a multi-meter type X with GUID abc gives "X__garvelin__abc". Other types
        // drop the GUID here, and the string constructor may recover it from the meter table.
        if (syncDeviceType!!.supportsMultipleBleMeter()) {
            return String.format("%s__garvelin__%s", syncDeviceType, guid)
        } else {
            return syncDeviceType!!.toString()
        }
    }

    companion object {
        /**
         * Regex form of the separator; the bracketed underscores match literal underscores when
         * passed to toRegex.
         */
        @JvmField
        var SPLITTER: String = "[_][_]garvelin[_][_]"
    }
}
