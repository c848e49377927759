/*
 * Models one day's pump insulin totals as a row in the dailyInsulinSummaries table, as a
 * parcelable and copyable object, and as a Gson wrapper. It reports totalInsulin as its insulin
 * and medication value and the base class's pump timestamp as its time. The wrapper constructor
 * and fromGson fill the base fields first and then the three totals. toGson runs the same steps in
 * reverse into a new wrapper, and getJsonElement turns that wrapper into a JSON tree.
 */
package com.garvelin.data.gkmodels.pumps

import android.content.Context
import android.os.Parcelable

import com.garvelin.data.gkmodels.GKInsulinEntry
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.util.Date

import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.Parcelables
import net.belnozo.easyparcel.annotation.EasyParcel

@EasyParcel
@EasyCopy
@DatabaseTable(tableName = GKDailyInsulinSummary.TABLE_NAME)
class GKDailyInsulinSummary : GKPumpObject, GKInsulinEntry {

    /**
     * Total insulin for the day. It is the value the insulin and medication getters return, and it
     * is 0.0 until a wrapper or the database fills it.
     */
    @JvmField
    @DatabaseField(columnName = TOTAL_INSULIN)
    var totalInsulin: Double = 0.0

    /**
     * Basal and bolus totals are stored and copied as given, and nothing here checks that they add
     * up to totalInsulin.
     */
    @JvmField
    @DatabaseField(columnName = TOTAL_BASAL)
    var totalBasal: Double = 0.0

    @JvmField
    @DatabaseField(columnName = TOTAL_BOLUS)
    var totalBolus: Double = 0.0

    override fun getName(): String = "DailyInsulinSummary"

    override fun isFromPump(): Boolean = true

    override fun hasInsulin(): Boolean = true

    override fun getInsulinValue(): Float = totalInsulin.toFloat()

    override fun getInsulinValueAsDouble(): Double = totalInsulin

    /**
     * A daily total has no duration or extended-bolus split, so these getters report zero and
     * false.
     */
    override fun getDuration(): Float = 0f

    override fun isExtendedBolus(): Boolean = false

    override fun getInitialDelivery(): Float = 0f

    override fun getExtendedDelivery(): Float = 0f

    /**
     * This goes through the insulin getters, so the medication value always equals totalInsulin:
     * 42.5 gives 42.5f and 42.5.
     */
    override fun getMedicationValue(): Float = insulinValue

    override fun getMedicationValueAsDouble(): Double = insulinValueAsDouble

    /**
     * The entry time is the pump timestamp kept by the base class.
     */
    override fun getTimestamp(): Date = pumpTimestamp

    constructor() : super()

    constructor(wrapper: GKDailyInsulinSummaryGson) {
        fromGson(wrapper)
    }

    /**
     * Base fields are restored before the three totals, and the wrapper constructor uses this
     * method to fill a new instance.
     */
    fun fromGson(wrapper: GKDailyInsulinSummaryGson) {
        super.fromGson(wrapper)
        totalInsulin = wrapper.totalInsulin
        totalBasal = wrapper.totalBasal
        totalBolus = wrapper.totalBolus
    }

    /**
     * Fills the wrapper it is given, base fields first and then the totals, and returns that
     * wrapper so toGson can build it in one expression.
     */
    private fun getGsonFields(context: Context, wrapper: GKDailyInsulinSummaryGson): GKDailyInsulinSummaryGson {
        super.getGsonFields(context, wrapper)
        wrapper.totalInsulin = totalInsulin
        wrapper.totalBasal = totalBasal
        wrapper.totalBolus = totalBolus
        return wrapper
    }

    override fun toGson(context: Context): GKDailyInsulinSummaryGson {
        return getGsonFields(context, GKDailyInsulinSummaryGson())
    }

    /**
     * Serializing with the explicit wrapper type puts the base pump fields and the three totals
     * into the tree.
     */
    override fun getJsonElement(context: Context): JsonElement {
        val gkGson = toGson(context)
        return Gson().toJsonTree(gkGson, GKDailyInsulinSummaryGson::class.java)
    }

    class GKDailyInsulinSummaryGson : GKPumpObjectGson() {
        var totalInsulin: Double = 0.0
        var totalBasal: Double = 0.0
        var totalBolus: Double = 0.0
    }

    companion object {
        /**
         * TABLE_NAME is public because the class annotation refers to it, while the column names
         * are only used by the field annotations.
         */
        const val TABLE_NAME = "dailyInsulinSummaries"

        private const val TOTAL_INSULIN = "totalInsulin"
        private const val TOTAL_BASAL = "totalBasal"
        private const val TOTAL_BOLUS = "totalBolus"

        /**
         * This is the Parcelable creator Android expects, obtained from the parcel library.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<GKDailyInsulinSummary> = Parcelables.getCreator(GKDailyInsulinSummary::class.java)
    }
}
