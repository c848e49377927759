/*
 * Models one insulin pen as a synced device record that exists in three forms: an ORMLite row in
 * the insulin_pens table, a JSON object built through the inner GKInsulinPenGson class, and a
 * Parcelable created through CREATOR. Outgoing JSON is produced by getGsonFields, which copies the
 * fields into a fresh DTO, turns the dates into ISO 8601 GMT strings and nulls the fields that
 * must stay local. Both getJsonElement and toGson go through getGsonFields. Incoming JSON takes
 * the reverse path through the GKInsulinPenGson constructor, which parses the date strings back
 * and fills defaults for missing values.
 */
package com.garvelin.data.gkmodels.pens

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.Gsonable
import com.garvelin.data.gkmodels.SourceType
import com.garvelin.util.DateUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel

@EasyCopy
@EasyParcel
@DatabaseTable(tableName = GKInsulinPen.TABLE_NAME)
class GKInsulinPen : GKObject, GKSyncDevice {

    /**
     * Used for pens created locally and by ORMLite, which needs a no-argument constructor to build
     * objects from rows. It fills the strings with empty strings and the counters with 0, so a
     * fresh pen has no null serial number or reference id.
     */
    constructor() {
        supportedDataTypes = INSULIN_PEN
        referenceDeviceId_ = ""
        nextIndex = 0
        serialNumber_ = ""
        userId = ""
        deviceVersion = ""
        clientDeviceOffset = 0
    }

    override fun getReferenceDeviceId(): String? {
        return referenceDeviceId_
    }

    override fun getSourceType(): SourceType {
        return SourceType.BG_METER
    }

    override fun getBrand(): String? {
        return null
    }

    override fun getModel(): String? {
        return null
    }

    override fun getSerialNumber(): String? {
        return serialNumber_
    }

    override fun getLastSyncTimestamp(): Date? {
        return lastSyncTimestamp_
    }

    override fun isActivelyUploaded(): Boolean {
        return activelyUploaded
    }

    @JvmField
    @DatabaseField(columnName = USER_ID_NAME)
    var userId: String? = null

    @JvmField
    @DatabaseField(columnName = REFERENCE_DEVICE_ID_NAME)
    @SerializedName(REFERENCE_DEVICE_ID_JSON_NAME)
    var referenceDeviceId_: String? = null

    /**
     * Kept only on the device. Outgoing JSON nulls it, and incoming JSON that lacks it leaves it
     * at 0.
     */
    @JvmField
    @DatabaseField(columnName = NEXT_INDEX_NAME)
    var nextIndex: Int = 0

    @JvmField
    @DatabaseField(columnName = SERIAL_NUMBER_NAME)
    @SerializedName(SERIAL_NUMBER_JSON_NAME)
    var serialNumber_: String? = null

    /**
     * Uses the JSON name constant as its column name, so both the column and the JSON key are
     * deviceVersion.
     */
    @JvmField
    @DatabaseField(columnName = DEVICE_VERSION_JSON_NAME)
    @SerializedName(DEVICE_VERSION_JSON_NAME)
    var deviceVersion: String? = null

    @JvmField
    @DatabaseField(columnName = CLIENT_DEVICE_OFFSET_NAME)
    var clientDeviceOffset: Int = 0

    /**
     * DATE_LONG stores the date as epoch milliseconds. In JSON it travels as an ISO 8601 GMT
     * string.
     */
    @JvmField
    @DatabaseField(columnName = FIRST_SYNC_DATE_NAME, dataType = DataType.DATE_LONG)
    var firstSyncDate: Date? = null

    @JvmField
    @DatabaseField(columnName = LAST_SYNC_TIMESTAMP_NAME, dataType = DataType.DATE_LONG)
    @SerializedName(LAST_SYNC_TIMESTAMP_JSON_NAME)
    var lastSyncTimestamp_: Date? = null

    @JvmField
    @DatabaseField(columnName = RECALLED_TIMESTAMP_NAME, dataType = DataType.DATE_LONG)
    @SerializedName(RECALLED_TIMESTAMP_JSON_NAME)
    var recalledTimestamp: Date? = null

