/*
 * Models a ketone reading that ORMLite stores in the ketonereadings table, holding valueMmoll and
 * a high flag alongside the inherited event fields. getJsonElement and toGson copy the event
 * fields and then these two into a new GKKetoneGson, and the wrapper constructor copies them back.
 * Parceling is left to the EasyParcel annotation.
 */
package com.garvelin.data.gkmodels

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel

@EasyCopy
@DatabaseTable(tableName = GKKetone.TABLE_NAME)
@EasyParcel
class GKKetone : GKEvent {
    @JvmField
    @DatabaseField(columnName = "valueMmoll", canBeNull = true)
    var valueMmoll: Float? = 0f

    @JvmField
    @DatabaseField(columnName = "hi", canBeNull = false)
    var isHigh: Boolean = false

    constructor() : super()

    /**
     * The superclass fills the event fields first, and then this reading's two values are added.
     */
    protected fun getGsonFields(gson: GKKetoneGson): GKKetoneGson {
        super.getGsonFields(gson)
        gson.valueMmoll = valueMmoll
        gson.isHigh = isHigh
        return gson
    }

    override fun getJsonElement(context: Context?): JsonElement? {
        val gson = GKKetoneGson()
        getGsonFields(gson)
        return Gson().toJsonTree(gson, GKKetoneGson::class.java)
    }

    override fun toGson(context: Context?): GKObjectGson {
        return getGsonFields(GKKetoneGson())
    }

    inner class GKKetoneGson : GKEventGson(), Gsonable<GKKetone> {
        @SerializedName(KETONE_DISPLAY_VALUE_JSON_NAME)
        var valueMmoll: Float? = null

        /**
         * Serialized under "hi", the same name as the database column. When the key is absent from
         * the JSON, this field stays false.
         */
        @SerializedName(KETONE_HI_JSON_NAME)
        var isHigh = false
    }

    constructor(wrapper: GKKetoneGson) : super() {
        super.fromGson(wrapper)
        // A null wrapper.valueMmoll is stored as null, which the nullable column allows.
        valueMmoll = wrapper.valueMmoll
        isHigh = wrapper.isHigh
    }

    companion object {
        const val TABLE_NAME = "ketonereadings"
        const val KETONE_DISPLAY_VALUE_JSON_NAME = "valueMmoll"
        const val KETONE_HI_JSON_NAME = "hi"
    }
}
