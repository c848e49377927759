/*
 * Models one alarm or error event reported by an insulin pen, linked to its pen through
 * insulinPenGuid and stored in the insulin_pen_alarms table. The nested Type enum lists the known
 * alarm kinds, each with the string used in JSON. getGsonFields copies the fields into
 * GKInsulinPenAlarmGson, turning type into its string value and the timestamp into an ISO 8601 GMT
 * string. The GKInsulinPenAlarmGson constructor reverses that mapping and logs any type string it
 * cannot match. Parcel support comes from GKObject's parcel constructor.
 */
package com.garvelin.data.gkmodels.pens

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.Gsonable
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
@DatabaseTable(tableName = GKInsulinPenAlarm.TABLE_NAME)
class GKInsulinPenAlarm : GKObject {
    /**
     * DataType.SERIALIZABLE makes the column hold the Java-serialized enum, while JSON carries
     * Type.value. A null type stays null in both forms.
     */
    @JvmField
    @DatabaseField(columnName = "insulin_pen_alarm_type", dataType = DataType.SERIALIZABLE)
    @SerializedName("type")
    var type: Type? = null

    @JvmField
    @DatabaseField(columnName = "alarmId")
    @SerializedName("alarmId")
    var alarmId: Int = 0

    /**
     * Defaults to the time the object is created.
     */
    @JvmField
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG)
    @SerializedName("timestamp")
    var timestamp: Date = Date()

    @JvmField
    @DatabaseField(columnName = "insulinPenGuid")
    @SerializedName("insulinPenGuid")
    var insulinPenGuid: String = ""

    @JvmField
    @DatabaseField(columnName = "externalId")
    @SerializedName("externalId")
    var externalId: String = ""

    /**
     * Nullable. When it is null, Gson leaves errorCode out of the JSON.
     */
    @JvmField
    @DatabaseField(columnName = ERROR_CODE)
    @SerializedName(ERROR_CODE)
    var errorCode: Int? = null

    /**
     * JSON uses value, not the constant name, and the two do not always match: SOLOSMART_PAIRING
     * is sent as biocorp_pairing, and NOVO_DIALOQ_DRUG_TYPE_NOT_ALLOWED as
     * novodialoq_drug_type_err. Changing a value breaks matching for JSON that already uses it.
     * Rows in the database hold the Java-serialized enum, which records the constant name, so
     * renaming a constant affects stored rows instead.
     */
    enum class Type(val value: String) {
        NOVOPEN_WARNING_EOL("novopen_warning_eol"),
        NOVOPEN_SENSOR_ERR("novopen_sensor_err"),
        NOVOPEN_INTERRUPTED_DOSE("novopen_interrupted_dose"),
        NOVOPEN_RECOVERABLE_ERR("novopen_recoverable_err"),
        NOVOPEN_UNRECOVERABLE_ERR("novopen_unrecoverable_err"),
        NOVOPEN_BIG_DOSE("novopen_big_dose"),
        NOVOPEN_CRC_CORRUPTED("novopen_crc_corrupted"),
        NOVOPEN_EXPIRED_EOL("novopen_expired_eol"),
        LILLY_INJECTED_UNITS_ERROR("lilly_injected_units_error"),
        LILLY_BASE_TIME_ERROR("lilly_base_time_error"),
        NOVO_DIALOQ_WARNING_EOL("novodialoq_warning_eol"),
        NOVO_DIALOQ_EXPIRED_EOL("novodialoq_expired_eol"),
        NOVO_DIALOQ_DOSE_AMOUNT_ERR("novodialoq_dose_amount_err"),
        NOVO_DIALOQ_RECOVERABLE_ERR("novodialoq_recoverable_err"),
        NOVO_DIALOQ_INTERRUPTED_INJECTION("novodialoq_interrupted_dose"),
        NOVO_DIALOQ_PULSED_INJECTION("novodialoq_pulsed_injection"),
        NOVO_DIALOQ_TIMEOUT_DOSE("novodialoq_timeout_dose"),
        NOVO_DIALOQ_DRUG_TYPE_READ_ERR("novodialoq_drug_type_read_err"),
        NOVO_DIALOQ_CRC_CORRUPTED("novodialoq_crc_corrupted"),
        NOVO_DIALOQ_DRUG_TYPE_NOT_ALLOWED("novodialoq_drug_type_err"),
        SOLOSMART_TIME_MANAGEMENT("biocorp_time_management"),
        SOLOSMART_PAIRING("biocorp_pairing"),
        SOLOSMART_GENERIC_ERROR("biocorp_generic"),
        SOLOSMART_INVALID_DOSE("biocorp_invalid_dose"),
        SOLOSMART_INVALID_PEN("biocorp_invalid_pen");
    }

    /**
     * Nested rather than inner, so it can be built without an alarm instance. Its non-null fields
     * default to 0 or empty strings.
     */
    class GKInsulinPenAlarmGson : GKObjectGson(), Gsonable<GKInsulinPenAlarm?> {
        var type: String? = null

        var alarmId: Int = 0

        var timestamp: String = ""

        var insulinPenGuid: String = ""

        var errorCode: Int? = null

        var externalId: String = ""
    }

    private fun getGsonFields(data: GKInsulinPenAlarmGson): GKInsulinPenAlarmGson {
        super.getGsonFields(data)
        // An alarm with no type produces JSON without a type key, because Gson drops nulls.
        data.type = if ((type != null)) type!!.value else null
        data.alarmId = alarmId
        // If the formatter returns null, the empty string keeps the DTO's timestamp non-null.
        data.timestamp = DateUtil.formatDateAsISO8601GmtString(timestamp) ?: ""
        data.insulinPenGuid = insulinPenGuid
        data.errorCode = errorCode
        data.externalId = externalId
        return data
    }

    override fun getJsonElement(context: Context): JsonElement {
        return Gson().toJsonTree(getGsonFields(GKInsulinPenAlarmGson()), GKInsulinPenAlarmGson::class.java)
    }

    override fun toGson(context: Context): GKObjectGson {
        return getGsonFields(GKInsulinPenAlarmGson())
    }

    /**
     * ORMLite builds objects from rows through this no-argument constructor.
     */
    constructor() : super()

    /**
     * Every DTO field is copied even when the type cannot be mapped. An unknown alarm kind
     * therefore still yields an alarm, with type null, instead of failing.
     */
    constructor(gson: GKInsulinPenAlarmGson) {
        super.fromGson(gson)
        // Map the stored string back to its enum constant
        var insulinPenAlarmType: Type? = null
        // A linear scan compares each constant's value with the string. For example,
        // novopen_big_dose matches NOVOPEN_BIG_DOSE on the sixth pass, while a null or unknown
        // string matches nothing.
        for (type in Type.entries) {
            if (type.value == gson.type) {
                insulinPenAlarmType = type
                break
            }
        }
        type = insulinPenAlarmType
        if (insulinPenAlarmType == null) {
            // When gson.type is null, Kotlin's nullable string concatenation makes the logged text
            // start with null.
            logger.e(gson.type + " cannot be mapped to GKInsulinPenAlarm.Type")
        }
        alarmId = gson.alarmId
        // When the string does not parse to a date, the alarm is stamped with the current time.
        timestamp = DateUtil.parseDateFromISO8601GmtString(gson.timestamp) ?: Date()
        insulinPenGuid = gson.insulinPenGuid
        errorCode = gson.errorCode
        externalId = gson.externalId
    }

    /**
     * The GKObject parcel constructor does the reading, and createFromParcel in CREATOR routes
     * here.
     */
    @SuppressWarnings("CheckReturnValue")
    constructor(parcel: Parcel) : super(parcel)

    companion object {
        const val TABLE_NAME: String = "insulin_pen_alarms"
        // Holds the same string as the column name given to type, so queries built with it target
        // that column.
        const val TYPE_FIELD_NAME: String = "insulin_pen_alarm_type"
        const val ERROR_CODE: String = "errorCode"
        private const val TYPE_JSON_NAME = "type"
        private const val ALARM_ID = "alarmId"

        @JvmField
        val CREATOR: Parcelable.Creator<GKInsulinPenAlarm?> = object : Parcelable.Creator<GKInsulinPenAlarm?> {
            public override fun createFromParcel(source: Parcel): GKInsulinPenAlarm {
                return GKInsulinPenAlarm(source)
            }

            public override fun newArray(size: Int): Array<GKInsulinPenAlarm?> {
                return arrayOfNulls<GKInsulinPenAlarm>(size)
            }
        }
    }
}
