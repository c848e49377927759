/*
 * Holds one care program record that is stored as a row in an ORMLite table, sent as JSON and
 * passed between Android components as a Parcelable. For output, getJsonElement and toGson fill an
 * inner GKCareProgramGson wrapper with the base fields first and then this class's fields. Along
 * the way the status becomes its lowercase JSON value and both dates become ISO-8601 GMT strings.
 * For input, the internal constructor reads the same wrapper back. Each direction copies every
 * field by hand, so the model and the wrapper must be kept in step.
 */
package com.garvelin.data.gkmodels.careprograms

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
@DatabaseTable(tableName = GKCareProgram.TABLE_NAME)
class GKCareProgram : GKObject {
    /**
     * Each entry carries the exact string used for it in JSON, and the wrapper writes this value
     * rather than the enum name.
     */
    enum class CareProgramStatus(val json: String) {
        ACTIVE("active"),
        INACTIVE("inactive");

        companion object {
            /**
             * Null input gives null. A non-null string that matches no entry also gives null, so
             * the status is left unset.
             */
            fun fromJson(json: String?): CareProgramStatus? {
                return json?.let {
                    // The match is exact and case-sensitive, so "Active" or "ACTIVE" gives null
                    // just as an unknown value does.
                    values().firstOrNull { json == it.json }
                }
            }
        }
    }

    @JvmField
    @SerializedName("status")
    @DatabaseField(columnName = STATUS_NAME)
    var status: CareProgramStatus? = null

    /**
     * DATE_LONG stores the date in the column as epoch milliseconds, while JSON carries it as the
     * string built in getGsonFields.
     */
    @JvmField
    @SerializedName("startedAt")
    @DatabaseField(columnName = STARTED_AT_NAME, dataType = DataType.DATE_LONG)
    var startedAt: Date? = null

    @JvmField
    @SerializedName("endedAt")
    @DatabaseField(columnName = ENDED_AT_NAME, dataType = DataType.DATE_LONG)
    var endedAt: Date? = null

    @JvmField
    @SerializedName("name")
    @DatabaseField(columnName = NAME)
    var name: String? = null

    /**
     * The column is named patientUrl, but the JSON key on both this field and the wrapper is
     * patientProgramPageUrl.
     */
    @JvmField
    @SerializedName("patientProgramPageUrl")
    @DatabaseField(columnName = PATIENT_URL)
    var patientUrl: String? = null

    @JvmField
    @SerializedName("description")
    @DatabaseField(columnName = DESCRIPTION)
    var description: String? = null

    @JvmField
    @SerializedName("nameUIDisplay")
    @DatabaseField(columnName = NAME_UI_DISPLAY)
    var nameUiDisplay: String? = null

    @JvmField
    @SerializedName("showToPatient")
    @DatabaseField(columnName = SHOW_TO_PATIENT)
    var showToPatient: Boolean? = null

    constructor() : super()

    override fun getJsonElement(context: Context): JsonElement {
        val wrapper = GKCareProgramGson()
        this.getGsonFields(context, wrapper)
        // The wrapper is serialized instead of this object, so the JSON holds the string forms of
        // status and the dates.
        return Gson().toJsonTree(wrapper, GKCareProgramGson()::class.java)
    }

    override fun toGson(context: Context): GKObjectGson {
        return getGsonFields(context, GKCareProgramGson())
    }

    private fun getGsonFields(context: Context, wrapper: GKCareProgramGson): GKCareProgramGson {
        // Base fields go in first, so one wrapper carries both the shared GKObject fields and the
        // care program fields.
        super.getGsonFields(wrapper)

        // A null status stays null; otherwise ACTIVE becomes "active" and INACTIVE becomes
        // "inactive".
        wrapper.status = status?.json
        wrapper.startedAt = DateUtil.formatDateAsISO8601GmtString(startedAt)
        wrapper.endedAt = DateUtil.formatDateAsISO8601GmtString(endedAt)
        wrapper.name = name
        wrapper.patientUrl = patientUrl
        wrapper.description = description
        wrapper.nameUiDisplay = nameUiDisplay
        wrapper.showToPatient = showToPatient
        return wrapper
    }

    constructor(p: Parcel) : super(p)

    /**
     * fromGson fills the inherited fields before the care program fields are copied, the same
     * order getGsonFields uses.
     */
    internal constructor(json: GKCareProgramGson) : super() {
        fromGson(json)
        status = CareProgramStatus.fromJson(json.status)
        startedAt = DateUtil.parseDateFromISO8601GmtString(json.startedAt)
        endedAt = DateUtil.parseDateFromISO8601GmtString(json.endedAt)
        name = json.name
        patientUrl = json.patientUrl
        description = json.description
        nameUiDisplay = json.nameUiDisplay
        showToPatient = json.showToPatient
    }

    /**
     * This is a string-based mirror of the model that Gson reads and writes. It is an inner class,
     * so each instance is created from a GKCareProgram.
     */
    inner class GKCareProgramGson : GKObjectGson(), Gsonable<GKCareProgram> {
        @SerializedName("status")
        var status: String? = null

        @SerializedName("startedAt")
        var startedAt: String? = null

        @SerializedName("endedAt")
        var endedAt: String? = null

        @SerializedName("name")
        var name: String? = null

        @SerializedName("patientProgramPageUrl")
        var patientUrl: String? = null

        @SerializedName("description")
        var description: String? = null

        @SerializedName("nameUIDisplay")
        var nameUiDisplay: String? = null

        @SerializedName("showToPatient")
        var showToPatient: Boolean? = null
    }

    companion object {
        /**
         * These are the table and column names that the DatabaseTable and DatabaseField
         * annotations above refer to.
         */
        const val TABLE_NAME = "carePrograms"
        const val STATUS_NAME = "status"
        const val STARTED_AT_NAME = "startedAt"
        const val ENDED_AT_NAME = "endedAt"
        const val NAME = "name"
        const val PATIENT_URL = "patientUrl"
        const val PATIENT_PROGRAM_PAGE_URL = "patientProgramPageUrl"
        const val DESCRIPTION = "description"
        const val NAME_UI_DISPLAY = "nameUIDisplay"
        const val SHOW_TO_PATIENT = "showToPatient"

        /**
         * This is the Parcelable entry point. It rebuilds an instance through the Parcel
         * constructor, which passes the parcel on to GKObject.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<GKCareProgram> {
            override fun createFromParcel(p: Parcel): GKCareProgram = GKCareProgram(p)
            override fun newArray(size: Int): Array<GKCareProgram?> = arrayOfNulls(size)
        }
    }
}
