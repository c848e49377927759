/*
 * Holds a weight reading as a single integer that ORMLite stores in column "value_weight" of table
 * "weights" and that JSON carries under "value". getValueForUnits turns the stored integer into a
 * float for the requested GKUser.WeightUnits through ConversionUtil. The JSON path runs through
 * GKWeightGson, where the parent fills source and manual before value is added.
 */
package com.garvelin.data.gkmodels.biometricdata

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.GKWeightEntry
import com.garvelin.util.ConversionUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel
import java.util.Date

@EasyCopy
@EasyParcel
@DatabaseTable(tableName = GKWeight.TABLE_NAME)
class GKWeight : GKBiometricData, GKWeightEntry  {

    @JvmField
    @SerializedName(VALUE_JSON_NAME)
    @DatabaseField(columnName = VALUE_FIELD_NAME, dataType = DataType.INTEGER)
    var value: Int = 0

    override fun getTimestamp(): Date = timestampGMT

    /**
     * The when is an expression over the enum with no else branch, so a new WeightUnits constant
     * will not compile until it is handled here. NOT_SPECIFIED shares the LBS branch, so a user
     * with no preference gets the gramsToPounds result.
     */
    override fun getValueForUnits(units: GKUser.WeightUnits): Float {
        return when(units) {
            GKUser.WeightUnits.LBS, GKUser.WeightUnits.NOT_SPECIFIED -> ConversionUtil.gramsToPounds(value)
            GKUser.WeightUnits.KG -> ConversionUtil.gramsToKilograms(value)
        }
    }

    /**
     * The parent copies its fields first, then value is set on the same gson object, which is
     * returned.
     */
    private fun getGsonFields(context: Context, gson: GKWeightGson): GKWeightGson {
        super.getGsonFields(gson)
        gson.value = value
        return gson
    }

    /**
     * The explicit GKWeightGson type makes Gson include value along with the inherited fields.
     */
    override fun getJsonElement(context: Context): JsonElement {
        val gson = getGsonFields(context, GKWeightGson())
        return Gson().toJsonTree(gson, GKWeightGson::class.java)
    }

    override fun toGson(context: Context): GKObject.GKObjectGson {
        return getGsonFields(context, GKWeightGson())
    }

    class GKWeightGson : GKBiometricDataGson() {

        @SerializedName(VALUE_JSON_NAME)
        var value: Int = 0

    }

    constructor(parcel: Parcel) : super(parcel)

    /**
     * super() sets the parent defaults, which fromGson then replaces. value becomes 0 when the
     * JSON lacked it.
     */
    constructor(gson: GKWeightGson) : super() {
        super.fromGson(gson)
        this.value = gson.value
    }

    constructor() : super() {
    }

    companion object {
        const val TABLE_NAME = "weights"
        const val VALUE_FIELD_NAME = "value_weight"
        const val VALUE_JSON_NAME = "value"

        /**
         * Parcel restores build a GKWeight through the parcel constructor. newArray returns an
         * array of nulls of the requested size.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<GKWeight> = object : Parcelable.Creator<GKWeight> {
            override fun createFromParcel(source: Parcel): GKWeight {
                return GKWeight(source)
            }

            override fun newArray(size: Int): Array<GKWeight?> {
                return arrayOfNulls(size)
            }
        }
    }
}