    /**
     * The column default TRUE matches the Kotlin default. However, an incoming JSON object without
     * activelyUploaded ends up false, because the Gson class declares that field as a non-null
     * Boolean defaulting to false.
     */
    @JvmField
    @DatabaseField(columnName = ACTIVELY_UPLOADED, defaultValue = "TRUE")
    var activelyUploaded: Boolean = true

    @JvmField
    @DatabaseField(columnName = CLOUD_CONNECTION_NAME, defaultValue = "FALSE")
    var cloudConnection: Boolean = false

    /**
     * This is non-null with no initializer, so every constructor must assign it. Both the column
     * default and the fallback for missing JSON are INSULIN_PEN.
     */
    @JvmField
    @DatabaseField(columnName = SUPPORTED_DATA_TYPES_NAME, defaultValue = INSULIN_PEN)
    var supportedDataTypes: String

    @JvmField
    @DatabaseField(columnName = LAST_READ_RECORD_JSON_NAME)
    @SerializedName(LAST_READ_RECORD_JSON_NAME)
    var lastReadRecord: Int? = null

    @JvmField
    @DatabaseField(columnName = HIDDEN_NAME, defaultValue = "FALSE")
    @SerializedName(HIDDEN_NAME)
    var hidden: Boolean = false

    /**
     * The pen acts as its own data source, identified by the guid it inherits from GKObject.
     */
    override fun getSource(): String {
        return guid
    }

    /**
     * Declared inner, so it can only be created from a GKInsulinPen instance, as getJsonElement
     * and toGson do. Its nullable nextIndex, cloudConnection and supportedDataTypes let
     * getGsonFields blank those values.
     */
    inner class GKInsulinPenGson : GKObjectGson(), Gsonable<GKInsulinPen?> {
        var referenceDeviceId: String? = null

        var userId: String? = null

        var nextIndex: Int? = 0

        var serialNumber: String? = null

        var clientDeviceOffset: Int = 0

        var activelyUploaded: Boolean = false

        var cloudConnection: Boolean? = false

        /**
         * The date fields are plain strings here. DateUtil converts them to and from Date in ISO
         * 8601 GMT form.
         */
        var lastSyncTimestamp: String? = null

        var firstSyncDate: String? = null

        var supportedDataTypes: String? = INSULIN_PEN

        var deviceVersion: String? = null

        var recalledTimestamp: String? = null

        var lastReadRecord: Int? = null

        var hidden: Boolean = false
    }

    /**
     * The base class copies the GKObject fields into the DTO first, and then each pen field is
     * copied over. Gson omits null fields by default, so every field set to null here is absent
     * from the resulting JSON tree.
     */
    private fun getGsonFields(context: Context, data: GKInsulinPenGson): GKInsulinPenGson {
        super.getGsonFields(data)
        data.referenceDeviceId = referenceDeviceId_
        // nextIndex, userId, cloudConnection, supportedDataTypes and syncTimestamp are never written out
        data.nextIndex = null
        data.serialNumber = serialNumber_
        data.userId = null
        data.firstSyncDate = DateUtil.formatDateAsISO8601GmtString(firstSyncDate)
        data.lastSyncTimestamp = DateUtil.formatDateAsISO8601GmtString(lastSyncTimestamp_)
        data.recalledTimestamp = DateUtil.formatDateAsISO8601GmtString(recalledTimestamp)
        data.clientDeviceOffset = clientDeviceOffset
        data.activelyUploaded = activelyUploaded
        data.cloudConnection = null
        data.supportedDataTypes = null
        data.lastReadRecord = lastReadRecord
        data.deviceVersion = deviceVersion
        data.hidden = hidden
        // syncTimestamp is filled by super.getGsonFields, so it has to be cleared after that call
        // and not before it.
        data.syncTimestamp = null
        return data
    }

    override fun getJsonElement(context: Context): JsonElement {
        // The explicit class argument makes Gson serialize by the DTO's declared type.
        return Gson().toJsonTree(getGsonFields(context, GKInsulinPenGson()), GKInsulinPenGson::class.java)
    }

