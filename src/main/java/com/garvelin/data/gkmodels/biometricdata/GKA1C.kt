/*
 * Stores an A1C reading as one integer on top of the shared biometric fields, persisted by ORMLite
 * in table "a1cs" and turned into a GKA1CGson object for JSON. To serialize, a fresh GKA1CGson is
 * filled by getGsonFields: the parent copies its fields first, then value is added. The gson
 * constructor reverses this, and parcel restores go through CREATOR.
 */
package com.garvelin.data.gkmodels.biometricdata

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.data.gkmodels.GKObject
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel

@EasyCopy
@EasyParcel
@DatabaseTable(tableName = GKA1C.TABLE_NAME)
class GKA1C : GKBiometricData  {

    /**
     * The database column is "value_a1c" while the JSON key is "value", so each name can be
     * changed without touching the other.
     */
    @JvmField
    @SerializedName(VALUE_JSON_NAME)
    @DatabaseField(columnName = VALUE_FIELD_NAME, dataType = DataType.INTEGER)
    var value: Int = 0

    /**
     * Parent fields are written first and value is set on top of them. The same object that was
     * passed in is returned, filled.
     */
    private fun getGsonFields(context: Context, gson: GKA1CGson): GKA1CGson {
        super.getGsonFields(gson)
        gson.value = value
        return gson
    }

    /**
     * Passing GKA1CGson as the explicit type makes Gson serialize the subclass field value as well
     * as the inherited ones.
     */
    override fun getJsonElement(context: Context): JsonElement {
        val gson = getGsonFields(context, GKA1CGson())
        return Gson().toJsonTree(gson, GKA1CGson::class.java)
    }

    override fun toGson(context: Context): GKObject.GKObjectGson {
        return getGsonFields(context, GKA1CGson())
    }

    class GKA1CGson : GKBiometricDataGson() {

        @SerializedName(VALUE_JSON_NAME)
        var value: Int = 0

    }

    constructor(parcel: Parcel) : super(parcel)

    /**
     * super() sets the base defaults first, then fromGson overwrites manual and source with
     * whatever the gson holds, including a null source. A missing value leaves 0.
     */
    constructor(gson: GKA1CGson) : super() {
        super.fromGson(gson)
        this.value = gson.value
    }

    constructor() : super() {
    }

    companion object {
        const val TABLE_NAME = "a1cs"
        const val VALUE_FIELD_NAME = "value_a1c"
        const val VALUE_JSON_NAME = "value"

        @JvmField
        val CREATOR: Parcelable.Creator<GKA1C> = object : Parcelable.Creator<GKA1C> {
            override fun createFromParcel(source: Parcel): GKA1C {
                return GKA1C(source)
            }

            override fun newArray(size: Int): Array<GKA1C?> {
                return arrayOfNulls(size)
            }
        }
    }
}
