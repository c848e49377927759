/*
 * Holds a guardian's first name, last name and email, linked to a consent by its GUID. The record
 * is stored in an ORMLite table, sent as JSON and passed as a Parcelable. getJsonElement and
 * toGson copy the base fields and then these four fields into an inner wrapper. The internal
 * constructor copies them back in the same order.
 */
package com.garvelin.data.gkmodels.consents

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.Gsonable
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel

@EasyCopy
@EasyParcel
@DatabaseTable(tableName = GKConsentGuardianData.TABLE_NAME)
class GKConsentGuardianData : GKObject {
    /**
     * Unlike the name fields, this field is non-null and starts as an empty string, so it has a
     * value even before one is assigned.
     */
    @JvmField
    @DatabaseField(columnName = CONSENT_GUID)
    var consentGuid: String = ""

    @JvmField
    @DatabaseField(columnName = FIRST_NAME)
    var firstName: String? = null

    @JvmField
    @DatabaseField(columnName = LAST_NAME)
    var lastName: String? = null

    @JvmField
    @DatabaseField(columnName = EMAIL)
    var email: String = ""

    constructor() : super()

    override fun getJsonElement(context: Context): JsonElement {
        val wrapper = GKConsentGuardianDataGson()
        this.getGsonFields(context, wrapper)
        // Serializes the filled wrapper, whose JSON keys are the same strings as the column names.
        return Gson().toJsonTree(wrapper, GKConsentGuardianDataGson::class.java)
    }

    override fun toGson(context: Context): GKObjectGson = getGsonFields(context, GKConsentGuardianDataGson())

    private fun getGsonFields(context: Context, wrapper: GKConsentGuardianDataGson): GKConsentGuardianDataGson {
        // Base GKObject fields come first. The four values here are copied as they are, with no
        // conversion.
        super.getGsonFields(wrapper)

        wrapper.consentGuid = consentGuid
        wrapper.firstName = firstName
        wrapper.lastName = lastName
        wrapper.email = email

        return wrapper
    }

    constructor(p: Parcel) : super(p)

    /**
     * fromGson fills the inherited fields before the guardian fields are read from the same
     * wrapper.
     */
    internal constructor(json: GKConsentGuardianDataGson) : super() {
        fromGson(json)
        consentGuid = json.consentGuid
        firstName = json.firstName
        lastName = json.lastName
        email = json.email
    }

    /**
     * Gson reads and writes this wrapper. As in the model, consentGuid and email start empty
     * rather than null.
     */
    inner class GKConsentGuardianDataGson : GKObjectGson(), Gsonable<GKConsentGuardianData> {
        @SerializedName("firstName")
        var firstName: String? = null

        @SerializedName("lastName")
        var lastName: String? = null

        @SerializedName("consentGuid")
        var consentGuid: String = ""

        @SerializedName("email")
        var email: String = ""
    }

    companion object {
        const val TABLE_NAME = "consentsGuardianData"
        const val CONSENT_GUID = "consentGuid"
        const val FIRST_NAME = "firstName"
        const val LAST_NAME = "lastName"
        const val EMAIL = "email"

        @JvmField
        val CREATOR = object : Parcelable.Creator<GKConsentGuardianData> {
            // Rebuilds an instance from a parcel through the Parcel constructor.
            override fun createFromParcel(p: Parcel) = GKConsentGuardianData(p)
            override fun newArray(size: Int) = arrayOfNulls<GKConsentGuardianData>(size)
        }
    }
}