    override fun toGson(context: Context): GKObjectGson {
        return getGsonFields(context, GKInsulinPenGson())
    }

    /**
     * supportedDataTypes is set before super.fromGson to meet the non-null rule, and it is
     * assigned again from the DTO at the end. Because outgoing JSON drops several fields, a round
     * trip through getJsonElement and back gives nextIndex 0, userId null, cloudConnection false
     * and supportedDataTypes INSULIN_PEN, whatever the original pen held.
     */
    constructor(gson: GKInsulinPenGson) {
        supportedDataTypes = INSULIN_PEN
        super.fromGson(gson)
        referenceDeviceId_ = gson.referenceDeviceId
        nextIndex = if (gson.nextIndex != null) gson.nextIndex!! else 0
        serialNumber_ = gson.serialNumber
        userId = gson.userId
        clientDeviceOffset = gson.clientDeviceOffset
        firstSyncDate = DateUtil.parseDateFromISO8601GmtString(gson.firstSyncDate)
        lastSyncTimestamp_ = DateUtil.parseDateFromISO8601GmtString(gson.lastSyncTimestamp)
        recalledTimestamp = DateUtil.parseDateFromISO8601GmtString(gson.recalledTimestamp)
        deviceVersion = gson.deviceVersion
        activelyUploaded = gson.activelyUploaded
        cloudConnection = gson.cloudConnection ?: false
        supportedDataTypes = gson.supportedDataTypes ?: INSULIN_PEN
        lastReadRecord = gson.lastReadRecord
        hidden = gson.hidden
    }

    @SuppressWarnings("CheckReturnValue")
    constructor(parcel: Parcel) {
        // Only this non-null field is assigned here. createFromParcel reaches this constructor.
        supportedDataTypes = INSULIN_PEN
    }

    companion object {
        const val TABLE_NAME: String = "insulin_pens"
        const val USER_ID_NAME: String = "userId"
        /**
         * The column names for the reference id, serial number and last sync timestamp end with an
         * underscore to match the property names. Their JSON names drop the underscore.
         */
        const val REFERENCE_DEVICE_ID_NAME: String = "referenceDeviceId_"
        const val REFERENCE_DEVICE_ID_JSON_NAME: String = "referenceDeviceId"
        const val NEXT_INDEX_NAME: String = "nextIndex"
        const val SERIAL_NUMBER_NAME: String = "serialNumber_"
        const val SERIAL_NUMBER_JSON_NAME: String = "serialNumber"
        const val INSULIN_PEN: String = "insulin_pen"
        const val CLIENT_DEVICE_OFFSET_NAME: String = "clientDeviceOffset"
        const val LAST_SYNC_TIMESTAMP_NAME: String = "lastSyncTimestamp_"
        const val LAST_SYNC_TIMESTAMP_JSON_NAME: String = "lastSyncTimestamp"
        const val ACTIVELY_UPLOADED: String = "activelyUploaded"
        const val CLOUD_CONNECTION_NAME: String = "cloudConnection"
        const val SUPPORTED_DATA_TYPES_NAME: String = "supportedDataTypes"
        const val FIRST_SYNC_DATE_NAME: String = "firstSyncDate"
        const val DEVICE_VERSION_JSON_NAME: String = "deviceVersion"
        const val RECALLED_TIMESTAMP_NAME: String = "recalledTimestamp"
        const val RECALLED_TIMESTAMP_JSON_NAME: String = "recalledTimestamp"
        const val LAST_READ_RECORD_JSON_NAME: String = "lastReadRecord"
        const val HIDDEN_NAME: String = "hidden"

        @JvmField
        val CREATOR: Parcelable.Creator<GKInsulinPen?> = object : Parcelable.Creator<GKInsulinPen?> {
            public override fun createFromParcel(source: Parcel): GKInsulinPen {
                return GKInsulinPen(source)
            }

            public override fun newArray(size: Int): Array<GKInsulinPen?> {
                return arrayOfNulls<GKInsulinPen>(size)
            }
        }
    }
}
