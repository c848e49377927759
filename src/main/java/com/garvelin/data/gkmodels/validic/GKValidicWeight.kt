/*
 * Models one body-composition reading as a table entity that can be parcelled and copied, with a
 * nested Gson wrapper for JSON. All six measurements are nullable and copied between object and
 * wrapper as they are, nulls included. The wrapper constructor loads the base fields through the
 * superclass and then the measurements. getGson runs the same steps in the other direction, and
 * getJsonElement serializes its result. getValueForUnits reads weight as kilograms and converts it
 * to pounds when asked.
 */
package com.garvelin.data.gkmodels.validic

import android.content.Context

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.GKWeightEntry
import com.garvelin.data.gkmodels.Gsonable
import com.garvelin.util.ConversionUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.table.DatabaseTable

import java.util.Date

import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.Parcelables
import net.belnozo.easyparcel.annotation.EasyParcel

@DatabaseTable(tableName = GKValidicWeight.TABLE_NAME)
@EasyParcel
@EasyCopy
class GKValidicWeight : GKValidicObject, GKWeightEntry {

    /**
     * Weight in kilograms, as getValueForUnits reads it, or null when the reading has none.
     */
    @JvmField
    var weight: Float? = null

    @JvmField
    var height: Float? = null

    @JvmField
    var freeMass: Float? = null

    @JvmField
    var fatPercent: Float? = null

    @JvmField
    var massWeight: Float? = null

    @JvmField
    var bmi: Float? = null

    /**
     * The entry time is the GMT timestamp kept by the base class.
     */
    override fun getTimestamp(): Date = timestampGMT

    constructor() : super()

    /**
     * Base fields come from the superclass fromGson, and the private fromGson then adds the six
     * measurements.
     */
    constructor(wrapper: GKValidicWeightGson) : super() {
        super.fromGson(wrapper)
        fromGson(wrapper)
    }

    /**
     * Copies only the six measurements, nulls included, and leaves the base fields as they are.
     */
    private fun fromGson(gson: GKValidicWeightGson) {
        weight = gson.weight
        height = gson.height
        freeMass = gson.freeMass
        fatPercent = gson.fatPercent
        massWeight = gson.massWeight
        bmi = gson.bmi
    }

    /**
     * Builds a new wrapper, lets the base class fill its own fields, and then copies the
     * measurements onto it.
     */
    override fun getGson(): GKValidicWeightGson {
        val gson = GKValidicWeightGson()
        getGsonFields(gson)
        with (gson) {
            weight = this@GKValidicWeight.weight
            height = this@GKValidicWeight.height
            freeMass = this@GKValidicWeight.freeMass
            fatPercent = this@GKValidicWeight.fatPercent
            massWeight = this@GKValidicWeight.massWeight
            bmi = this@GKValidicWeight.bmi
        }
        return gson
    }

    override fun getJsonElement(context: Context): JsonElement {
        val gson = getGson()
        return Gson().toJsonTree(gson, GKValidicWeightGson::class.java)
    }

    /**
     * Only the private fromGson runs here, so the six measurements are replaced and the base
     * fields keep their current values. The !! throws if Gson returns null.
     */
    override fun deserialize(json: JsonObject) {
        fromGson(Gson().fromJson(json, GKValidicWeightGson::class.java)!!)
    }

    /**
     * As an inner class, each wrapper holds a reference to an enclosing GKValidicWeight.
     */
    inner class GKValidicWeightGson : GKValidicObjectGson(), Gsonable<GKValidicWeight> {

        @SerializedName("weight")
        @Expose
        var weight: Float? = null

        @SerializedName("height")
        @Expose
        var height: Float? = null

        @SerializedName("freeMass")
        @Expose
        var freeMass: Float? = null

        @SerializedName("fatPercent")
        @Expose
        var fatPercent: Float? = null

        @SerializedName("massWeight")
        @Expose
        var massWeight: Float? = null

        @SerializedName("bmi")
        @Expose
        var bmi: Float? = null

    }

    /**
     * KG returns weight as stored, while LBS and NOT_SPECIFIED pass it through kilogramsToPounds.
     * A null weight becomes 0 in every case, so a result of 0 can also mean no weight was
     * recorded.
     */
    override fun getValueForUnits(units: GKUser.WeightUnits): Float {
        return when (units) {
            GKUser.WeightUnits.KG -> weight ?: 0f
            GKUser.WeightUnits.NOT_SPECIFIED, GKUser.WeightUnits.LBS -> ConversionUtil.kilogramsToPounds(weight ?: 0f)
        }
    }

    companion object {
        const val TABLE_NAME = "validic_weight"

        /**
         * This is the Parcelable creator Android expects, obtained from the parcel library.
         */
        @JvmField
        val CREATOR = Parcelables.getCreator(GKValidicWeight::class.java)
    }

}
